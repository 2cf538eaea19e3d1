/*
 * Lets shared code show a cancelable wait dialog from either base; the id is passed to
 * onDialogCanceled.
 */
package com.valtenia.ssms.ui.base;

import android.view.View;

/**
* Interface shared by SSMSActivity and SSMSFragment
*/
public interface SSMSContext {
    void showButtonCancelableWaitDialog(View mLoadingView, Integer id, String title, String msg);

    void showButtonCancelableWaitDialog(View mLoadingView, String title, String msg);
}
