/*
 * Hosts the app's main screen: a conversation overview in the content area, a sliding left menu
 * with lazily inflated account, settings and info sections, and a contacts list as the right-hand
 * secondary menu. Backend callbacks arrive through the implemented listener interfaces, and most
 * of them end by showing a toast and dismissing the wait dialog that was opened when the request
 * started. Startup goes through onBackendReady into init, which either builds the screen once,
 * guarded by the ready flag, or redirects to registration when no credentials exist. Settings and
 * account widgets live inside ViewStubs, so each helper that touches them first checks whether its
 * stub has been inflated. Turning SMS integration on or off can send the user to a system screen
 * and then continue in onActivityResult under request codes 6 and 7.
 */
package com.valtenia.ssms;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewStub;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.valtenia.ssms.backend.Backend;
import com.valtenia.ssms.backend.SMSBackend;
import com.valtenia.ssms.backend.Settings;
import com.valtenia.ssms.backend.SystemMessageHandler;
import com.valtenia.ssms.domain.Contact;
import com.valtenia.ssms.domain.Message;
import com.valtenia.ssms.domain.MessageLength;
import com.valtenia.ssms.domain.News;
import com.valtenia.ssms.domain.PhoneNumber;
import com.valtenia.ssms.domain.SmsPack;
import com.valtenia.ssms.ui.ContactsAdapter;
import com.valtenia.ssms.ui.ContactsFragment;
import com.valtenia.ssms.ui.ConversationOverviewFragment;
import com.valtenia.ssms.ui.GcmRegistrationTask;
import com.valtenia.ssms.ui.MassRecommendationActivity;
import com.valtenia.ssms.ui.Navigator;
import com.valtenia.ssms.ui.base.ConnectionMixin;
import com.valtenia.ssms.ui.base.SSMSFragmentActivity;
import com.valtenia.ssms.ui.components.TypefacedButton;
import com.valtenia.ssms.ui.dialog.AuthenticationErrorDialog;
import com.valtenia.ssms.ui.dialog.DeleteAccountDialog;
import com.valtenia.ssms.ui.dialog.LedColorDialog;
import com.valtenia.ssms.ui.dialog.LogoutDialog;
import com.valtenia.ssms.ui.dialog.ProtocolIncompatibleDialog;
import com.valtenia.ssms.ui.dialog.RedeemVoucherDialog;
import com.valtenia.ssms.ui.dialog.SmsByPhoneDialog;
import com.valtenia.ssms.utils.CustomFontSpan;
import com.valtenia.ssms.utils.HockeyCrashReporter;
import com.valtenia.ssms.utils.LayoutInflaterFactory;
import com.valtenia.ssms.utils.LeftMenuHelper;
import com.valtenia.ssms.utils.Log;
import com.valtenia.ssms.utils.Notificator;
import com.valtenia.ssms.utils.UIUtils;
import com.valtenia.ssms.utils.Utils;
import com.valtenia.ssms.utils.VersionUtils;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Every request-outcome callback in this class that ends a request with a wait dialog must dismiss
 * that dialog itself, so a new success, failure or abort handler has to do the same.
 */
public class MainActivity extends SSMSFragmentActivity implements SystemMessageHandler.AuthenticationListener,
		SystemMessageHandler.ChangePasswordListener, SystemMessageHandler.DeleteAccountListener,
		SystemMessageHandler.GatewaySmsListener, SystemMessageHandler.LogoutListener,
		SystemMessageHandler.ProtocolIncompatibleListener, SystemMessageHandler.StatusListener,
		SystemMessageHandler.VersionNewsListener, SystemMessageHandler.VoucherRedeemListener {
	private static final String TAG = MainActivity.class.getName();

	private static String SUPPORT_EMAIL = "support@messenger.example";
	private static String SUPPORT_SUBJECT = "Support";

	/**
	 * Formats the last charge date in updateBillingUi as day.month.year, with no zero padding on
	 * day and month. It is shared by all instances.
	 */
	private static SimpleDateFormat dateFormatter = new SimpleDateFormat("d.M.y");

	private SlidingMenu menu;
	/**
	 * Set by init the first time it runs with credentials. This makes the news check, the fragment
	 * setup and the menu setup happen once per activity instance, even though init is called from
	 * both onBackendReady and onRestart.
	 */
	private boolean ready = false;
	/**
	 * Version of the last news dialog this instance displayed. It stays null until one is shown,
	 * so the first available news always qualifies. It is not persisted here.
	 */
	private Integer lastVersionNews = null;

	/**
	 * Limit the protocol-incompatible notice and the authentication-error dialog to their first
	 * occurrence per activity instance.
	 */
	private Boolean protocolIncompatibleNotified = false;
	private Boolean authenticationFailureNotified = false;

	/**
	 * Text watchers created lazily the first time their settings panel opens. For the
	 * custom-message and support inputs, a non-null value also means the watcher and the line
	 * limit are already attached.
	 */
	private UIUtils.AfterTextChangedListener profileDataNameWatcher = null;
	private UIUtils.AfterTextChangedListener profileDataEmailWatcher = null;
	private UIUtils.AfterTextChangedListener customMessageWatcher = null;
	private UIUtils.AfterTextChangedListener supportMessageWatcher = null;

	/**
	 * Written by the profile name and email watchers. The profile save button is clickable only
	 * while both are true, and both start true so an untouched form can be saved.
	 */
	public boolean validEmail = true;
	public boolean validName = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate");

		super.onCreate(savedInstanceState);

		LayoutInflaterFactory.setup(getLayoutInflater());

		setContentView(R.layout.main);

		// The sliding menu holds the left menu and contacts layouts, which is why views inside
		// them are looked up through menu.findViewById elsewhere.
		menu = setupSlidingMenu();

		// enable HTTP caching if available
		try {
			// HttpResponseCache is reached by reflection so this still runs where the class does
			// not exist. The cache sits in an "http" subdirectory of the app cache and is capped
			// at 10 * 1024 * 1024 = 10,485,760 bytes. Any failure is swallowed, and HTTP then
			// simply runs without the cache.
			File httpCacheDir = new File(getCacheDir(), "http");
			Class.forName("android.net.http.HttpResponseCache").getMethod("install", File.class, long.class)
					.invoke(null, httpCacheDir, 10 * 1024 * 1024L);
		} catch (Exception httpResponseCacheNotAvailable) {
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Replaces the default transition with fade animations every time the activity resumes,
		// not only on first start.
		overridePendingTransition(R.anim.fadein, R.anim.fadeout);

		// check for crash reports
		HockeyCrashReporter.checkForCrashes(this);

		// ensure consistency between SSMS_INTEGRATION state and
		// system SMS settings
		ensureSmsConsistency();
	}

	@Override
	public void onBackendReady() {
		Log.d(TAG, "onBackendReady");
		// Any wait dialog left from connecting is closed first. GCM registration gets the
		// application context rather than the activity.
		dismissWaitDialog();

		GcmRegistrationTask gcm = new GcmRegistrationTask(getApplicationContext());
		gcm.launch();

		// init either builds the main screen or redirects elsewhere when no credentials are
		// stored.
		init();
	}

	// this activity should not depend on cache contents
	@Override
	public ConnectionMixin.CacheDependency requireCache() {
		return ConnectionMixin.CacheDependency.NO_CACHE;
	}

	@Override
	protected ConnectionMixin createConnectionMixin() {
		return new ConnectionMixin(this, this, this, false);
	}

	@Override
	public void onProtocolIncompatibleNotification(String msg, String uri) {
		// The notification can arrive repeatedly, and the flag keeps the dialog to the first one.
		// onProtocolIncompatibleError below shows the dialog every time and also closes the wait
		// dialog.
		synchronized (protocolIncompatibleNotified) {
			if (!protocolIncompatibleNotified) {
				new ProtocolIncompatibleDialog().show(this, msg, uri);
				protocolIncompatibleNotified = true;
			}
		}
	}

	@Override
	public void onProtocolIncompatibleError(String msg, String uri) {
		new ProtocolIncompatibleDialog().show(this, msg, uri);
		dismissWaitDialog();
	}

	/**
	 * Checks the fields locally before any request: an empty old password is reported first, then
	 * an empty new or repeat field. A false result from Backend.changePassword is reported as a
	 * confirmation mismatch. A true result means the request started, so a cancelable wait dialog
	 * appears and the outcome returns through onChangePasswordSuccess, Failure or Abort.
	 */
	public void changePassword(View view) {
		String oldPassword = ((EditText) menu.findViewById(R.id.settings_old_password)).getText().toString();
		String newPassword = ((EditText) menu.findViewById(R.id.settings_new_password)).getText().toString();
		String repeatNewPassword = ((EditText) menu.findViewById(R.id.settings_repeat_new_password)).getText()
				.toString();
		String err = null;

		if (Utils.isEmpty(oldPassword)) {
			err = getString(R.string.MainActivity_oldPasswordRequired);
		} else if (Utils.isEmpty(newPassword) || Utils.isEmpty(repeatNewPassword)) {
			err = getString(R.string.MainActivity_newPasswordRequired);
		} else {
			if (!Backend.changePassword(oldPassword, newPassword, repeatNewPassword)) {
				err = getString(R.string.MainActivity_newPasswordConfirmationWrong);
			}
		}

		if (err != null) {
			Notificator.bigToast(this, err);
		} else {
			showButtonCancelableWaitDialog(view, "Passwort ändern...", "Bitte warten");
		}
	}

	/**
	 * The length is checked against the same rules as a normal outgoing message, and an invalid
	 * body fills maxMessageLength into the error format string. A valid body becomes the stored
	 * default message, and the settings section returns to its default panel.
	 */
	public void changeCustomMessage(View view) {
		EditText msgInput = (EditText) menu.findViewById(R.id.settings_custom_message);
		String msgBody = msgInput.getText().toString();
		MessageLength msgLength = Backend.getMessageLength(Message.MessageDelivery.SAY_HEY, msgBody);
		if (msgLength.valid) {
			getSettings().setDefaultMessage(msgBody);
			showDefaultSettings(view);
		} else {
			String toastString = getString(R.string.MainActivity_errorMessageLength);
			Notificator.bigToast(this, String.format(toastString, msgLength.maxMessageLength));
		}
	}

	/**
	 * Clears all three password fields so old values don't stay in the menu, drops focus and hides
	 * the keyboard, then closes the sliding menu.
	 */
	@Override
	public void onChangePasswordSuccess() {
		((EditText) menu.findViewById(R.id.settings_old_password)).setText("");
		((EditText) menu.findViewById(R.id.settings_new_password)).setText("");
		((EditText) menu.findViewById(R.id.settings_repeat_new_password)).setText("");

		// remove last focus element and close keyboard
		View view = getCurrentFocus();
		if (view != null) {
			view.clearFocus();
		}
		UIUtils.closeKeyboard(this, 0);

		dismissWaitDialog();
		Notificator.bigToast(this, getString(R.string.MainActivity_passwordChanged));
		menu.showContent();
	}

	/**
	 * wrongPassword separates a rejected old password from every other failure, which gets the
	 * generic retry message. In both cases the fields keep what was typed.
	 */
	@Override
	public void onChangePasswordFailure(boolean wrongPassword) {
		if (wrongPassword) {
			Notificator.bigToast(this, getString(R.string.MainActivity_oldPasswordWrong));
		} else {
			Notificator.bigToast(this, getString(R.string.genericTryAgainError));
		}
		dismissWaitDialog();
	}

	@Override
	public void onChangePasswordAbort() {
		// Unlike success, an abort resets the whole settings section through resetEditables, which
		// also clears the password fields and reloads the profile values.
		Log.d(TAG, "onChangePasswordAbort");
		showDefaultSettings(null);
		resetEditables();
		dismissWaitDialog();
	}

	/**
	 * The dialog collects the code, and its outcome comes back through the onVoucherRedeem
	 * callbacks below.
	 */
	public void redeemVoucher(View v) {
		showDialog("redeemDialog", new RedeemVoucherDialog());
	}

	@Override
	public void onVoucherRedeemSuccess() {
		Notificator.bigToast(this, getString(R.string.redeem_voucher_success));
		dismissWaitDialog();
	}

	@Override
	public void onVoucherRedeemAbort() {
		Notificator.bigToast(this, getString(R.string.redeem_voucher_abort));
		dismissWaitDialog();
	}

	/**
	 * Maps the reason string to a German message. For "voucher-already-redeemed", a non-null
	 * campaign is put into the longer wording. For example, campaign "X" names X in the message,
	 * while null gives the short "already redeemed" sentence.
	 */
	@Override
	public void onVoucherRedeemFailure(String reason, String campaign) {
		String msg = null;
		if (reason.equals("voucher-not-found")) {
			msg = "Dieser Gutschein-Code existiert nicht.";
		} else if (reason.equals("voucher-expired")) {
			msg = "Die Gültigkeit dieses Gutschein-Codes ist abgelaufen.";
		} else if (reason.equals("voucher-already-redeemed")) {
			if (campaign == null) {
				msg = "Du hast diesen Gutschein-Code bereits eingelöst.";
			} else {
				msg = String.format("Du hast schon einen Gutschein der Kampagne %s eingelöst, leider ist das nur einmal möglich.",
						campaign);
			}
		}
		Notificator.bigToast(this, msg);
		dismissWaitDialog();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		// Runs after onCreate has attached the sliding menu, so every left-menu section starts
		// collapsed with its close views hidden.
		LeftMenuHelper.collapseAllContentViews(this);
		LeftMenuHelper.hideAllCloseViews(this);
		super.onPostCreate(savedInstanceState);
	}

	public static Intent createIntent(Context context) {
		return new Intent(context, MainActivity.class);
	}

	/**
	 * The account and settings sections are ViewStubs inflated on their first tap. Their content
	 * view id exists only after inflation, so a null lookup means this is the first opening and
	 * the section's widgets get set up exactly once. Other titles go straight to the toggle.
	 */
	public void collapseAllPredecessors(View v) {
		int viewId = v.getId();
		if (viewId == R.id.left_menu_item_account_title) {
			View expandMenuAccount = findViewById(R.id.left_menu_item_account_content);
			if (expandMenuAccount == null) {
				((ViewStub) findViewById(R.id.left_menu_item_account_content_stub)).inflate();
				setupAccountMenu();
				updateBillingUi();
			}
		} else if (viewId == R.id.left_menu_item_settings_title) {
			View expandMenuSettings = findViewById(R.id.left_menu_item_settings_content);
			if (expandMenuSettings == null) {
				((ViewStub) findViewById(R.id.left_menu_item_settings_content_stub)).inflate();
				setupSettingsMenu();
				updateLedMenu();
				resetEditables();
			}
		}

		// The toggle runs after any inflation, so the section being expanded already has its
		// content.
		LeftMenuHelper.toggleLeftMenu(this, v.getId());
	}

	@Override
	public void onLogoutSuccess() {
		Log.d(TAG, "onLogoutSuccess");
	}

	@Override
	public void onLogoutFailure() {
		Log.d(TAG, "onLogoutFailure");
		Notificator.bigToast(this, getString(R.string.genericTryAgainError));
		dismissWaitDialog();
	}

	@Override
	public void onLogoutAbort() {
		Log.d(TAG, "onLogoutAbort");
		dismissWaitDialog();
	}

	@Override
	public void onDeleteAccountSuccess() {
		Log.d(TAG, "onDeleteAccountSuccess");
		dismissWaitDialog();
	}

	@Override
	public void onDeleteAccountFailure(boolean wrongPassword) {
		Log.d(TAG, "onDeleteAccountFailure");
		dismissWaitDialog();
	}

	@Override
	public void onDeleteAccountAbort() {
		Log.d(TAG, "onDeleteAccountAbort");
		dismissWaitDialog();
	}

	/**
	 * After the deleted-account toast, Utils.fullRestart restarts the app instead of dismissing
	 * the wait dialog opened in onObliterating.
	 */
	@Override
	public void onObliterateComplete() {
		Log.d(TAG, "onObliterateComplete");
		Notificator.bigToast(this, getString(R.string.MainActivity_accountDeleted));
		Utils.fullRestart(this, 0, 700);
	}

	@Override
	public void onObliterating() {
		Log.d(TAG, "onObliterating");
		// Uses an empty title, and only the restart in onObliterateComplete ends this dialog.
		showWaitDialog("", "Bitte warten, App wird zurückgesetzt");
	}

	@Override
	public void onAuthenticationError() {
		// Shown at most once per activity instance, as a dialog fragment added through showDialog.
		synchronized (authenticationFailureNotified) {
			if (!authenticationFailureNotified) {
				showDialog("AuthenticationErrorDialog", new AuthenticationErrorDialog());
				authenticationFailureNotified = true;
			}
		}
	}

	/**
	 * Updates the status icon and label in the left menu. init calls this once with
	 * Backend.isLoggedIn(), so the display starts in sync before any change callback arrives.
	 */
	@Override
	public void onStatusChanged(boolean isOnline) {
		ImageView icon = (ImageView) menu.findViewById(R.id.statusIcon);
		icon.setImageResource(isOnline ? R.drawable.online : R.drawable.offline);

		TextView view = (TextView) menu.findViewById(R.id.status);
		view.setText(getString(isOnline ? R.string.online : R.string.offline));
	}

	@Override
	public void onGatewaySmsUpdated() {
		Log.d(TAG, "onGatewaySmsUpdated");
		updateBillingUi();
	}

	/**
	 * News is only shown once credentials exist, and setupNews itself skips versions this instance
	 * has already displayed.
	 */
	@Override
	public void onVersionNews() {
		if (Backend.hasCredentials()) {
			setupNews();
		}
	}

	/**
	 * Stores the new intent so later getIntent calls return it instead of the launching intent.
	 * Nothing else here reacts to it.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		setIntent(intent);
	}

	/**
	 * Repeats init when the activity returns from being stopped. With ready already set, init does
	 * nothing unless the credentials are gone, in which case it redirects to registration.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		init();
	}

	/**
	 * Request codes pair with launches in this class: 5 is the ringtone picker, 6 the
	 * default-SMS-app change started in toggleSMSIntegration, and 7 the wireless settings opened
	 * to pick another SMS app. 10001 is handled as a purchase result.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data + ")");

		if (requestCode == 5) {
			if (RESULT_OK == resultCode) {
				// A null picked URI means no sound was chosen. It is replaced by a fixed
				// placeholder URI so the stored notification sound is never null.
				Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
				Settings settings = getSettings();
				if (uri == null) {
					uri = Uri.parse("sayhey:null");
				}
				settings.setNotificationSound(uri);
				// Both settings labels are refreshed, and each one skips its update while the
				// settings section is not inflated.
				updateLedMenu();
				updateRingtoneMenu();
			}
		} else if (requestCode == 6) {
			// If the change was accepted, calling toggleSMSIntegration again now takes its direct
			// path and records integration as on. Otherwise the backend flag is turned off so it
			// matches the system.
			if (SMSBackend.isDefaultSmsApp(this)) {
				toggleSMSIntegration(true);
			} else {
				// disable SMS integration
				Backend.setSMSIntegrationEnabled(false);
			}

			// resetEditables re-reads the stored integration state, so the switch shows the final
			// outcome either way.
			resetEditables();
		} else if (requestCode == 7) {
			// Turning integration off completes only if another app became the default. If this
			// app is still default, integration stays on, and resetEditables puts the switch back
			// to checked.
			if (!SMSBackend.isDefaultSmsApp(this)) {
				toggleSMSIntegration(false);
			}

			resetEditables();
		} else if (requestCode == 10001) {
			// Any result other than RESULT_OK counts as a cancelled payment. OK only refreshes the
			// balance display.
			if (RESULT_OK != resultCode) {
				Notificator.bigToast(this, getString(R.string.MainActivity_paymentCancelled));
			} else {
				updateBillingUi();
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		// An expanded left-menu section is collapsed and the menu closed, so the activity comes
		// back showing plain content. The cache flush is done by reflection for the same reason as
		// the install in onCreate, and getInstalled returns null when no cache was installed.
		if (LeftMenuHelper.expanded_view_id != -1) {
			LeftMenuHelper.toggleLeftMenu(this, LeftMenuHelper.expanded_view_id);
		}
		menu.showContent();

		// flush the HTTP cache, if installed
		try {
			Class<?> cacheClass = Class.forName("android.net.http.HttpResponseCache");
			Object cache = cacheClass.getMethod("getInstalled").invoke(null);
			if (cache != null) {
				cacheClass.getMethod("flush").invoke(cache);
			}
		} catch (Exception httpResponseCacheNotAvailable) {
		}
	}

	public void sendMassRecommendations(View v) {
		startActivity(new Intent(getActivity(), MassRecommendationActivity.class));
	}

	public void openFeedback(View v) {
		Navigator.redirectToFeedbackActivity(this);
	}

	/**
	 * Uses the same length rule as the custom message. When the backend accepts the text, the
	 * input is cleared and the support conversation opens. A false return means no support contact
	 * is configured, and the text is kept.
	 */
	public void sendSupportBySayHey(View view) {
		EditText input = (EditText) menu.findViewById(R.id.settings_support_input);
		String string_to_send = input.getText().toString();
		MessageLength msgLength = Backend.getMessageLength(Message.MessageDelivery.SAY_HEY, string_to_send);
		if (msgLength.valid) {
			if (Backend.sendSupportMessage(string_to_send)) {
				input.setText("");

				Navigator.redirectToConversation(this, getSettings().getSupportContactRef());
			} else {
				Notificator.bigToast(this, getString(R.string.noSupportAccountConfigured));
			}
		} else {
			String toastString = getString(R.string.MainActivity_errorMessageLength);
			Notificator.bigToast(this, String.format(toastString, msgLength.maxMessageLength));
		}
	}

	/**
	 * Hands the input to an email to the fixed support address and clears it. No length check is
	 * done here.
	 */
	public void sendSupportByEmail(View view) {
		EditText input = (EditText) menu.findViewById(R.id.settings_support_input);
		String string_to_send = input.getText().toString();
		Utils.sendEmail(this, SUPPORT_EMAIL, SUPPORT_SUBJECT, string_to_send);
		input.setText("");
	}

	public void showContent(View v) {
		menu.showContent();
	}

	public void showMenu(View view) {
		menu.showMenu();
	}

	public void showSecondaryMenu(View view) {
		menu.showSecondaryMenu();
	}

	public void chooseNotificationLedColor(View view) {
		showDialog("ledColorDialog", new LedColorDialog());
	}

	/**
	 * Opens the system picker for notification sounds, preselected with the stored sound. The
	 * choice comes back under request code 5.
	 */
	public void chooseNotificationSound(View view) {
		Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Ton");
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, getSettings().getNotificationSound());
		startActivityForResult(intent, 5);
	}

	public void logout(View view) {
		showDialog("LogoutDialog", new LogoutDialog());
	}

	public void deleteAccount(View view) {
		showDialog("DeleteAccountDialog", new DeleteAccountDialog());

	}

	/**
	 * Offers a plain-text share through a chooser, so the user picks the target app each time.
	 */
	public void share(View view) {
		Intent i = new Intent(Intent.ACTION_SEND);
		i.setType("text/plain");
		i.putExtra(Intent.EXTRA_SUBJECT, "sayHEY-Empfehlung");
		i.putExtra(Intent.EXTRA_TEXT, "Sicheres Messaging endlich smart: Mit #sayHEY an alle Kontakte, auf allen Geräten - wie das geht? Probier's aus unter www.messenger.example");
		startActivity(Intent.createChooser(i, "sayHEY empfehlen via"));
	}

	/**
	 * The two buy buttons differ only in the pack constant passed to Navigator.buyIntent.
	 */
	public void onClickAdd10SMS(View v) {
		Navigator.buyIntent(this, SmsPack.SMS_PACK10);
	}

	public void onClickAdd100SMS(View v) {
		Navigator.buyIntent(this, SmsPack.SMS_PACK100);
	}

	public void onClickAddContactGroupToSSMS(View v) {
		// The row (the view's grandparent) holds already-normalized numbers, and each is added as
		// its own contact.
		ArrayList<String> phoneNumbers = (ArrayList<String>) ((View) v.getParent().getParent()).getTag(ContactsAdapter.PHONE_NUMBERS_TAG);
		for (String phoneNumber : phoneNumbers) {
			Backend.addContact(this, PhoneNumber.fromNormalized(phoneNumber));
		}
	}

	public void onClickRedirectToRegistration(View v) {
		Navigator.redirectToLoginActivity(this);
	}

	/**
	 * Turning integration on while continuous contact sync is still off needs confirmation,
	 * because toggleSMSIntegration forces that sync on. The red contact-sync notice is updated
	 * right away for the requested state, and hidden again by the cancel listener.
	 */
	public void onToggleSMSIntegration(View v) {
		assert isBackendReady();

		// the button is already toggled, so get the current state...
		final CompoundButton button = (CompoundButton) v;
		final boolean checked = button.isChecked();

		showCorrectTextForContactSyncDependentOnSMSIntegration(checked);

		if (checked && !Backend.isContinuousContactSyncEnabled()) {
			// alert, that SMS integration enables automatic contact sync
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			DialogInterface.OnClickListener alertListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {

					switch (id) {
					case DialogInterface.BUTTON_POSITIVE:
						// enable SMS integration and continuous contact sync
						toggleSMSIntegration(true);

						// close dialog
						dialog.dismiss();
						break;

					// Refusing the dialog cancels it, and the cancel listener below puts the
					// button back to unchecked, since nothing was changed in the backend.
					case DialogInterface.BUTTON_NEGATIVE:
						// close dialog
						dialog.cancel();
						break;

					default:
						break;
					}
				}
			};

			alert.setMessage("Einschalten der SMS-Integration führt automatisch dazu, dass alle Deine Kontakte mit sayHEY abgeglichen werden");
			alert.setPositiveButton("Ok", alertListener);
			alert.setNegativeButton("Cancel", alertListener);
			// Cancel, back or a tap outside cancel the dialog; the notice shown above goes away.
			alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					button.setChecked(false);
					showCorrectTextForContactSyncDependentOnSMSIntegration(false);
				}
			});
			alert.show();
		} else {
			// enable/disable SMS integration without contact sync if enabled
			toggleSMSIntegration(checked);
		}
	}

	public void sendSmsByPhone(View v) {
		showDialog("smsByPhone", new SmsByPhoneDialog());
	}

	/**
	 * Shows the red prefix that ties contact sync to SMS integration, but only while integration
	 * is on.
	 */
	public void showCorrectTextForContactSyncDependentOnSMSIntegration(final boolean isSMSIntegrationEnabled) {
		View view = menu.findViewById(R.id.contact_sync_red_prefix_text_for_sms_integration);
		view.setVisibility(isSMSIntegrationEnabled ? View.VISIBLE : View.GONE);
	}

	/**
	 * Writes the switch's checked state straight to the backend. The switch is disabled while SMS
	 * integration is on, so it can't be turned off then.
	 */
	public void toggleContactSync(View v) {
		final CompoundButton button = (CompoundButton) menu.findViewById(R.id.continuousContactSync);
		Backend.setContinuousContactSync(button.isChecked());
	}

	/**
	 * Brings the info section back to its default panel by hiding all three detail panels. Each
	 * show*Info method below hides only the default panel and reveals one detail panel.
	 */
	public void showDefaultInfo(View view) {
		menu.findViewById(R.id.info_default_view).setVisibility(View.VISIBLE);
		menu.findViewById(R.id.info_support_view).setVisibility(View.GONE);
		menu.findViewById(R.id.info_agb_view).setVisibility(View.GONE);
		menu.findViewById(R.id.info_about_view).setVisibility(View.GONE);
	}

	/**
	 * The watcher and the five-line key limit are attached only on the first opening. Later
	 * openings just re-evaluate the buttons against the current text, so text left from before
	 * keeps them enabled.
	 */
	public void showSupportInfo(View view) {
		final EditText input = (EditText) menu.findViewById(R.id.settings_support_input);

		menu.findViewById(R.id.info_default_view).setVisibility(View.GONE);
		menu.findViewById(R.id.info_support_view).setVisibility(View.VISIBLE);

		if (supportMessageWatcher == null) {
			supportMessageWatcher = new UIUtils.AfterTextChangedListener() {
				public void afterTextChanged(Editable inp) {
					setEnabledSupportBtn(!Utils.isEmpty(inp));
				}
			};
			input.addTextChangedListener(supportMessageWatcher);
			input.setOnKeyListener(new MaxLineListener(5));
		}
		setEnabledSupportBtn(!Utils.isEmpty(input.getText()));
	}

	/**
	 * Both support buttons share one state, enabled only while the input is non-empty.
	 */
	private void setEnabledSupportBtn(boolean val) {
		Button b = (Button) menu.findViewById(R.id.settings_support_by_ssms);
		b.setEnabled(val);
		b = (Button) menu.findViewById(R.id.settings_support_by_email);
		b.setEnabled(val);
	}

	public void showAGBInfo(View view) {
		menu.findViewById(R.id.info_default_view).setVisibility(View.GONE);
		menu.findViewById(R.id.info_agb_view).setVisibility(View.VISIBLE);
	}

	public void showAboutInfo(View view) {
		menu.findViewById(R.id.info_default_view).setVisibility(View.GONE);
		menu.findViewById(R.id.info_about_view).setVisibility(View.VISIBLE);
	}

	/**
	 * The settings stub leaves the view hierarchy once inflated, so a null lookup means the
	 * settings panels exist. Before that nothing changes, which lets callers such as
	 * resetEditables run at any time.
	 */
	public void showDefaultSettings(View view) {
		if (menu.findViewById(R.id.left_menu_item_settings_content_stub) == null) {
			menu.findViewById(R.id.settings_default_view).setVisibility(View.VISIBLE);
			menu.findViewById(R.id.settings_profile_view).setVisibility(View.GONE);
			menu.findViewById(R.id.settings_password_view).setVisibility(View.GONE);
			menu.findViewById(R.id.settings_custom_message_view).setVisibility(View.GONE);

			UIUtils.closeKeyboard(this);
		}
	}

	private void setValidEmail(boolean b) {
		this.validEmail = b;
	}

	private void setValidName(boolean b) {
		this.validName = b;
	}

	private boolean isProfileValid() {
		return validName && validEmail;
	}

	/**
	 * A zero-length AlphaAnimation with fillAfter keeps the button drawn at 0.5 or full opacity,
	 * while setClickable decides whether taps are handled. For example, the name "A" makes
	 * validName false, so the button dims to 0.5 and stops responding.
	 */
	private void enableOrDisableProfileButton() {
		Button btn = (Button) menu.findViewById(R.id.profileDataSaveButton);
		float alphaValue;

		if (isProfileValid()) {
			btn.setClickable(true);
			alphaValue = 1.0f;
		} else {
			btn.setClickable(false);
			alphaValue = 0.5f;
		}

		AlphaAnimation alpha = new AlphaAnimation(alphaValue, alphaValue);
		alpha.setDuration(0);
		alpha.setFillAfter(true);
		btn.startAnimation(alpha);
	}

	/**
	 * The watchers are created once but removed and re-added on every opening, so each field keeps
	 * a single registration however often the panel opens.
	 */
	public void showProfileSettings(View view) {
		menu.findViewById(R.id.settings_default_view).setVisibility(View.GONE);
		menu.findViewById(R.id.settings_profile_view).setVisibility(View.VISIBLE);

		final TextView name = (TextView) menu.findViewById(R.id.settings_name);
		final TextView email = (TextView) menu.findViewById(R.id.settings_email);

		if (profileDataNameWatcher == null) {
			setValidName(true);
			profileDataNameWatcher = new UIUtils.AfterTextChangedListener() {
				public void afterTextChanged(Editable s) {
					String nameText;

					if (s == null) {
						nameText = "";
					} else {
						nameText = s.toString();
					}

					// A name is rejected when it is exactly one character long or starts with
					// whitespace. Empty is accepted because updateProfile ignores an empty name.
					// For example, "A" and " Bo" fail, while "Bo" and "" pass.
					if (nameText.length() == 1 || nameText.matches("^\\s+.*")) {
						setValidName(false);
					} else {
						setValidName(true);
					}
					enableOrDisableProfileButton();
				}
			};
		}

		if (profileDataEmailWatcher == null) {
			setValidEmail(true);
			profileDataEmailWatcher = new UIUtils.AfterTextChangedListener() {
				public void afterTextChanged(Editable s) {
					// An empty email is valid, and anything else must match the platform email
					// pattern. A null Editable leaves the previous validity and button state
					// untouched.
					if (s != null) {
						String email = s.toString();
						setValidEmail(email.isEmpty() || Utils.matches(Patterns.EMAIL_ADDRESS, email));
						enableOrDisableProfileButton();
					}
				}
			};
		}

		name.removeTextChangedListener(profileDataNameWatcher);
		name.addTextChangedListener(profileDataNameWatcher);
		email.removeTextChangedListener(profileDataEmailWatcher);
		email.addTextChangedListener(profileDataEmailWatcher);
	}

	public void showPasswordSettings(View view) {
		menu.findViewById(R.id.settings_default_view).setVisibility(View.GONE);
		menu.findViewById(R.id.settings_password_view).setVisibility(View.VISIBLE);
	}

	/**
	 * The input is refilled from the stored default message on every opening, which discards
	 * unsaved edits. The watcher and the three-line key limit are attached only once.
	 */
	public void showCustomMessageSettings(View view) {
		final EditText input = (EditText) menu.findViewById(R.id.settings_custom_message);
		input.setText(getSettings().getDefaultMessage());

		menu.findViewById(R.id.settings_default_view).setVisibility(View.GONE);
		menu.findViewById(R.id.settings_custom_message_view).setVisibility(View.VISIBLE);


		if (customMessageWatcher == null) {
			customMessageWatcher = new UIUtils.AfterTextChangedListener() {
				public void afterTextChanged(Editable inp) {
					setEnabledCustomMsgBtn(inp != null && !inp.toString().equals(""));
				}
			};
			input.addTextChangedListener(customMessageWatcher);
			input.setOnKeyListener(new MaxLineListener(3));
		}
		// On the first opening the text was set before the watcher existed, so the button state is
		// computed here directly from the current text.
		setEnabledCustomMsgBtn(!input.getText().toString().equals(""));
	}

	private void setEnabledCustomMsgBtn(boolean val) {
		Button b = (Button) menu.findViewById(R.id.settings_custom_message_button);
		b.setEnabled(val);
	}

	/**
	 * The label lives in the lazily inflated settings section, so a null lookup just means there
	 * is nothing to update yet. collapseAllPredecessors calls this again right after inflation.
	 */
	public void updateLedMenu() {
		TextView toneButton = (TextView) findViewById(R.id.settings_notifications_led);
		if (toneButton != null) {
			toneButton.setText("LED: " + getSettings().getNotificationLedColor().txt);
		}
	}

	/**
	 * Empty fields never overwrite stored values. Afterwards both fields are reloaded from
	 * settings, so a field the user emptied shows the stored value again. For example, clearing
	 * the email and saving keeps the old address.
	 */
	public void updateProfile(View view) {
		EditText editTextSettingsName = (EditText) menu.findViewById(R.id.settings_name);
		EditText editTextSettingsEmail = (EditText) menu.findViewById(R.id.settings_email);

		String accountName = Utils.charSequenceToString(editTextSettingsName.getText());
		String accountEmail = Utils.charSequenceToString(editTextSettingsEmail.getText());

		if (!Utils.isEmpty(accountName)) {
			getSettings().setAccountName(accountName);
		}
		if (!Utils.isEmpty(accountEmail)) {
			getSettings().setAccountEmail(accountEmail);
		}

		editTextSettingsName.setText(getAccountName());
		editTextSettingsEmail.setText(getAccountEmail());

		Notificator.shortToast(this, getString(R.string.MainActivity_saved));
		showDefaultSettings(view);
	}

	/**
	 * Called from onBackendReady and onRestart. With credentials, the one-time setup is guarded by
	 * ready. Without them, a pending verification number leads to its verification screen with "+"
	 * prepended, and otherwise the user is sent to the legal agreement.
	 */
	private void init() {
		if (Backend.hasCredentials()) {
			if (!ready) {
				ready = true;

				ensureSmsConsistency();

				setupNews();

				// activate main fragment
				Fragment conversationOverviewFragment = getSupportFragmentManager().findFragmentById(R.id.main);
				if (conversationOverviewFragment == null) {
					// The overview is added only when R.id.main holds no fragment, so a fragment
					// the manager has already restored is not doubled. commitAllowingStateLoss
					// lets this run even after the state was saved, but the change is then missing
					// from that saved state.
					getSupportFragmentManager().beginTransaction()
							.replace(R.id.main, new ConversationOverviewFragment(), "ConversationOverviewFragment")
							.commitAllowingStateLoss();
				}

				setupMenu();

				onStatusChanged(Backend.isLoggedIn());
			}
		} else {
			if (Backend.phonenoVerificationPhoneno() != null) {
				Navigator.redirectToRegistrationPhoneNumberVerificationActivity(this,
						"+" + Backend.phonenoVerificationPhoneno());
			} else {
				Navigator.redirectToLegalAgreement(this);
			}
		}
	}

	/**
	 * Shows news when the backend has some whose version is above the last one this instance
	 * displayed. For example, with lastVersionNews 3 and news version 4, the dialog appears and 4
	 * is recorded, and a later call with version 4 shows nothing. Confirming passes that version
	 * to Backend.hideNews.
	 */
	private void setupNews() {
		final News news = Backend.getNews(this);
		if (news != null) {
			boolean show = (lastVersionNews == null || news.getVersion() > lastVersionNews);
			if (show) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(getString(R.string.news_dialog_title));
				builder.setMessage(news.getText());
				builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						Backend.hideNews(MainActivity.this, news.getVersion());
					}
				});
				builder.show();
				lastVersionNews = news.getVersion();
			}
		}
	}

	/**
	 * Fills the ringtone_menu format string with the display name of the stored sound. It is
	 * skipped while the settings section is not inflated.
	 */
	private void updateRingtoneMenu() {
		TextView toneButton = (TextView) findViewById(R.id.settings_notifications_sound);
		if (toneButton != null) {
			Uri ringtone = getSettings().getNotificationSound();

			toneButton.setText(String.format(getString(R.string.ringtone_menu), Utils.getRingtoneName(this, ringtone)));
		}
	}

	/**
	 * Each part first checks for one of its own views, so only sections that are already inflated
	 * get configured.
	 */
	private void setupMenu() {
		setupAccountMenu();
		setupSettingsMenu();
	}

	/**
	 * Styles the top-up text and the labels of the buy buttons. In the text, offsets 11 to 19
	 * cover the second-line word: "LADE DEIN" is 9 characters, the newline is index 9 and the
	 * space is index 10. The button labels need at least 6 and 7 characters, because the bold
	 * spans cover those prefixes and setSpan rejects ranges past the end.
	 */
	private void setupAccountMenu() {
		TextView addSmsText = (TextView) findViewById(R.id.settings_account_add_sms);
		if (addSmsText != null) {
			Spannable textToSpan = Spannable.Factory.getInstance().newSpannable(
					"LADE DEIN\n GUTHABEN AUF");
			textToSpan.setSpan(new ForegroundColorSpan(0xFFED6C1C), 11, 19, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			textToSpan.setSpan(
					new CustomFontSpan(this, CustomFontSpan.SupportedTypeface.BOLD),
					11, 19,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			addSmsText.setText(textToSpan, TextView.BufferType.SPANNABLE);

			TypefacedButton add10SMS = (TypefacedButton) findViewById(R.id.settings_account_add_10sms);
			TypefacedButton add100SMS = (TypefacedButton) findViewById(R.id.settings_account_add_100sms);

			Spannable textToSpan2 = Spannable.Factory.getInstance().newSpannable(add10SMS.getText());
			Spannable textToSpan3 = Spannable.Factory.getInstance().newSpannable(add100SMS.getText());
			textToSpan2.setSpan(
					new CustomFontSpan(this, CustomFontSpan.SupportedTypeface.BOLD),
					0, 6,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			textToSpan3.setSpan(
					new CustomFontSpan(this, CustomFontSpan.SupportedTypeface.BOLD),
					0, 7,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

			add10SMS.setText(textToSpan2);
			add100SMS.setText(textToSpan3);
		}
	}

	/**
	 * Spinner positions map to Contact.Sort.values(), and the initial selection uses the stored
	 * sort's ordinal, so getChoices must list its labels in enum order. The phone number is shown
	 * with a "+" prefix, or hidden when none is stored.
	 */
	private void setupSettingsMenu() {
		TextView continuousContactSyncText = (TextView) findViewById(R.id.continuousContactSyncText);
		if (continuousContactSyncText != null) {
			continuousContactSyncText.setText(getString(R.string.contact_sync_msg));

			Spinner sortSetting = (Spinner) findViewById(R.id.sortSetting);
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_spinner_item,
					Contact.Sort.getChoices(this));
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			sortSetting.setAdapter(adapter);
			sortSetting.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView parent, View view, int position, long id) {
					Backend.setContactSort(Contact.Sort.values()[position]);
				}

				@Override
				public void onNothingSelected(AdapterView parent) {

				}
			});
			sortSetting.setSelection(Backend.getContactSort().ordinal());

			TextView phonenoView = (TextView) findViewById(R.id.settings_phoneno);
			String phoneno = getSettings().getAccountPhoneno();
			if (Utils.isEmpty(phoneno)) {
				phonenoView.setVisibility(View.GONE);
			} else {
				phonenoView.setText("+" + phoneno);
			}
		}
	}

	/**
	 * Returns the info and settings sections to their default panels. Once the settings section
	 * exists, it also reloads the profile fields, clears the password fields and syncs both
	 * switches with the stored integration and sync state.
	 */
	private void resetEditables() {
		showDefaultInfo(null);
		showDefaultSettings(null);

		// if the left_menu_item_settings_content_stub element does not exist, we know that the UI element stub for the settings menu was already inflated
		if (menu.findViewById(R.id.left_menu_item_settings_content_stub) == null) {
			String account_name = getAccountName();
			EditText editTextName = (EditText) menu.findViewById(R.id.settings_name);
			editTextName.setText(Utils.isEmpty(account_name) ? "" : account_name);

			String account_email = getAccountEmail();
			EditText editTextMail = (EditText) menu.findViewById(R.id.settings_email);
			editTextMail.setText(Utils.isEmpty(account_email) ? "" : account_email);

			((EditText) menu.findViewById(R.id.settings_old_password)).setText("");
			((EditText) menu.findViewById(R.id.settings_new_password)).setText("");
			((EditText) menu.findViewById(R.id.settings_repeat_new_password)).setText("");

			CompoundButton continuousContactSync = (CompoundButton) menu.findViewById(R.id.continuousContactSync);
			boolean isSMSIntegrationEnabled = Backend.isSMSIntegrationEnabled();
			boolean isContinuousContactSyncEnabled = getSettings().isContinuousContactSyncEnabled();
			continuousContactSync.setChecked(isContinuousContactSyncEnabled);

			// Contact sync can't be changed while SMS integration is on, because integration keeps
			// it enabled.
			continuousContactSync.setEnabled(!isSMSIntegrationEnabled);
			showCorrectTextForContactSyncDependentOnSMSIntegration(isSMSIntegrationEnabled);
			((CompoundButton) findViewById(R.id.toggleSMS)).setChecked(isSMSIntegrationEnabled);

			updateRingtoneMenu();
		}
	}

	/**
	 * The left menu and the contacts list slide in from either side, and a touch anywhere on the
	 * content can open them. When the menu closes, an expanded section is collapsed and the forms
	 * are reset so half-edited values don't persist. After it has fully closed, the keyboard is
	 * hidden.
	 */
	private SlidingMenu setupSlidingMenu() {
		SlidingMenu menu = new SlidingMenu(this);
		menu.setMode(SlidingMenu.LEFT_RIGHT);
		menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		menu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		menu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);

		menu.setMenu(R.layout.left_menu);
		menu.setSecondaryMenu(R.layout.contacts_fragment);
		menu.setBehindScrollScale(0.0f);
		menu.setOnCloseListener(new SlidingMenu.OnCloseListener() {
			@Override
			public void onClose() {
				if (LeftMenuHelper.expanded_view_id != -1) {
					resetEditables();
					LeftMenuHelper.toggleLeftMenu(getActivity(), LeftMenuHelper.expanded_view_id);
				}
			}
		});
		menu.setOnClosedListener(new SlidingMenu.OnClosedListener() {
			@Override
			public void onClosed() {
				UIUtils.closeKeyboard(getActivity(), 0);
			}
		});
		return menu;
	}

	/**
	 * Does nothing until the account section is inflated. For example, a balance of 42 shows "42
	 * SMS" and sets the progress bar to 42, which ProgressBar clamps to its maximum. Without a
	 * charge date the line becomes INVISIBLE rather than GONE, so it keeps its space in the
	 * layout.
	 */
	private void updateBillingUi() {
		TextView currentAmount = (TextView) findViewById(R.id.settings_account_current_amount);
		if (currentAmount != null) {
			int balance = getSettings().getBalance();
			currentAmount.setText(String.valueOf(balance) + " SMS");

			ProgressBar progressBar = (ProgressBar) findViewById(R.id.settings_account_progressbar);
			progressBar.setProgress(balance);

			TextView lastChanged = (TextView) findViewById(R.id.settings_account_last_changed);
			Date lastChargeDate = Backend.getLastChargeDate();
			if (lastChargeDate != null) {
				String date = dateFormatter.format(lastChargeDate);
				String lastChangedMsg = getResources().getString(R.string.settings_account_last_changed);
				lastChanged.setText(lastChangedMsg + " " + date);
				lastChanged.setVisibility(View.VISIBLE);
			} else {
				lastChanged.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * Adds the dialog fragment under a tag, with no container. commitAllowingStateLoss avoids an
	 * exception when this runs after the activity state was saved.
	 */
	private void showDialog(String name, Fragment dialog) {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.add(dialog, name);
		ft.commitAllowingStateLoss();
	}

	/**
	 * There are three paths. When atLeast(19) holds, turning on while not the default SMS app
	 * starts the system change with request 6, and turning off while default sends the user to
	 * wireless settings with request 7. Once the default has changed, onActivityResult calls this
	 * method again, which then takes the direct path: the backend flag is set, and the contact
	 * sync switch is locked and checked while integration is on. The contacts fragment is told the
	 * requested state on every path and must exist for the cast at the end.
	 */
	private void toggleSMSIntegration(boolean on) {
		boolean isDefault = SMSBackend.isDefaultSmsApp(this);
		boolean atLeast19 = VersionUtils.atLeast(19);

		if (on && !isDefault && atLeast19) {
			// switch default SMS app for "sayHEY SMS integration"
			Intent t = SMSBackend.getDefaultSmsAppIntent(this);
			Navigator.redirectToExternalActivityWithResult(this, t, 6);
		} else if (!on && isDefault && atLeast19) {
			// request other SMS app as default
			Notificator.bigToast(this, "Bitte wähle eine andere Standard-SMS-App");
			startActivityForResult(new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS), 7);
		} else {
			Backend.setSMSIntegrationEnabled(on);

			CompoundButton contactSyncButton = (CompoundButton) menu.findViewById(R.id.continuousContactSync);

			if (contactSyncButton != null) {
				contactSyncButton.setEnabled(!on);

				if (on) {
					// if SMS integration is active, continuous contact sync is
					// also active
					contactSyncButton.setChecked(true);
				}
			}
		}

		((ContactsFragment) getSupportFragmentManager().findFragmentById(R.id.contacts_fragment))
				.onSmsIntegrationChange(on);
	}

	private String getAccountName() {
		return getSettings().getAccountName();
	}

	private String getAccountEmail() {
		return getSettings().getAccountEmail();
	}

	/**
	 * Gives the anonymous listeners a short way to reach this activity instance.
	 */
	private MainActivity getActivity() {
		return this;
	}

	/**
	 * if SSMS_INTEGRATION is enabled, but sayHEY isn't the default SMS app for
	 * the entire system, the user is asked to make it so.
	 */
	private void ensureSmsConsistency() {
		boolean atLeast19 = VersionUtils.atLeast(19);
		// isBackendReady can be false during an early onResume, and then nothing happens here.
		// init repeats the check once the backend is ready.
		if (atLeast19 && isBackendReady()) {
			boolean ssmsIntegrationEnabled = Backend.isSMSIntegrationEnabled();
			if (ssmsIntegrationEnabled) {
				if (atLeast19 && !SMSBackend.isDefaultSmsApp(this)) {
					toggleSMSIntegration(true);
				}
			}
		}
	}

	/**
	 * Back first collapses an expanded left section, then closes whichever menu is open, and
	 * finishes the activity only when both menus are closed. Returning true marks the key as
	 * handled in every case.
	 */
	@Override
	public boolean onBackKeyPressed() {
		if (menu.isMenuShowing()) {
			if (LeftMenuHelper.expanded_view_id == -1) {
				menu.showContent();
			} else {
				LeftMenuHelper.toggleLeftMenu(this, LeftMenuHelper.expanded_view_id);
			}
		} else if (menu.isSecondaryMenuShowing()) {
			menu.showContent();
		} else {
			finish();
		}
		return true;
	}

	/**
	 * Stops typing once an EditText reaches maxLine lines, while the delete and clear keys still
	 * pass. Returning true consumes the key. For example, with max 5 and 5 lines present,
	 * ACTION_DOWN for a letter returns true and is dropped, DEL returns false and deletes, and
	 * key-up events always pass.
	 */
	public static class MaxLineListener implements View.OnKeyListener {
		private int maxLine;
		public MaxLineListener(int max) {
			this.maxLine = max;
		}
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			return (keyCode != KeyEvent.KEYCODE_DEL
					&& keyCode != KeyEvent.KEYCODE_CLEAR
					&& event.getAction() == KeyEvent.ACTION_DOWN
					&& ((EditText) v).getLineCount() >= maxLine);
		}
	}
}
