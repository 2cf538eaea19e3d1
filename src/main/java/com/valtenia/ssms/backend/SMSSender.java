/*
 * Sends native messages out as SMS through SmsManager and records the outcome. start and stop set
 * or clear the owner context, and deliver only queues a Delivery on the shared handler thread
 * while an owner is set. Each send is tagged by a broadcast PendingIntent whose request code is
 * the message id. The SENT receiver, running on that same handler, marks the message delivered or
 * failed, copies a successful one into the provider's sent box and cancels the PendingIntent so
 * the id can be sent again. When service returns and sending is enabled, the phone state listener
 * resends every pending message.
 */
package com.valtenia.ssms.backend;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import com.valtenia.ssms.domain.Message;
import com.valtenia.ssms.domain.SingleContactRef;
import com.valtenia.ssms.utils.HandlerCreator;
import com.valtenia.ssms.utils.Log;

import java.util.ArrayList;
import java.util.Iterator;

class SMSSender {
	private static final String TAG = SMSSender.class.getName();

	/**
	 * Action of the sent-status broadcast; PendingIntents match on this action together with the
	 * message id as request code, while extras are ignored.
	 */
	private static final String SENT = TAG + ".SENT";

	private static Context owner;

	private static HandlerCreator handlerCreator = new HandlerCreator();

	private static class SentBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			int id = intent.getIntExtra("id", -1);
			// Sent broadcasts without an id cannot be tied to a message and are dropped.
			if (id == -1) {
				return;
			}

			try {
				switch (getResultCode()) {
				case Activity.RESULT_OK:
					onSuccess(context, intent, id);
					break;

				case SmsManager.RESULT_ERROR_NULL_PDU:
				case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
					Log.d(TAG, "RESULT CODE: " + (getResultCode() == SmsManager.RESULT_ERROR_GENERIC_FAILURE ? "generic failure" : "null pdu"));
					NativeBackend.markSmsDelivered(id, false);
					break;

				case SmsManager.RESULT_ERROR_RADIO_OFF:
				case SmsManager.RESULT_ERROR_NO_SERVICE:
					Log.d(TAG, "RESULT CODE: " + (getResultCode() == SmsManager.RESULT_ERROR_NO_SERVICE ? "no service" : "radio off"));
					// Do nothing: The queued up messages will be sent once the
					// radio
					// comes back
					break;
				}
			} finally {
				// Cancelling in every case, radio off included, lets a later Delivery for the same
				// id pass the FLAG_NO_CREATE check and send again.
				PendingIntent
						.getBroadcast(context, id, intent, 0).cancel();
			}
		}

		protected void onSuccess(Context context, Intent intent, int id) {
			String destAddress = intent.getStringExtra("address");
			String message = intent.getStringExtra("body");
			long smsTime = intent.getLongExtra("time", -1);
			NativeBackend.markSmsDelivered(id, true);

			// The time extra is multiplied by 1000 before insertion, matching the division by 1000
			// applied when rows are read back.
			SMSRepository.insertSMS(context, message, destAddress, 1000 * smsTime);
		}

		/**
		 * Passing the handler makes onReceive run on the same thread that runs Delivery.
		 */
		public static void register(Context ctx) {
			ctx.registerReceiver(new SentBroadcastReceiver(), new IntentFilter(
					SENT), null, handler());
		}
	}

	private static class ServicePhoneStateListener extends PhoneStateListener {
		@Override
		public void onServiceStateChanged(ServiceState serviceState) {
			if (serviceState.getState() == ServiceState.STATE_IN_SERVICE
					&& isEnabled()) {
				deliverAllPendingSmsMessages();
			}
		}

		public static void register(Context ctx) {
			TelephonyManager telephonyManager = (TelephonyManager) ctx
					.getSystemService(Context.TELEPHONY_SERVICE);
			telephonyManager
					.listen(new ServicePhoneStateListener(), LISTEN_SERVICE_STATE);
		}
	}

	private static class Delivery implements Runnable {
		private int id;
		private Context ctx;

		public Delivery(int id, Context ctx) {
			this.id = id;
			this.ctx = ctx;
		}

		private PendingIntent getBroadcastPendingIntent(Intent existingIntent, int flag) {
			return PendingIntent.getBroadcast(ctx, id, existingIntent, flag);
		}

		private ArrayList<PendingIntent> makePaddedPendingIntentList(int size, PendingIntent lastIntent) {
			ArrayList<PendingIntent> pendingIntents = new ArrayList<PendingIntent>(
					size);
			for (int i = 1; i < size; ++i) {
				pendingIntents.add(null); // make sure, the iterator of parts
										  // off the original string will align
										  // with the pendingIntents
			}
			pendingIntents.add(lastIntent);
			return pendingIntents;
		}

		private String prepareDestinationAddress(String number) {
			// Numbers of 3 to 8 characters that start with 49 lose those two characters, and every
			// other number gets a leading plus. For example, 49123 becomes 123 and 4917012345
			// becomes +4917012345.
			return number.startsWith("49") && number.length() > 2
					&& number.length() <= 8 ? number.substring(2) : "+"
					+ number;
		}

		public void run() {
			Intent sentIntent = new Intent(SENT);

			// FLAG_NO_CREATE only looks up an existing PendingIntent for this id, so a send still
			// in flight blocks a second one until the receiver cancels it.
			if (getBroadcastPendingIntent(sentIntent, PendingIntent.FLAG_NO_CREATE) != null) {
				// a pending intent for this id already exists
				return;
			}

			Message m = NativeBackend.getMessage(id);
			// Group recipients and messages not flagged for SMS delivery are never sent here.
			if (m == null || !m.getSmsDeliver() || m.getRecipient().isGroup()) {
				return;
			}

			SingleContactRef ref = (SingleContactRef)m.getRecipient();
			if (!ref.hasPhoneNumber()) {
				return;
			}

			String destAddress = prepareDestinationAddress(ref.getPhoneNumber());
			String message = m.getBody();

			sentIntent.putExtra("id", id);
			sentIntent.putExtra("address", destAddress);
			sentIntent.putExtra("body", message);
			sentIntent.putExtra("time", m.getSmsTime());

			PendingIntent pendingSentIntent = getBroadcastPendingIntent(sentIntent, 0);

			SmsManager smsManager = SmsManager.getDefault();

			ArrayList<String> parts = smsManager.divideMessage(message);
			if (parts.size() > 1) {
				// The receiver therefore hears about the message once, when the last part is sent,
				// not once per part.
				ArrayList<PendingIntent> pendingIntents = makePaddedPendingIntentList(parts.size(), pendingSentIntent);
				try {
					smsManager.sendMultipartTextMessage(destAddress, null, parts, pendingIntents, null);
				} catch (SecurityException e) {
					/* READ_PHONE_STATE is missing for multipart sending,
					 * send every part individually
					 */
					if (!e.getMessage().contains(
							"android.permission.READ_PHONE_STATE")) {
						throw e;
					}
					// Reached only when the exception names READ_PHONE_STATE. The parts go out one
					// by one with a one-second pause between them, each paired with its entry from
					// the padded list.
					Iterator<PendingIntent> iterator = pendingIntents.iterator();
					for (String part : parts) {
						PendingIntent intent = iterator.next(); // only the last part carries the sent intent
						smsManager.sendTextMessage(destAddress, null, part, intent, null);
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e2) {
							/* do nothing */
						}
					}
				} catch (NullPointerException e) {
					Log.d(TAG, "error sendMultipartTextMessage", e);
					// A NullPointerException from the platform marks the message failed instead of
					// leaving it pending.
					NativeBackend.markSmsDelivered(id, false);
				}
			} else {
				smsManager.sendTextMessage(destAddress, null, message,
						pendingSentIntent, null);
			}
		}
	}

	public synchronized static boolean isEnabled() {
		return owner != null;
	}

	public synchronized static void registerReceivers(Context ctx) {
		SentBroadcastReceiver.register(ctx);
		ServicePhoneStateListener.register(ctx);
	}

	public synchronized static void start(Context ctx) {
		owner = ctx;
	}

	public synchronized static void deliverAllPendingSmsMessages() {
		/*
		 * make sure all registered sms messages are delivered (for example
		 * after airplane-mode has been toggled)
		 */
		Integer[] ids = NativeBackend.getAllPendingSmsMessages();
		for (Integer id : ids) {
			// Each id is queued separately, and deliver ignores all of them while no owner is set.
			deliver(id);
		}
	}

	public synchronized static void stop() {
		owner = null;
	}

	public static synchronized void deliver(int id) {
		if (isEnabled()) {
			handler().post(new Delivery(id, owner));
		}
	}

	private static Handler handler() {
		return handlerCreator.handler();
	}

}
