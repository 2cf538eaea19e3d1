/*
 * Wraps the platform SMS content provider: reading inbox and sent rows, inserting sent messages,
 * marking read and deleting by provider id, parsing raw PDUs, and deriving a stable hash id for a
 * message. Every provider access goes through CatchNoSMSSupport. Its constructor runs the
 * subclass's resolve at once and swallows IllegalArgumentException, so creating an instance is the
 * call itself. SMSQuery is the reading path: a subclass implements processSMS and gets one
 * callback per row, with the date in seconds and the platform status mapped to a message status.
 */
package com.valtenia.ssms.backend;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import com.valtenia.ssms.domain.Message;
import com.valtenia.ssms.utils.Log;
import com.valtenia.ssms.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

class SMSRepository {
	public static final Uri SMS_URI = Uri.parse("content://sms/");

	private static final String TAG = SMSRepository.class.getName();

	private static final String[] message_projection = new String[] { "_id", "body",
		"date", "address", "read", "type", "status" };

	private static final String[] message_projection_id = new String[] {"_id"};

	public static ArrayList<ContentValues> parsePDUs(Object[] pdusRaw) {
		ArrayList<ContentValues> res = new ArrayList<ContentValues>();

		StringBuilder buffer = new StringBuilder();
		SmsMessage smsMessage = null;
		// All PDU bodies are concatenated into a single body. The address comes from the last PDU
		// parsed, and if that one parsed to null, no entry is returned.
		for (int i = 0; i < pdusRaw.length; ++i) {
			byte[] pdu = (byte[]) pdusRaw[i];
			smsMessage = SmsMessage.createFromPdu(pdu);
			if (smsMessage != null) {
				String body;
				try {
					body = smsMessage.getDisplayMessageBody();
				} catch (NullPointerException e) {
					Log.w(TAG, "NPE on getDisplayMessageBody: \n" + e);
					// The body gathered so far is kept and the loop ends, so later PDUs are not
					// appended.
					break;
				}
				if (body != null) {
					buffer.append(body);
				}
			}
		}
		if (smsMessage != null) {
			String address = null;
			try {
				address = smsMessage.getDisplayOriginatingAddress();
			} catch (NullPointerException e) {
				Log.w(TAG, "NPE on getDisplayOriginatingAddress: \n" + e);
			}
			if (address != null) {
				ContentValues values = new ContentValues();
				values.put("address", address);
				values.put("body", buffer.toString());
				res.add(values);
			}
		}
		return res;
	}

	public static String generateId(long smsTime, String address, String body) {
		try {
			byte[] data1 = Utils.encodeHex(address.getBytes("UTF-8")).getBytes("UTF-8");
			byte[] data2 = Utils.encodeHex(body.getBytes("UTF-8")).getBytes("UTF-8");
			byte[] data3 = Long.toString(smsTime, 10).getBytes("UTF-8");

			MessageDigest md = MessageDigest.getInstance("SHA-256");

			// The three encoded fields are joined by two zero bytes, so the buffer is their total
			// length plus two.
			ByteBuffer bb = ByteBuffer.allocate(data1.length + data2.length + data3.length + 2);
			bb.put(data1);
			bb.put((byte)0);
			bb.put(data2);
			bb.put((byte)0);
			bb.put(data3);

			// put left the position at the end of the buffer; without rewinding, update would read
			// no bytes and every message would get the same id.
			bb.rewind();

			md.update(bb);
			byte[] data = md.digest();

			return new String(Utils.encodeBase64(data), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}
	}

	public static void markSMS(Context ctx, final Message m, final boolean read) {
		assert m.hasSmsId();
		markSMS(ctx, m.getSmsId(), read);
	}

	public static void markSMS(Context ctx, final long smsId, final boolean read) {
		new CatchNoSMSSupport(ctx) {
			@Override
			protected void resolve(Context c, ContentResolver resolver) {
				ContentValues values = new ContentValues();
				values.put("read", read);
				resolver.update(SMS_URI, values, "_id = ?",
				        Utils.toArray(String.valueOf(smsId)));
			}

		};
	}

	public static void deleteSMS(Context ctx, Message m) {
		assert m.hasSmsId();
		deleteSMS(ctx, m.getSmsId());
	}

	public static void deleteSMS(Context ctx, final long smsId) {
		Log.d(TAG, "deleteSMS");
		new CatchNoSMSSupport(ctx) {
			@Override
			protected void resolve(Context c, ContentResolver resolver) {
				int result = resolver.delete(SMS_URI, "_id = ?",
				        Utils.toArray(String.valueOf(smsId)));
				assert(result <= 1);
			}

		};
	}

	public static long insertSMS(Context ctx, final String body, final String address, final long smsTime) {
		return new CatchNoSMSSupport(ctx) {
			// Set from resolve, which runs inside the superclass constructor. It has no
			// initializer because an initializer would run after that constructor and overwrite
			// the value. It stays 0 if the provider threw IllegalArgumentException and is -1 when
			// the inserted row could not be read back.
			public long result;

			@Override
			protected void resolve(Context c, ContentResolver resolver) {
				ContentValues values = new ContentValues();
				values.put("address", address);
				values.put("body", body);
				values.put("date", smsTime);
				Uri resultUri = null;
				Cursor cursor = null;
				try {
					// The row is inserted through the sent-box URI, and its _id is then read back
					// by querying the URI the insert returned.
					resultUri = resolver.insert(Uri.parse("content://sms/sent"), values);
                    cursor = resolver.query(resultUri, message_projection_id, null, null, null);
                    if (cursor != null && cursor.moveToNext()) {
                    	result = cursor.getLong(0);
                    } else {
                    	result = -1;
                    }
				} finally {
					if (cursor != null) {
						cursor.close();
					}
				}
			}
		}.result;
	}

	private static Message.MessageStatus toSSMSStatus(int result, boolean read) {
		// Failed and pending delivery status take precedence; otherwise the read flag decides
		// between READ and UNREAD.
		return result == Telephony.Sms.STATUS_FAILED ? Message.MessageStatus.FAILED
				: result == Telephony.Sms.STATUS_PENDING ? Message.MessageStatus.PENDING
						: read ? Message.MessageStatus.READ : Message.MessageStatus.UNREAD;
	}

	private static abstract class CatchNoSMSSupport {
		public CatchNoSMSSupport(Context ctx) {
			try {
				resolve(ctx, ctx.getContentResolver());
			} catch (IllegalArgumentException e) {
				/*
				 * if the device doesn't support sms, ignore this
				 */
				Log.w(TAG, "if the device doesn't support sms, ignore this", e);
			}
		}

		protected abstract void resolve(Context ctx, ContentResolver resolver);
	};

	abstract static public class SMSQuery {
		public void query(Context ctx) {
			// By default at most the 100 newest rows are read, still processed in ascending _id
			// order.
			query(ctx, "_id ASC", 100);
		}

		public void query(Context ctx, final String orderBy, final Integer limit) {
			new CatchNoSMSSupport(ctx) {
				@Override
				protected void resolve(Context c, ContentResolver resolver) {
					int processed = 0;
					Cursor cursor = null;
					try {
						// Only inbox and sent rows are selected; rows of any other type are
						// skipped.
						cursor = resolver.query(SMS_URI, message_projection,
						        "(type = " + Telephony.Sms.MESSAGE_TYPE_INBOX + " or type = "
						                + Telephony.Sms.MESSAGE_TYPE_SENT + ")", null,
						        orderBy);
						if (cursor == null) {
							return;
						}

						if (limit != null) {
							int count = cursor.getCount();
							if (count > limit) {
								// Positions the cursor one row before the first of the last limit
								// rows, so moveToNext starts there. With 250 rows and a limit of
								// 100, the cursor moves to 149 and rows 150 to 249 are processed.
								cursor.moveToPosition(count - limit - 1);
							}
						}
						while ((limit == null || processed < limit) && cursor.moveToNext()) {
							long smsId = cursor.getLong(0);
							String body = cursor.getString(1);
							// The provider stores milliseconds; callbacks receive seconds.
							long date = cursor.getLong(2) / 1000;
							String number = cursor.getString(3);
							boolean read = cursor.getInt(4) == 1;
							boolean sentByMe = cursor.getInt(5) == Telephony.Sms.MESSAGE_TYPE_SENT;
							int result = cursor.getInt(6);

							// A false return from processSMS stops the scan early.
							if (!processSMS(smsId, body, date, sentByMe, read, number,
							        toSSMSStatus(result, read))) {
								break;
							}

							++processed;
						}
					} finally {
						if (cursor != null) {
							cursor.close();
						}
					}
				}
			};
		}

		abstract protected boolean processSMS(long smsId, String body, long date, boolean sentByMe, boolean read, String number, Message.MessageStatus status);
	}
}
