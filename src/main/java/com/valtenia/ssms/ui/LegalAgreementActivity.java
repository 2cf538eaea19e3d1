/*
 * Shows the terms-of-use screen that precedes login or registration. Agreeing moves on to the
 * login-or-registration choice. The link opens the terms page. Both paths finish this activity.
 */
package com.valtenia.ssms.ui;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.TextView;

import com.valtenia.ssms.R;

public class LegalAgreementActivity extends FragmentActivity {
  public static final String TAG = LegalAgreementActivity.class.getName();

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.legal_agreement);
    setupLink();
  }

  /**
   * Finishing here keeps Back on the next screen from returning to this agreement.
   */
  public void onAgreement(View view) {
    Navigator.redirectToLoginOrRegistrationActivity(this);
    finish();
  }

  /**
   * Click-Handler for the link to the GBT.
   */
  public void openGBT(View view) {
    Navigator.redirectToGBT(this);
    finish();
  }

  private void setupLink() {
    final String t1 = "AGB";
    final String t2 = " zu";

    TextView linkView = (TextView) findViewById(R.id.agb_link);
    // Only the first t1.length() characters are styled: with t1 of length 3, the colour and
    // underline spans both cover indices 0 to 3, and " zu" stays plain.
    SpannableString text = new SpannableString(t1 + t2);

    // colored text:
    text.setSpan(new ForegroundColorSpan(Color.rgb(10, 140, 180)), 0, t1.length(), 0);
    // underline:
    text.setSpan(new UnderlineSpan(), 0, t1.length(), 0);

    linkView.setText(text);
  }
}
