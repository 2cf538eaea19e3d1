/*
 * Collects free-text feedback together with a positive or negative rating, chosen by tapping one
 * of two smiley buttons. On send, the text and the rating go to the backend. On success, the
 * activity closes and opens the support conversation. This screen does not wait for the contact
 * cache.
 */
package com.valtenia.ssms.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import com.valtenia.ssms.R;
import com.valtenia.ssms.backend.Backend;
import com.valtenia.ssms.ui.base.ConnectionMixin;
import com.valtenia.ssms.ui.base.SSMSActivity;
import com.valtenia.ssms.utils.Notificator;

public class FeedbackActivity extends SSMSActivity {

  public static final String TAG = FeedbackActivity.class.getName();

  /**
   * Rating sent with the feedback; it defaults to positive until the sad smiley is tapped.
   */
  private boolean positive = true;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.feedback);
  }

  /**
   * Click handler for the happy smiley: marks the feedback positive and swaps both icons so only
   * the happy one appears active.
   */
  public void enableHappy(View view) {
    positive = true;

    ImageButton sadBtn = (ImageButton) findViewById(R.id.sadSmiley);
    ImageButton happyBtn = (ImageButton) view;

    sadBtn.setImageResource(R.drawable.smiley_sad_disabled);
    happyBtn.setImageResource(R.drawable.smiley_happy);
  }

  /**
   * Mirror of enableHappy: marks the feedback negative and highlights only the sad smiley.
   */
  public void enableSad(View view) {
    positive = false;

    ImageButton sadBtn = (ImageButton) view;
    ImageButton happyBtn = (ImageButton) findViewById(R.id.happySmiley);

    sadBtn.setImageResource(R.drawable.smiley_sad);
    happyBtn.setImageResource(R.drawable.smiley_happy_disabled);
  }

  public void send(View view) {
    EditText inputView = (EditText) findViewById(R.id.feedbackInput);
    String body = inputView.getText().toString();

    // A false result means no support account is configured. The screen stays open so the text is
    // not lost.
    if (Backend.sendFeedback(body, positive)) {
      Notificator.bigToast(this, getString(R.string.FeedBackActivity_thereIsASupportThread));
      // finish() only schedules closing, so the redirect below still runs from this activity.
      finish();
      Navigator.redirectToConversation(this, getSettings().getSupportContactRef());
    } else {
      Notificator.bigToast(this, getString(R.string.noSupportAccountConfigured));
    }
  }

  public void cancel(View view) {
    finish();
  }

  @Override
  public ConnectionMixin.CacheDependency requireCache() {
    return ConnectionMixin.CacheDependency.NO_CACHE;
  }

}
