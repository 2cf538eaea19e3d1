/*
 * Base for registration screens, which need no caches, so the first backend-ready event marks them
 * ready and calls onBackendReady. It keeps the next button's enabled state and drawable in step,
 * and routes the Enter key to the subclass's next only while that button is enabled. It also
 * handles the protocol-incompatible error and the redirect when credentials already exist.
 */
package com.valtenia.ssms.ui.base;

import android.view.KeyEvent;
import android.view.View;

import com.valtenia.ssms.R;
import com.valtenia.ssms.backend.Backend;
import com.valtenia.ssms.ui.Navigator;
import com.valtenia.ssms.ui.dialog.ProtocolIncompatibleDialog;

public abstract class BaseRegistrationActivity extends SSMSActivity {
    public static final String TAG = BaseRegistrationActivity.class.getName();

    @Override
    public ConnectionMixin.CacheDependency requireCache() {
        // No caches needed at this point
        return ConnectionMixin.CacheDependency.NO_CACHE;
    }

    public void onProtocolIncompatibleError(String appVersion, String releasesUrl) {
        new ProtocolIncompatibleDialog().show(this, appVersion, releasesUrl);
        // The incompatibility dialog is shown first, then any wait dialog is removed.
        dismissWaitDialog();
    }

    public void dismissDialogAndRedirectIfHasCredentials(boolean fromRegistration) {
        // fromRegistration is passed on to the add-all-contacts screen unchanged.
        if (Backend.hasCredentials()) {
            Navigator.redirectToAddAllContactsOption(this, fromRegistration);
            finish();
        } else {
            dismissWaitDialog();
        }
    }

    protected void setNextOnEnterListener(View view) {
        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean isEnter = keyCode == KeyEvent.KEYCODE_ENTER;
                if (isEnter && event.getAction() == KeyEvent.ACTION_DOWN) {
                    View nextButton = findViewById(R.id.next);
                    // The button may be disabled if the phone number is not yet valid.
                    if (nextButton.isEnabled()) {
                        next(nextButton);
                    }
                }
                // Every Enter event is consumed, including key-up and presses made while next is
                // disabled, so Enter never reaches the view's default handling.
                return isEnter;
            }
        });
    }

    protected void toogleNextEnabled(boolean enable) {
        View nextButton = findViewById(R.id.next);
        nextButton.setEnabled(enable);

        // The drawable changes with the enabled state, so the button's look always matches whether
        // it works.
        nextButton.setBackgroundResource(enable ? R.drawable.btn_weiter_regist_stretch : R.drawable.btn_weiter_regist_stretch_inactive);
    }

    /**
     * Called by the Enter key listener with the next button as its argument.
     */
    abstract public void next(View view);
}
