/*
 * Field validators that return null when input is valid or an error message otherwise, plus a
 * helper that wires any StringFieldValidator to an EditText. After each text change, it writes the
 * message, or an empty string, into a feedback TextView. EmailValidator and NameValidator wrap the
 * static checks so they can be passed as StringFieldValidator objects.
 */
package com.valtenia.ssms.utils;

import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.widget.EditText;
import android.widget.TextView;

public class Validator {

  public static final String TAG = Validator.class.getName();
  public interface StringFieldValidator {
    /**
     * Validates the given String
     * @param str
     * @return null if valid, a error message otherwise
     */
    public String validate(String str);
  }

  public static String validateName(String name) {
    // Only spaces are removed before counting, so "A B" passes with 2 characters, while "A " fails
    // with 1.
    boolean valid = name.replace(" ", "").length() >= 2;
    return valid ? null : "Mindestens 2 Zeichen";
  }

  public static String validateEmail(String email) {
    // An empty or null email counts as valid, so the field is optional; a non-empty one must match
    // the platform EMAIL_ADDRESS pattern.
    boolean valid = Utils.isEmpty(email) || Patterns.EMAIL_ADDRESS.matcher(email).matches();
    return valid ? null : "Ungültige E-Mail";
  }

  public static class EmailValidator implements StringFieldValidator {
    @Override
    public String validate(String email) {return validateEmail(email);}
  }
  
  public static class NameValidator implements StringFieldValidator {
    @Override
    public String validate(String name) {return validateName(name);}
  }

  public static void addFieldFeedbackValidation(EditText textField,
      final TextView feedbackField,
      final StringFieldValidator validator) {
    textField.addTextChangedListener(new TextWatcher() {

      @Override
      public void afterTextChanged(Editable t) {
        // Validates the whole current text on every change, not just the edited part.
        String err = validator.validate(t.toString());
        setFeedback(err);
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {

      }

      protected void setFeedback(String feedback) {
        // A null result means valid and clears the feedback text.
        feedbackField.setText(feedback == null ? "" : feedback);
      }

    });
  }

}
