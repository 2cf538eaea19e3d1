/*
 * Registration step that asks for the password twice and enables Next only when the first entry is
 * non-empty and both entries match. After every edit, either field calls onPasswordsChange, which
 * also shows a mismatch message once the confirmation can no longer grow into the first entry.
 * Next forwards the telephone number and password to the name-and-email step; Back returns to the
 * telephone number step and finishes this screen.
 */
package com.valtenia.ssms.ui;

import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.valtenia.ssms.R;
import com.valtenia.ssms.ui.base.BaseRegistrationActivity;
import com.valtenia.ssms.utils.HockeyCrashReporter;
import com.valtenia.ssms.utils.UIUtils;

/**
 * UI which makes the user enter his/her password.
 *
 */
public class RegistrationPasswordActivity extends BaseRegistrationActivity {

    private static final String TAG = RegistrationPasswordActivity.class.getName();
    private String phoneNumber;
    private EditText password1;
    private EditText password2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.registration_password);

        phoneNumber = getIntent().getStringExtra("telephoneNumber");
        HockeyCrashReporter.setContact(phoneNumber);
        password1 = (EditText) findViewById(R.id.password1);
        password2 = (EditText) findViewById(R.id.password2);
        password2.addTextChangedListener(new UIUtils.AfterTextChangedListener() {
            @Override
            public void afterTextChanged(Editable pw) {
                onPasswordsChange();
            }
        });
        setNextOnEnterListener(password2);

        password1.addTextChangedListener(new UIUtils.AfterTextChangedListener() {
            @Override
            public void afterTextChanged(Editable pw) {
                onPasswordsChange();
            }
        });

        // Runs once up front so that Next starts disabled and the feedback text is set before any
        // typing.
        onPasswordsChange();
    }


    /**
     * Redirects to the activity to enter the phone number
     */
    public void back(View view) {
        Navigator.redirectToRegistrationTelephoneNumberActivity(this, phoneNumber);
        finish();
    }

    /**
     * Redirects to the activity to enter user's name and email
     */
    @Override
    public void next(View view) {
        String password1 = getPassword1();
        String password2 = getPassword2();

        // Repeats the rule from onPasswordsChange; if either entry is empty or they differ,
        // nothing happens.
        if (!password1.isEmpty() && !password2.isEmpty() && password1.equals(password2)) {
            Navigator.redirectToRegistrationNameEmailActivity(this, phoneNumber, password1);
        }
    }

    private void onPasswordsChange() {
        TextView feedbackView = (TextView) findViewById(R.id.password_confirmation);

        String password1 = getPassword1();
        String password2 = getPassword2();
        // An empty first entry never counts as equal, so two empty fields keep Next disabled.
        boolean passwordsEqual = !password1.isEmpty() && password1.equals(password2);

        toogleNextEnabled(passwordsEqual);

        // show feedback error unless the second pw field is still a prefix of the first
        boolean isFeedbackNeeded = false;
        if(!passwordsEqual){
            // Example: with a first entry of "secret", a second entry of "sec" is still a prefix,
            // so no message appears; "sex" or "secrets" is not a prefix, so the message shows.
            // With both fields empty, the prefix test holds and no message appears.
            isFeedbackNeeded = !(password1.length() >= password2.length() && password1.startsWith(password2));
        }
        feedbackView.setText((isFeedbackNeeded ? getString(R.string.registration_password_not_equal) : ""));
    }

    private String getPassword1() {
        return password1.getText().toString();
    }

    private String getPassword2() {
        return password2.getText().toString();
    }
}
