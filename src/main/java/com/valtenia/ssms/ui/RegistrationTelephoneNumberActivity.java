/*
 * Collects the user's phone number during registration and starts backend phone-number
 * verification for it. The next button is enabled only while PhoneNumber.isValid accepts the field
 * text, and the field is prefilled from the "telephoneNumber" intent extra. Pressing next shows a
 * cancelable wait dialog, registers the verification SMS observer and sends the request. The three
 * listener callbacks then settle the outcome: success opens the verification screen with the
 * entered number, failure shows an error dialog and keeps the user here, and abort leaves only if
 * credentials already exist.
 */
package com.valtenia.ssms.ui;

import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.widget.EditText;

import com.valtenia.ssms.R;
import com.valtenia.ssms.backend.Backend;
import com.valtenia.ssms.backend.SystemMessageHandler;
import com.valtenia.ssms.backend.VerificationSmsContentObserver;
import com.valtenia.ssms.domain.InvalidPhoneNumberException;
import com.valtenia.ssms.domain.PhoneNumber;
import com.valtenia.ssms.ui.base.BaseRegistrationActivity;
import com.valtenia.ssms.ui.dialog.GenericFailureDialog;
import com.valtenia.ssms.utils.HockeyCrashReporter;
import com.valtenia.ssms.utils.Log;
import com.valtenia.ssms.utils.UIUtils;

public class RegistrationTelephoneNumberActivity extends BaseRegistrationActivity implements SystemMessageHandler.InitiatePhoneNumberVerificationListener {
    public static final String TAG = RegistrationTelephoneNumberActivity.class.getName();

    private EditText telephoneNumber;


    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.registration_telephone_number);
        setupTelephoneNumberField();
    }

    public void back(View view) {
        Navigator.redirectToLoginOrRegistrationActivity(this);
        finish();
    }

    @Override
    public void next(View view) {

        if (validPhoneNumber()) {
            // The passed view stays disabled until the wait dialog is dismissed. The dialog's
            // cancel button ends up in onDialogCanceled, which cancels the backend operation.
            showButtonCancelableWaitDialog(view, "", getString(R.string.wait_verification_code_send));

            try {
                // Register SMS ContentObserver
                VerificationSmsContentObserver.register(this);
                Backend.initiatePhoneNumberVerification(new PhoneNumber(getPhoneNumber(), false, true));
            } catch (InvalidPhoneNumberException e) {
                // Reached only if the PhoneNumber constructor rejects text that validPhoneNumber
                // just accepted. The checked exception is rethrown unchecked.
                throw new RuntimeException(e);
            }
        }
    }

    @Override
    public void onInitiatePhoneNumberVerificationSuccess() {
        dismissWaitDialog();
        Log.d(TAG, "SSMS Backend says: initiatePhoneNumberVerification was successful");
        // The number is read from the field again at callback time, so it is whatever the field
        // holds when the backend answers.
        Navigator.redirectToRegistrationPhoneNumberVerificationActivity(this, getPhoneNumber());
        finish();
    }

    @Override
    public void onInitiatePhoneNumberVerificationFailure() {
        Log.d(TAG, "SSMS Backend says: initiatePhoneNumberVerification has failed");
        dismissWaitDialog();
        GenericFailureDialog.display(this, "Rufnummernverifizierung konnte nicht gestartet werden");
    }

    @Override
    public void onInitiatePhoneNumberVerificationAbort() {
        Log.d(TAG, "SSMS Backend says: initiatePhoneNumberVerification was aborted");
        // true marks the call as coming from registration. With stored credentials the user moves
        // on to the add-all-contacts option and this screen closes; otherwise only the wait dialog
        // is dismissed.
        dismissDialogAndRedirectIfHasCredentials(true);
    }

    private void setupTelephoneNumberField() {
        telephoneNumber = (EditText) findViewById(R.id.telephoneNumber);
        String telephoneNumberStr = getIntent().getStringExtra("telephoneNumber");
        if (telephoneNumberStr != null) {
            // The text is set before the change listener is attached, so prefilling does not
            // trigger it.
            telephoneNumber.setText(telephoneNumberStr);
        }
        // Sets the initial button state, so a valid prefilled number enables next at once.
        toogleNextEnabled(validPhoneNumber());
        telephoneNumber.addTextChangedListener(new UIUtils.AfterTextChangedListener() {
            public void afterTextChanged(Editable editable) {
                String phoneno = getPhoneNumber();
                // Every edit, valid or not, updates the crash reporter contact with the raw text.
                HockeyCrashReporter.setContact(phoneno);

                toogleNextEnabled(validPhoneNumber());
            }
        });

        // Enter invokes next only while the button is enabled.
        setNextOnEnterListener(telephoneNumber);
    }

    private boolean validPhoneNumber() {
        return PhoneNumber.isValid(getPhoneNumber(), true);
    }

    private String getPhoneNumber() {
        return telephoneNumber.getText().toString();
    }
}
