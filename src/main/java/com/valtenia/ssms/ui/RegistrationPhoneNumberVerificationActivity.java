/*
 * Registration step where the user enters the verification code for their number. If
 * VerificationSmsContentObserver finds an SMS that has already arrived, the field is prefilled
 * from it. An observer is also registered so that a later SMS fills the field, and it is released
 * when such an SMS arrives or in onDestroy. Next sends the code to
 * Backend.completePhoneNumberVerification. Success goes to the password step, failure shows a
 * dialog, and abort is handed to the base class; Back, by button or key, returns to the phone
 * number step.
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
import com.valtenia.ssms.backend.VerificationSmsContentObserver;
import com.valtenia.ssms.ui.base.BaseRegistrationActivity;
import com.valtenia.ssms.ui.dialog.GenericFailureDialog;
import com.valtenia.ssms.utils.HockeyCrashReporter;
import com.valtenia.ssms.utils.Log;
import com.valtenia.ssms.utils.UIUtils;

public class RegistrationPhoneNumberVerificationActivity extends BaseRegistrationActivity
        implements SystemMessageHandler.CompletePhoneNumberVerificationListener,
                   SystemMessageHandler.VerificationSmsListener{
    public static final String TAG = RegistrationPhoneNumberVerificationActivity.class.getName();
    private String phoneNumber;
    private EditText editTextVerification;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.registration_phone_number_verification);

        phoneNumber = getIntent().getStringExtra("telephoneNumber");
        HockeyCrashReporter.setContact(phoneNumber);
        // The phone number is appended to the step text, separated by a single space.
        String stepText = getString(R.string.registration_verification_code_step) + " " + phoneNumber;
        ((TextView) findViewById(R.id.registration_phoneno_step)).setText(stepText);

        editTextVerification = (EditText) findViewById(R.id.verificationCode);
        editTextVerification.addTextChangedListener(new UIUtils.AfterTextChangedListener() {
            @Override
            public void afterTextChanged(Editable code) {
                // Next is enabled for any non-empty text; the format of the code is not checked on
                // this screen.
                toogleNextEnabled(!code.toString().isEmpty());
            }
        });
        setNextOnEnterListener(editTextVerification);
        // Disabled before the setText below, so a found code re-enables Next through the listener
        // attached above.
        toogleNextEnabled(false);
        String code = VerificationSmsContentObserver.findVerificationCode(this);
        if (code != null) {
            editTextVerification.setText(code);
        }
        // Registered after the initial lookup. It is unregistered when a verification SMS
        // arrives, or when this screen is destroyed.
        VerificationSmsContentObserver.register(this);
    }

    @Override
    protected void onDestroy() {
        // Unregisters here so that the observer does not outlive the screen when no SMS ever
        // arrived.
        VerificationSmsContentObserver.unregister(this);
        super.onDestroy();
    }

    @Override
    public void onVerificationSmsReceived(String messageBody) {
        // The observer is unregistered before the field is filled, so this screen is off the
        // observer before the body is written; the body is written into the field exactly as
        // delivered.
        VerificationSmsContentObserver.unregister(this);
        editTextVerification.setText(messageBody);
    }


    /**
     * Redirects to the activity to enter the phone number
     */
    public void back(View view) {
        Navigator.redirectToRegistrationTelephoneNumberActivity(this, phoneNumber);
        finish();
    }

    /**
     * Sends the entered verification code to the backend
     *
     */
    @Override
    public void next(View view) {
        showButtonCancelableWaitDialog(view, "", "Verifikationscode überprüfen …");
        Backend.completePhoneNumberVerification(getVerificationCode());
    }

    @Override
    public void onCompletePhoneNumberVerificationSuccess() {
        dismissWaitDialog();
        Log.d(TAG, "SSMS Backend says: completePhoneNumberVerification was successful");
        // Unlike back, this path leaves the verification screen unfinished.
        Navigator.redirectToRegistrationPasswordActivity(this, phoneNumber);
    }

    @Override
    public void onCompletePhoneNumberVerificationFailure() {
        Log.d(TAG, "SSMS Backend says: completePhoneNumberVerification has failed");
        dismissWaitDialog();
        GenericFailureDialog.display(this, "Rufnummer konnte nicht verifiziert werden.");
    }

    @Override
    public void onCompletePhoneNumberVerificationAbort() {
        Log.d(TAG, "SSMS Backend says: completePhoneNumberVerification was aborted");
        dismissDialogAndRedirectIfHasCredentials(true);
    }

    private String getVerificationCode() {
        return editTextVerification.getText().toString();
    }

    @Override
    public boolean onBackKeyPressed() {
        // Treats the back key like the Back button and returns true to report the key as consumed.
        back(null);
        return true;
    }

}
