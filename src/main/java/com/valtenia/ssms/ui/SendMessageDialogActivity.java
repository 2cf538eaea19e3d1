/*
 * Shows a chooser with up to three delivery options, hiding each button whose MessageDelivery is
 * missing from the "choices" extra. A pick returns RESULT_OK with the choice under
 * "deliveryChoiced". A touch the activity itself handles finishes without setting a result, so the
 * caller gets the default RESULT_CANCELED.
 */
package com.valtenia.ssms.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import com.valtenia.ssms.R;
import com.valtenia.ssms.domain.Message.MessageDelivery;

import java.util.List;

import static com.valtenia.ssms.domain.Message.MessageDelivery.SAY_HEY;
import static com.valtenia.ssms.domain.Message.MessageDelivery.SAY_HEY_SMS;
import static com.valtenia.ssms.domain.Message.MessageDelivery.SMS;

public class SendMessageDialogActivity extends Activity {

    private static final String TAG = SendMessageDialogActivity.class.getName();

    public static int SEND_MESSAGE_DIALOG = 800;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.send_message_dialog);

        // The caller must supply this extra; if it is absent, choices is null and the contains
        // calls below throw.
        List<MessageDelivery> choices = (List<MessageDelivery>) getIntent().getSerializableExtra("choices");

        if (!choices.contains(SAY_HEY)) {
            findViewById(R.id.sayHeyBtn).setVisibility(View.GONE);
            // The SMS button's padding is cleared only when the say-hey button is hidden.
            findViewById(R.id.SMSBtn).setPadding(0, 0, 0, 0);
        }

        if (!choices.contains(SMS)) {
            findViewById(R.id.SMSBtn).setVisibility(View.GONE);
        }

        if (!choices.contains(SAY_HEY_SMS)) {
            findViewById(R.id.sayHeySMSBtn).setVisibility(View.GONE);
        }
    }

    public void chooseSayHeyMessage(View view) {
        finish(SAY_HEY);
    }

    public void chooseSayHeySMSMessage(View view) {
        finish(SAY_HEY_SMS);
    }

    public void chooseSMSMessage(View view) {
        finish(SMS);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Any touch reaching the activity closes it with no delivery choice.
        finish();
        return super.onTouchEvent(event);
    }

    private void finish(MessageDelivery deliveryType) {
        Intent intent = new Intent();
        // The deliveryChoiced key must match what the caller reads from the result intent.
        intent.putExtra("deliveryChoiced", deliveryType);
        setResult(RESULT_OK, intent);
        finish();
    }
}
