/*
 * Signs in an existing account from a phone number and password. Input fields are wired only in
 * onBackendReady. From then on, each edit revalidates the number and re-enables or disables Next.
 * Next shows a wait dialog and calls Backend.createDevice. The outcome arrives asynchronously
 * through the LoginListener success, failure or abort callbacks.
 */
package com.valtenia.ssms.ui;

import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.valtenia.ssms.R;
import com.valtenia.ssms.backend.Backend;
import com.valtenia.ssms.backend.SystemMessageHandler;
import com.valtenia.ssms.domain.InvalidPhoneNumberException;
import com.valtenia.ssms.domain.PhoneNumber;
import com.valtenia.ssms.ui.base.BaseRegistrationActivity;
import com.valtenia.ssms.ui.dialog.GenericFailureDialog;
import com.valtenia.ssms.utils.HockeyCrashReporter;
import com.valtenia.ssms.utils.Log;
import com.valtenia.ssms.utils.Notificator;
import com.valtenia.ssms.utils.UIUtils;
import com.valtenia.ssms.utils.Utils;

/**
 * The login activity to sign in into SSMS.
 */
public class LoginActivity extends BaseRegistrationActivity implements SystemMessageHandler.LoginListener {

  public static final String TAG = LoginActivity.class.getName();
  private EditText telephoneNumber;
  /**
   * Starts as true, so Next stays disabled until the phone watcher has seen a valid number.
   */
  private boolean phoneNumberInvalid = true;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.login);
    this.telephoneNumber = (EditText) findViewById(R.id.login_telephoneNumber);
  }

  @Override
  public void onBackendReady() {
    // Listeners are attached only once the backend is ready. The closing onChange() sets the
    // initial Next state from the current field contents.
    setupTelephoneNumberField();
    setupPasswordField();
    onChange();
  }

  public void back(View v) {
    Navigator.redirectToLoginOrRegistrationActivity(this);
    finish();
  }

  @Override
  public void next(View view) {
    String password = getPassword();
    String phoneNumber = getPhoneNumber();

    // Empty checks run first; a non-empty number can still fail parsing and show the
    // invalid-number toast instead of the wait dialog.
    if (Utils.isEmpty(phoneNumber)) {
      Notificator.bigToast(this, getString(R.string.LoginActivity_phoneNumberRequired));
    } else if (Utils.isEmpty(password)) {
      Notificator.bigToast(this, getString(R.string.LoginActivity_passwordRequired));
    } else {
      try {
        // parse phone number
        PhoneNumber p = new PhoneNumber(phoneNumber, false, true);
        // The dialog is shown before createDevice because the result comes back later via
        // onLoginSuccess, onLoginFailure or onLoginAbort, which dismiss it or leave the screen.
        showButtonCancelableWaitDialog(view, "", "Anmelden...");
        Backend.createDevice(password, p);
      } catch (InvalidPhoneNumberException e) {
        Notificator.bigToast(this, getString(R.string.registration_telephonenumber_invalid_phone_number));
      }
    }
  }

  @Override
  public void onLoginSuccess() {
    Log.d(TAG, "SSMS Backend says: createDevice was successfull");
    // Login leads to the add-all-contacts option with false passed in, and this activity is
    // finished so Back cannot return to it.
    Navigator.redirectToAddAllContactsOption(this, false);
    finish();
  }

  @Override
  public void onLoginFailure() {
    Log.d(TAG, "SSMS Backend says: createDevice was failed");
    // The wait dialog is closed before the failure dialog opens, so the user can correct the input
    // and retry.
    dismissWaitDialog();
    GenericFailureDialog.display(this, "Login gescheitert.");
  }

  @Override
  public void onLoginAbort() {
    Log.d(TAG, "SSMS Backend says: createDevice was aborted");
    dismissDialogAndRedirectIfHasCredentials(false);
  }

  private void setupPasswordField() {
    EditText editTextPassword = (EditText) findViewById(R.id.login_password);

    editTextPassword.addTextChangedListener(new UIUtils.AfterTextChangedListener() {
      @Override
      public void afterTextChanged(Editable pw) {
        onChange();
      }
    });
    setNextOnEnterListener(editTextPassword);
  }

  private String getPassword() {
    EditText editTextPassword = (EditText) findViewById(R.id.login_password);
    return editTextPassword.getText().toString();
  }

  private void setupTelephoneNumberField() {
    this.telephoneNumber.addTextChangedListener(new UIUtils.AfterTextChangedListener() {
      @Override
      public void afterTextChanged(Editable t) {
        TextView feedbackField = (TextView) findViewById(R.id.login_feedback_field);

        String phoneno = getPhoneNumber();

        // Update HockeyApp's contact field:
        HockeyCrashReporter.setContact(phoneno);

        // Validity is recomputed on every edit, and the feedback line shows the invalid-number
        // text until the number passes.
        phoneNumberInvalid = !PhoneNumber.isValid(phoneno, true);

        if (phoneNumberInvalid) {
          feedbackField.setText(R.string.registration_telephonenumber_invalid_phone_number);
        } else {
          feedbackField.setText("");
        }

        onChange();
      }
    });
  }

  private void onChange() {
    // Next is enabled only when the number is valid and the password is non-empty; a valid number
    // with an empty password still leaves it disabled.
    toogleNextEnabled(!(phoneNumberInvalid || getPassword().isEmpty()));
  }

  private String getPhoneNumber() {
    return telephoneNumber.getText().toString();
  }
}
