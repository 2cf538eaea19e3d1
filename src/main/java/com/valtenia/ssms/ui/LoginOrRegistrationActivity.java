/*
 * Entry screen that lets the user choose between logging in and registering. Back returns to the
 * legal agreement and closes this screen. The login and registration buttons open their flows
 * without finishing it. A three-part header message is built with its middle part highlighted. The
 * cache is not needed here.
 */
package com.valtenia.ssms.ui;

import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.TextView;

import com.valtenia.ssms.R;
import com.valtenia.ssms.ui.base.ConnectionMixin;
import com.valtenia.ssms.ui.base.SSMSActivity;

public class LoginOrRegistrationActivity extends SSMSActivity {

  public static final String TAG = LoginOrRegistrationActivity.class.getName();

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.login_or_registration);
    setupMessage();
  }

  @Override
  public ConnectionMixin.CacheDependency requireCache() {
    return ConnectionMixin.CacheDependency.NO_CACHE;
  }


  public void back(View view) {
    Navigator.redirectToLegalAgreement(this);
    finish();
  }

  public void onClickRedirectToLoginActivity(View view) {
    // No finish() here, so Back from login returns to this choice screen.
    Navigator.redirectToLoginActivity(this);
  }

  public void redirectToNameEmailActivity(View view) {
    // Despite the method name, this opens the phone-number step of registration.
    Navigator.redirectToRegistrationTelephoneNumberActivity(this);
  }

  private void setupMessage() {
    final String t1 = getString(R.string.login_or_registration_header1);
    final String t2 = getString(R.string.login_or_registration_header2);
    final String t3 = getString(R.string.login_or_registration_header3);

    TextView msgView = (TextView) findViewById(R.id.register_msg);
    // The three header strings are concatenated. The span range starts at t1.length() and ends at
    // t1.length() + t2.length(), so only t2 is coloured and bolded: with t1 of length 10 and t2 of
    // length 5, indices 10 to 15.
    SpannableString text = new SpannableString(t1 + t2 + t3);

    // text-color:
    text.setSpan(new ForegroundColorSpan(Color.rgb(205, 108, 0)), t1.length(), t1.length() + t2.length(), 0);
    // font-weight:
    text.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), t1.length(), t1.length() + t2.length(), 0);

    msgView.setText(text);
  }

}
