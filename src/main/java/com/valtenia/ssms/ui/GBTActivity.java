/*
 * Shows the terms layout and routes the back key through back, so either way the legal agreement
 * screen opens and this one closes.
 */
package com.valtenia.ssms.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.valtenia.ssms.R;

/**
 * Full terms (GBT) screen, opened from the legal agreement.
 */
public class GBTActivity extends FragmentActivity {
  public static final String TAG = GBTActivity.class.getName();

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.gbt);
  }

  /**
   * LegalAgreementActivity finished itself before opening the terms, so leaving them opens it
   * again.
   */
  public void back(View view) {
    Navigator.redirectToLegalAgreement(this);
    finish();
  }

  @Override
  public void onBackPressed() {
    // back never reads its view, so null is passed.
    back(null);
  }
}
