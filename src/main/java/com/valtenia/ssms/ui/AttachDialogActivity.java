/*
 * Shows an attachment picker and hands the chosen attachment back to the calling activity. A
 * picked image or a camera photo comes back through onActivityResult, is wrapped in an
 * ImageAttachment under the "attach" extra, and is returned with RESULT_OK. The location choice
 * asks Backend for a location and returns RESULT_OK with no data. onCreate sets the result to
 * cancelled, so any exit that sets nothing else reports cancel.
 */
package com.valtenia.ssms.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;

import com.valtenia.ssms.R;
import com.valtenia.ssms.backend.Backend;
import com.valtenia.ssms.domain.ImageAttachment;
import com.valtenia.ssms.domain.MessageAttachment;
import com.valtenia.ssms.ui.base.ConnectionMixin;
import com.valtenia.ssms.ui.base.SSMSActivity;
import com.valtenia.ssms.utils.Log;
import com.valtenia.ssms.utils.VersionUtils;

import java.io.File;
import java.io.IOException;

public class AttachDialogActivity extends SSMSActivity {

	public static int ATTACH_DIALOG = 801;
	private static final String TAG = AttachDialogActivity.class.getName();

	private static final int TAKE_PHOTO_REQCODE = 1;
	private static final int SELECT_PICTURE_REQCODE = 2;

	@Override
	public ConnectionMixin.CacheDependency requireCache() {
		return ConnectionMixin.CacheDependency.NO_CACHE;
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.attach_dialog);

		setResult(RESULT_CANCELED);
	}

	public void attachImg(View v) {
		Intent intent = new Intent();
		intent.setType("image/*");
		// From KitKat on the document picker is used, and older releases use GET_CONTENT.
		// CATEGORY_OPENABLE limits the results to URIs that can be opened as a stream.
		if (VersionUtils.atLeast(Build.VERSION_CODES.KITKAT)) {
			intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
		} else {
			intent.setAction(Intent.ACTION_GET_CONTENT);
		}
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		startActivityForResult(Intent.createChooser(intent, "Complete action using"),
		        SELECT_PICTURE_REQCODE);
	}

	public void attachGeoLocation(View v) {
		Backend.requestLocation();
		setResult(RESULT_OK);
		finish();
	}

	public void attachPhoto(View v) {
		Intent takePhotoIntent = new Intent("android.media.action.IMAGE_CAPTURE");
		// The camera writes into the file from getPhotoUri. If that file cannot be created, the
		// dialog closes with the cancelled result.
		Uri photoUri = getPhotoUri();
		if (photoUri != null) {
			takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, getPhotoUri());
			startActivityForResult(takePhotoIntent, TAKE_PHOTO_REQCODE);
		} else
			finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d(TAG, "onActivityResult");
		Uri selectedImageUri = null;

		if (resultCode == RESULT_OK) {
			Log.d(TAG, "resultOk");
			if (requestCode == SELECT_PICTURE_REQCODE && data != null) {
				selectedImageUri = data.getData();
				if (selectedImageUri != null) {
					finish(new ImageAttachment(selectedImageUri, false));
				} else {
					finish();
				}
			} else if (requestCode == TAKE_PHOTO_REQCODE) {
				// The camera returns no URI here, so the fixed file path is built again;
				// getPhotoUri gives the same path on every call.
				selectedImageUri = getPhotoUri();
				if (selectedImageUri != null) {
					finish(new ImageAttachment(selectedImageUri, false));
				} else {
					finish();
				}
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Any touch that reaches the activity closes it, keeping whatever result was last set.
		finish();
		return super.onTouchEvent(event);
	}

	private void finish(MessageAttachment attachement) {
		Intent result = new Intent();
		result.putExtra("attach", attachement);
		setResult(RESULT_OK, result);
		finish();
	}

	/**
	 * The path is always Pictures/picFolder/photo.jpg under public external storage, so each
	 * capture overwrites the previous one. createNewFile leaves an existing file in place, and
	 * only an IOException yields null.
	 */
	private Uri getPhotoUri() {
		Uri result;
		try {
			String exDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/picFolder/";
			File newdir = new File(exDir);
			newdir.mkdirs();

			File newfile = new File(exDir + "photo.jpg");
			newfile.createNewFile();
			result = Uri.fromFile(newfile);
		} catch (IOException e) {
			Log.d(TAG, "cannot get photo uri", e);
			result = null;
		}
		return result;
	}

}
