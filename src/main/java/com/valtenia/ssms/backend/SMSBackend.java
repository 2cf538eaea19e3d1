/*
 * Keeps the platform SMS store and the native message store in step while SMS integration is on.
 * Switching on starts the sender, posts a sanitize pass and registers a content observer whose
 * changes post further passes. Sanitize either syncs contacts or turns on continuous contact sync,
 * and onContactSyncFinished then queues message 1000, which imports the newest provider rows. The
 * static semaphore makes that import, deleteSMS and stopMonitor exclude one another, so switching
 * off can wait for an import that is already running. Incoming PDUs are written into the inbox
 * only when integration is on and the app is the default SMS app.
 */
package com.valtenia.ssms.backend;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Telephony;

import com.valtenia.ssms.domain.InvalidPhoneNumberException;
import com.valtenia.ssms.domain.PhoneNumber;
import com.valtenia.ssms.utils.Log;
import com.valtenia.ssms.utils.TaskQueue;
import com.valtenia.ssms.utils.VersionUtils;

import java.util.concurrent.Semaphore;

public class SMSBackend {
	public static String ACTION_KEY = "ACTION";

	private static final String TAG = SMSBackend.class.getName();

	/**
	 * Shared by all instances and by the static methods; its single permit lets only one import or
	 * delete work on the provider at a time.
	 */
	private static Semaphore mutex = new Semaphore(1);

	private Context mContext;

	private boolean registered = false;

	private ContentObserver smsObserver = null;

	private TaskQueue taskQueue = new TaskQueue() {
		@Override
		public void handleMessage(Handler handler, Message msg) {
			// The setting is read when the message is handled, not when it was queued.
			if (msg.what == 1000 && isSMSIntegrationEnabled()) {
				syncSMS();
			}
		}

		private void syncSMS() {
			Log.d(TAG, "syncSMS");
			try {
				mutex.acquire();
				try {
					new SMSRepository.SMSQuery() {
						@Override
						public boolean processSMS(long smsId, String body, long date, boolean sentByMe, boolean read, String number, com.valtenia.ssms.domain.Message.MessageStatus status) {
							// Returning false makes SMSQuery stop iterating, so an obliterate in
							// progress ends the import at the next row.
							if (Backend.isObliterating()) {
								return false;
							}

							if (!NativeBackend.smsExists(smsId)) {
								boolean normalized = true;
								try {
									// When parsing succeeds, the normalized form is both stored
									// and fed into the external id, so the same SMS hashes the
									// same way on every import. Numbers that fail to parse are
									// stored raw with normalized set to false.
									PhoneNumber pn = new PhoneNumber(number);
									number = pn.normalizedPhoneNumber;
								} catch (InvalidPhoneNumberException e) {
									normalized = false;
								}

								String externalId = SMSRepository.generateId(date, number, body);

								NativeBackend.storeSms(smsId, externalId, date, status.ssmsKey(), normalized, number, sentByMe, body);
							}

							// Read state flows only from the native store to the provider: a
							// message read in the app is marked read in the provider, never the
							// reverse.
							if (!read && NativeBackend.isSmsRead(smsId)) {
								SMSRepository.markSMS(mContext, smsId, true);
							}
							return true;
						}
					}.query(mContext);
				} finally {
					mutex.release();
				}
			} catch (InterruptedException e) {
				/* do nothing */
			}
		}
	};

	SMSBackend(Context context) {
		mContext = context;
	}

	public static boolean isDefaultSmsApp(Context ctx) {
		// Before API 19 there is no default SMS app setting, so every app counts as the default.
		if (!VersionUtils.atLeast(19)) {
			return true;
		}

		String appPackageName = ctx.getPackageName();
		return appPackageName.equals(Telephony.Sms.getDefaultSmsPackage(ctx));
	}

	public static Intent getDefaultSmsAppIntent(Context ctx) {
		Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
		intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, ctx.getPackageName());
		return intent;
	}

	static synchronized void deleteSMS(Context ctx, com.valtenia.ssms.domain.Message m) {
		try {
			mutex.acquire();
			try {
				if (!m.hasSmsId()) {
					return;
				}

				if (!isSMSFullyEnabled(ctx)) {
					return;
				}

				SMSRepository.deleteSMS(ctx, m);
			} finally {
				mutex.release();
			}
		} catch (InterruptedException e) {
			/* do nothing */
		}
	}

	static void markMessageRead(Context ctx, com.valtenia.ssms.domain.Message m) {
		if (!m.hasSmsId()) {
			return;
		}

		if (!isSMSFullyEnabled(ctx)) {
			return;
		}

		SMSRepository.markSMS(ctx, m, true);
	}

	void toggleSMSIntegration(boolean on) {
		if (on) {
			enableSMS(mContext);
		} else {
			disableSMS(mContext);
		}
	}

	void sync() {
		taskQueue.post(new TaskQueue.Task() {
			@Override
			public void run() {
				sanitize();
			}
		});
	}

	void onContactSyncFinished() {
		if (isSMSIntegrationEnabled()) {
			taskQueue.handler().sendMessage(taskQueue.handler().obtainMessage(1000));
		}
	}

	void onSmsReceived(Bundle extras) {
		String action = extras.getString(ACTION_KEY);
		// From API 19 only SMS_DELIVER is handled, and on older versions only SMS_RECEIVED; any
		// other action is ignored.
		if (VersionUtils.atLeast(19) && Telephony.Sms.Intents.SMS_DELIVER_ACTION.equals(action)) {
			receiveSms(extras);
		} else if (VersionUtils.lessThan(19) && "android.provider.Telephony.SMS_RECEIVED".equals(action)) {
			receiveSms(extras);
		}
	}

	private void receiveSms(Bundle extras) {
		Log.d(TAG, "sms received");

		if (!isSMSFullyEnabled(mContext)) {
			return;
		}

		// The broadcast carries one byte array per PDU; parsePDUs joins them into at most one
		// inbox row.
		Object[] pdusRaw = (Object[]) extras.get("pdus");
		if (pdusRaw == null) {
			return;
		}

		ContentResolver resolver = mContext.getContentResolver();
		Uri inbox = Uri.parse("content://sms/inbox");

		for (ContentValues values : SMSRepository.parsePDUs(pdusRaw)) {
			resolver.insert(inbox, values);
		}
	}

	private synchronized void enableSMS(Context ctx) {
		SMSSender.start(ctx);

		startMonitor();

		// The observer is dropped at each switch-off. The receivers and listener stay registered,
		// so they are registered on the first switch-on only.
		if (smsObserver != null) {
			return;
		}

		ContentResolver resolver = ctx.getContentResolver();
		resolver.registerContentObserver(SMSRepository.SMS_URI, true, smsObserver = new ContentObserver(null) {
			@Override
			public void onChange(boolean selfChange) {
				super.onChange(selfChange);
				Log.d(TAG, "SMS CHANGED");
				// Changes this observer reports as its own do not trigger another pass.
				if (!selfChange) {
					sync();
				}
			}
		});

		if (registered) {
			return;
		}
		registered = true;

		SMSSender.registerReceivers(ctx);
	}

	private synchronized void disableSMS(Context ctx) {
		stopMonitor();

		if (smsObserver != null) {
			ctx.getContentResolver().unregisterContentObserver(smsObserver);
			smsObserver = null;
		}

		SMSSender.stop();
	}

	private static boolean isSMSFullyEnabled(Context ctx) {
		if (!isSMSIntegrationEnabled()) {
			return false;
		}

		if (!isDefaultSmsApp(ctx)) {
			return false;
		}

		return true;
	}

	private static boolean isSMSIntegrationEnabled() {
		return Backend.isSMSIntegrationEnabled();
	}

	private synchronized void startMonitor() {
		taskQueue.post(new TaskQueue.Task(300000L) {
			@Override
			public void run() {
				sanitize();
			}
		});
	}

	private synchronized void stopMonitor() {
		// Drops every queued task and message, including a pending import. It then takes and
		// returns the permit, so the call only returns once an import that is already running has
		// finished.
		taskQueue.handler().removeCallbacksAndMessages(null);

		try {
			mutex.acquire();
			mutex.release();
		} catch (InterruptedException e) {
			/* do nothing */
		}
	}

	private synchronized void sanitize() {
		Log.d(TAG, "Sanitizer sms thread running");
		if (isSMSIntegrationEnabled()) {
			if (Backend.getSettings().isContinuousContactSyncEnabled()) {
				Backend.syncContacts();
			} else {
				Backend.setContinuousContactSync(true);
			}
		}
	}

}
