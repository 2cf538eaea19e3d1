/*
 * Hosts the share-contacts layout and asks for both caches. ConnectionMixin therefore marks it
 * ready only after both the contacts and conversation caches have loaded, and then calls
 * onCacheReady, which here only logs.
 */
package com.valtenia.ssms.ui;

import android.os.Bundle;

import com.valtenia.ssms.R;
import com.valtenia.ssms.ui.base.ConnectionMixin;
import com.valtenia.ssms.ui.base.SSMSFragmentActivity;
import com.valtenia.ssms.utils.Log;

public class ShareContactsActivity extends SSMSFragmentActivity {
    private static final String TAG = ShareContactsActivity.class.getName();


    @Override
    public ConnectionMixin.CacheDependency requireCache() {
        // Needs both the contacts and the conversations cache
        return ConnectionMixin.CacheDependency.ALL;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.share_contacts_activity);
    }


    @Override
    public void onCacheReady() {
        Log.d(TAG, "onCacheReady");
    }
}
