/*
 * Sends an intent's text as an SMS to the phone number in its data URI, with no UI involved.
 * onHandleIntent starts the backend, parses the number and looks up its contact. sendHeadless
 * sends only if SMS is among that contact's deliveries, given whether SMS integration is enabled,
 * and reports whether it did.
 */
package com.valtenia.ssms.handlers;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;

import com.valtenia.ssms.backend.Backend;
import com.valtenia.ssms.domain.Contact;
import com.valtenia.ssms.domain.InvalidPhoneNumberException;
import com.valtenia.ssms.domain.Message;
import com.valtenia.ssms.domain.PhoneNumber;
import com.valtenia.ssms.utils.Log;

public class HeadlessSmsSendService extends IntentService {
    private static final String TAG = HeadlessSmsSendService.class.getName();
    public HeadlessSmsSendService()
    {
        super("HeadlessSmsSendService");
    }
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            // Started before the lookups below, since every later step calls into the backend.
            Backend.start(this);

            Uri targetURI = intent.getData();
            String text = intent.getStringExtra(Intent.EXTRA_TEXT);

            try {
                // For a URI such as sms:12345 the scheme-specific part is 12345; a number that
                // fails to parse throws, and the intent is dropped without sending.
                PhoneNumber number = new PhoneNumber(targetURI.getSchemeSpecificPart());

                // If no contact for this number offers SMS delivery, the number is added as a
                // contact and sending is tried once more with the new contact. The second result
                // is not checked.
                if (!sendHeadless(Backend.getContactByPhone(number), text)) {
                    int contactId = Backend.addContact(this, number);

                    sendHeadless(Backend.getContactById(contactId), text);
                }
            } catch (InvalidPhoneNumberException e) {
            }
        }
    }

    private boolean sendHeadless(final Contact c, final String text)
    {
        // Stays false when SMS is not offered, which tells the caller to add the number as a
        // contact.
        boolean msgSent = false;

        Log.d(TAG, "APPLY");

        if(c.getAvailableMessageDeliveries(Backend.isSMSIntegrationEnabled()).contains(Message.MessageDelivery.SMS))
        {
            Log.d(TAG, "avail"+text);
            Backend.sendSMSMessage(c, text);
            msgSent = true;
        }

        return msgSent;
    }
}
