/*
 * Replaces the toggle's text with a background chosen afresh whenever its drawable state changes.
 */
package com.valtenia.ssms.ui.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ToggleButton;

import com.valtenia.ssms.R;

/**
 * ToggleButton without text that shows a background depending on its enabled and checked state.
 */
public class SwitchButton extends ToggleButton {
    private static final String TAG = SwitchButton.class.getName();

    public SwitchButton(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);

        initialize();
    }

    public SwitchButton(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        initialize();
    }

    public SwitchButton(Context context) {
        super(context);

        initialize();
    }

    /**
     * Empty on and off texts keep ToggleButton from showing any label, checked or unchecked.
     */
    protected void initialize() {
        this.setTextOn("");
        this.setTextOff("");
    }

    @Override
    protected void drawableStateChanged() {
        int resourceId;

        if (isEnabled()) {
            resourceId = this.isChecked() ? R.drawable.ic_toggle_bg_on : R.drawable.ic_toggle_bg_off;
        } else {
            resourceId = R.drawable.ic_toggle_bg_disabled;
        }

        this.setBackgroundResource(resourceId);
    }
}
