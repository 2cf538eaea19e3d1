/*
 * Moves a message's image attachment out to the shared pictures directory on a background queue.
 * relocate posts the message sequence number as arg1. The queue's handler looks the message up and
 * skips encrypted messages and non-image attachments. For images not yet imported it exports the
 * file, asks the media scanner to index it, and then raises a changed-message event so listeners
 * refresh.
 */
package com.valtenia.ssms.backend;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.os.Handler;
import android.os.Message;

import com.valtenia.ssms.domain.ImageAttachment;
import com.valtenia.ssms.domain.MessageAttachment;
import com.valtenia.ssms.utils.TaskQueue;
import com.valtenia.ssms.utils.Utils;

import java.io.File;

class RelocateAttachmentTask {
	private static final String TAG = RelocateAttachmentTask.class.getName();
	private TaskQueue taskQueue = new TaskQueue() {
		@Override
		public void handleMessage(Handler handler, Message msg) {
			int seq = msg.arg1;
			com.valtenia.ssms.domain.Message m = Backend.getMessage(seq);
			if (m == null) {
				return;
			}

			MessageAttachment attachment = m.getAttachment();
			// Only unencrypted image attachments continue; every other case ends the task without
			// raising an event.
			if (m.isEncrypted() || attachment == null || !(attachment instanceof ImageAttachment)) {
				return;
			}
			ImageAttachment ia = (ImageAttachment)attachment;
			boolean relocated = !ia.isImported();

			if (relocated) {
				// The directory has to exist before the export writes into it, and mkdirs leaves
				// an existing one as it is.
				Utils.SAYHEY_PICTURES_DIR.mkdirs();
				File file = Utils.getRelocatedFile(m);

				NativeBackend.attachmentExport(m.getSeq(), file.toString());
				scanPhoto(file);
			}

			if (relocated) {
				Backend.onEvent(Backend.SystemMessage.MSG_CHANGED_MESSAGE.obtain(seq));
			}
		}

		private void scanPhoto(File photo) {
			MediaScannerConnection.scanFile(mContext, new String[] { photo.toString() }, null, null);
		}

	};
	private Context mContext;

	public RelocateAttachmentTask(Context ctx) {
		mContext = ctx;
	}

	public void relocate(int seq) {
		handler().sendMessage(handler().obtainMessage(0, seq, 0));
	}

	private Handler handler() {
		return taskQueue.handler();
	}

}
