/*
 * Watches the SMS provider and, on any change, scans messages by descending id for the first one
 * from the verification sender. It pulls the first six-digit run from that message's body and
 * posts it to Backend as MSG_VERIFICATION_SMS_RECEIVED. register and unregister keep a single
 * static instance, so registering twice is a no-op.
 */
package com.valtenia.ssms.backend;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Bundle;

import com.valtenia.ssms.domain.InvalidPhoneNumberException;
import com.valtenia.ssms.domain.Message;
import com.valtenia.ssms.domain.PhoneNumber;
import com.valtenia.ssms.utils.Log;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VerificationSmsContentObserver extends ContentObserver {
  private static final String TAG = VerificationSmsContentObserver.class.getName();
  /**
   * Parsed lazily into verificationPhoneNumber, and sender addresses are compared as PhoneNumber
   * objects rather than as raw strings.
   */
  private static String verifiedSender = "0049555010";

  private static VerificationSmsContentObserver instance = null;
  private static PhoneNumber verificationPhoneNumber = null;

  /**
   * find matches six digits anywhere in the body, even inside a longer number: "1234567" yields
   * "123456".
   */
  private static Pattern codePattern = Pattern.compile("\\d{6}");
  private Context mContext;

  public static void register(Context ctx) {
    if(instance == null) {
        Log.d(TAG, "register");
        instance = new VerificationSmsContentObserver(ctx);
        // Passing true also delivers changes for URIs below SMS_URI.
        ctx.getContentResolver().registerContentObserver(SMSRepository.SMS_URI, true, instance);
    }
  }

  public static void unregister(Context ctx) {
    if(instance != null) {
        Log.d(TAG, "unregister");
        ctx.getContentResolver().unregisterContentObserver(instance);
        instance = null;
    }
  }

  public VerificationSmsContentObserver(Context ctx) {
    // A ContentObserver built with a null Handler has onChange called on the thread that delivers
    // the notification.
    super(null);
    mContext = ctx;
  }

  @Override
  public void onChange(boolean selfChange) {
    super.onChange(selfChange);
    String code = findVerificationCode(mContext);
    if (code != null) {
        Bundle bundle = new Bundle();
        bundle.putString("code", code);
        Backend.onEvent(Backend.SystemMessage.MSG_VERIFICATION_SMS_RECEIVED.obtain(bundle));
    }
  }

  public static String findVerificationCode(Context ctx) {
    // A one-element array lets the anonymous query class write the result back.
    final String[] code = { null };
    new SMSRepository.SMSQuery() {
        @Override
        public boolean processSMS(long externalId, String body, long date, boolean outbound,
        boolean read, String address, Message.MessageStatus status) {
            boolean isVerificationSms = false;
            try {
                // Addresses that do not parse as phone numbers are skipped by the catch below.
                PhoneNumber p = new PhoneNumber(address);
                if (p.equals(VerificationSmsContentObserver.getVerificationPhoneNumber())) {
                    Matcher m = codePattern.matcher(body);
                    if (m.find()) {
                        code[0] = m.group(0);
                    }
                    isVerificationSms = true;
                }
            } catch (InvalidPhoneNumberException e) {
                // ignore
            }
            // Returns false for the first sender match, whether or not its body had a code, and
            // true for all other messages.
            return !isVerificationSms;
        }
    }.query(ctx, "_id DESC", null);

    return code[0];
  }

  /**
   * Created on first use; a parse failure of the fixed sender is rethrown unchecked.
   */
  private static PhoneNumber getVerificationPhoneNumber() {
    if (verificationPhoneNumber == null) {
        try {
            verificationPhoneNumber = new PhoneNumber(verifiedSender);
        } catch (InvalidPhoneNumberException e) {
            throw new RuntimeException(e);
        }
    }
    return verificationPhoneNumber;
  }
}
