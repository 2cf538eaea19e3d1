/*
 * Lets the user pick the notification LED color from a single-choice list of the LedColor
 * constants. The list row index, the constant's ordinal and the stored setting stay in step. The
 * checked row comes from the setting's ordinal, and a click maps the row back through fromValue,
 * saves it, and asks MainActivity to refresh its LED menu.
 */
package com.valtenia.ssms.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.valtenia.ssms.MainActivity;
import com.valtenia.ssms.backend.Backend;

public class LedColorDialog extends SSMSDialog {
	private static final String TAG = LedColorDialog.class.getName();
	/**
	 * The labels are cached in a static array shared by all instances and indexed by ordinal.
	 */
	private static String[] messages = null;

	/**
	 * The order of the constants is the order of the list, so reordering them changes which row
	 * picks which color.
	 */
	public static enum LedColor {
		NONE("Kein", 0x00000000),
		WHITE("White", 0xFFFFFFFF),
		BLUE("Blue", 0xFF0000FF),
		GREEN("Green", 0xFF00FF00),
		YELLOW("Yellow", 0xFFFFFF00),
		CYAN("Cyan", 0xFF00FFFF),
		RED("Red", 0xFFFF0000);

		public String txt;
		public int color;
		private LedColor(String txt, int color) {
			this.txt = txt;
			this.color = color;
		}
		/**
		 * Looks a constant up by ordinal: 3 gives GREEN, and any value outside 0 to 6 gives NONE.
		 */
		public static LedColor fromValue(int value) {
			for (LedColor c : values()) {
				if (c.ordinal() == value) {
					return c;
				}
			}
			return NONE;
		}
		/**
		 * Matches the ARGB int exactly, so 0xFF00FF00 gives GREEN, and any color not in the list
		 * gives NONE.
		 */
		public static LedColor fromColor(int color) {
			for (LedColor c : values()) {
				if (c.color == color) {
					return c;
				}
			}
			return NONE;
		}
	};

	@Override
	public void setupDialog(Activity activity, AlertDialog.Builder builder) {
		builder.setSingleChoiceItems(getOptions(), getSelectedOption(), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Backend.getSettings().setNotificationLedColor(LedColor.fromValue(which));
				// This cast requires the host activity to be MainActivity.
				MainActivity mainActivity = (MainActivity) getActivity();
				mainActivity.updateLedMenu();
				dialog.dismiss();
			}
		});
	}

	private int getSelectedOption() {
		return Backend.getSettings().getNotificationLedColor().ordinal();
	}

	/**
	 * The array is built on the first call, with each label stored at its constant's ordinal, so
	 * messages[2] is "Blue".
	 */
	private String[] getOptions() {
		if (messages == null) {
			LedColor[] options = LedColor.values();
			messages = new String[options.length];
			for (LedColor o : options) {
				messages[o.ordinal()] = o.txt;
			}
		}
		return messages;
	}


}
