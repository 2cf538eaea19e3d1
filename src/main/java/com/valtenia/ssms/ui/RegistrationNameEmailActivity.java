/*
 * Final registration step. It reads the telephone number and password forwarded in the intent,
 * collects a name and an email with live validation, and calls Backend.createAccount. Each field's
 * validator records its verdict in nameValid or emailValid and calls onChange, which enables Next
 * only when both pass. Backend replies arrive through the RegistrationListener callbacks: success
 * moves to the add-all-contacts option and finishes, failure shows an error dialog, and abort is
 * handed to the base class.
 */
package com.valtenia.ssms.ui;

import android.os.Bundle;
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
import com.valtenia.ssms.utils.Validator;

/**
 * UI for the registration process: Where the user can enters his/her name and email
 *
 */
public class RegistrationNameEmailActivity extends BaseRegistrationActivity implements SystemMessageHandler.RegistrationListener {
    public static final String TAG = RegistrationNameEmailActivity.class.getName();
    private String phoneNumber;
    private String password;
    /**
     * Starts false so Next stays off until the name validator accepts a value. emailValid starts
     * true, so an email field the validator has not yet checked does not block Next on its own.
     */
    private boolean nameValid = false;
    private boolean emailValid = true;
    private EditText editTextName;
    private EditText editTextEMail;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        phoneNumber = getIntent().getStringExtra("telephoneNumber");
        password = getIntent().getStringExtra("password");

        setContentView(R.layout.registration_name_email);

        setupNameField();
        setupEmailField();

        // Next starts disabled even when name and email were prefilled from the intent, because
        // setText runs before the validators are attached and so triggers no check.
        toogleNextEnabled(false);
    }


    /**
     * Redirects to the activity to enter the password
     */
    public void back(View view) {
        Navigator.redirectToRegistrationPasswordActivity(this, phoneNumber);
    }

    @Override
    public void next(View view) {
        String name = getName();
        String email = getEMail();

        // Re-checks both values with Validator instead of relying on the button state. A null
        // result means valid; if either check returns an error, nothing happens.
        if (Validator.validateName(name) == null && Validator.validateEmail(email) == null) {
            showButtonCancelableWaitDialog(view, "", "Anmelden...");
            createAccount(password, phoneNumber, name, email);
        }
    }


    @Override
    public void onRegistrationSuccess() {
        Log.d(TAG, "SSMS Backend says: createAccount was successfull");
        dismissWaitDialog();
        // Passing true marks the account as just created for the next screen.
        Navigator.redirectToAddAllContactsOption(this, true);
        finish();
    }

    @Override
    public void onRegistrationFailure() {
        Log.d(TAG, "SSMS Backend says: createAccount was failed");
        dismissWaitDialog();
        GenericFailureDialog.display(this, "Der Account konnte nicht angelegt werden.");
    }

    @Override
    public void onRegistrationAbort() {
        Log.d(TAG, "SSMS Backend says: createAccount was aborted");
        dismissDialogAndRedirectIfHasCredentials(true);
    }


    private void setupNameField() {
        editTextName = (EditText) findViewById(R.id.registration_name);
        String name = getIntent().getStringExtra("name");
        if (name != null) {
            editTextName.setText(name);
        }
        final TextView feedbackField = (TextView) findViewById(R.id.registration_name_feedback_field);
        Validator.addFieldFeedbackValidation(editTextName, feedbackField, new Validator.NameValidator() {
            @Override
            public String validate(String name) {
                String error = super.validate(name);
                // The flag is stored before onChange runs, so the Next state reflects this latest
                // result.
                RegistrationNameEmailActivity.this.nameValid = (error == null);
                onChange();
                return error;
            }
        });
    }

    private void setupEmailField() {
        editTextEMail = (EditText) findViewById(R.id.registration_email);
        setNextOnEnterListener(editTextEMail);
        String email = getIntent().getStringExtra("email");
        if(email != null) {
            editTextEMail.setText(email);
        }
        final TextView feedbackField = (TextView) findViewById(R.id.registration_email_feedback_field);
        Validator.addFieldFeedbackValidation(editTextEMail, feedbackField, new Validator.EmailValidator() {
            @Override
            public String validate(String name) {
                String error = super.validate(name);
                RegistrationNameEmailActivity.this.emailValid = (error == null);
                onChange();
                return error;
            }
        });
    }

    private void onChange() {
        // Refreshes the crash reporter's contact data with the current name on every validation
        // run of either field.
        HockeyCrashReporter.setContact(phoneNumber, getName());
        toogleNextEnabled(nameValid && emailValid);
    }

    private void createAccount(String password, String telephoneNumber, String name, String email) {
        try {
            // The two PhoneNumber flags take their meaning from PhoneNumber. An
            // InvalidPhoneNumberException is logged and rethrown as an unchecked RuntimeException,
            // and it is not handled further here.
            Backend.createAccount(password, new PhoneNumber(telephoneNumber, false, true), name, email);
        } catch (InvalidPhoneNumberException e) {
            Log.e(TAG, "invalid phoneNumber in registration", e);
            throw new RuntimeException(e);
        }
    }

    private String getName() {
        return editTextName.getText().toString();
    }

    private String getEMail() {
        return editTextEMail.getText().toString();
    }
}
