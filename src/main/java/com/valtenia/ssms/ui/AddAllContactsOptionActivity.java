/*
 * Lets the user choose whether contacts stay continuously synced and, while syncing is on, whether
 * SMS integration is enabled; both switches start on. next stores these choices in Backend, then
 * continues to the registration slides when the intent has "justRegistered" set to true, or to the
 * main screen otherwise. The SMS section is visible only while the sync switch is on, and the off
 * section only while it is off.
 */
package com.valtenia.ssms.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;

import com.valtenia.ssms.R;
import com.valtenia.ssms.backend.Backend;
import com.valtenia.ssms.ui.base.ConnectionMixin;
import com.valtenia.ssms.ui.base.SSMSActivity;
import com.valtenia.ssms.utils.LayoutInflaterFactory;

public class AddAllContactsOptionActivity extends SSMSActivity {

    private static final String TAG = AddAllContactsOptionActivity.class.getName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LayoutInflaterFactory.setup(getLayoutInflater());
        setContentView(R.layout.add_all_contacts_option);
        setupSyncSwitch();
        updateSMSSectionVisibility();
    }

    @Override
    public ConnectionMixin.CacheDependency requireCache() {
        // The screen does not wait for any cache before it works.
        return ConnectionMixin.CacheDependency.NO_CACHE;
    }

    public void next(View view) {
        boolean sync = getSyncSwitch().isChecked();
        Backend.setContinuousContactSync(sync);
        // SMS integration is only ever switched on here, and only when sync is also on; a checked
        // SMS switch in its hidden section is ignored when sync is off.
        if (sync && getSMSSwitch().isChecked()) {
            Backend.setSMSIntegrationEnabled(true);
        }
        if (getIntent().getBooleanExtra("justRegistered", false)) {
            Navigator.redirectToRegistrationSlides(this);
        } else {
            Navigator.redirectToMain(this);
        }
    }

    private void setupSyncSwitch() {
        CompoundButton syncSwitch = getSyncSwitch();
        syncSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setSyncSwitchState(buttonView, isChecked);
            }
        });
        // setChecked fires the listener only when the state changes, so the sections are set
        // explicitly in case the switch was already checked.
        syncSwitch.setChecked(true);
        setSyncSwitchState(syncSwitch, true);
        getSMSSwitch().setChecked(true);
    }

    private void setSyncSwitchState(CompoundButton buttonView, boolean isChecked) {
        View offSection = findViewById(R.id.offsection);
        // The off section is shown only while sync is off, and the SMS section is refreshed to
        // follow the same switch.
        offSection.setVisibility(isChecked ? View.GONE : View.VISIBLE);
        updateSMSSectionVisibility();
    }

    private void updateSMSSectionVisibility() {
        findViewById(R.id.syncSMSSection).setVisibility(
                getSyncSwitch().isChecked() ? View.VISIBLE : View.GONE);
    }

    private CompoundButton getSyncSwitch() {
        return (CompoundButton) findViewById(R.id.addAllContactsOption);
    }

    private CompoundButton getSMSSwitch() {
        return (CompoundButton) findViewById(R.id.syncSMSOption);
    }

}
