/*
 * Installs a LayoutInflater factory that wraps the inflater's existing factory and turns
 * SwitchButton tags into platform Switch views when VersionUtils.atLeast(14) holds. setup must run
 * before inflating the layouts it should affect.
 */
package com.valtenia.ssms.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Switch;

import com.valtenia.ssms.ui.components.SwitchButton;

import java.lang.reflect.Field;

public class LayoutInflaterFactory implements LayoutInflater.Factory {

    private static final String TAG = LayoutInflaterFactory.class.getName();

    private LayoutInflater.Factory oldFactory;

    public static void setup(LayoutInflater inflater)
    {
        try {
            // allow replacing the factory although one was already set
            Field field = LayoutInflater.class.getDeclaredField("mFactorySet");
            field.setAccessible(true);
            field.setBoolean(inflater, false);

            inflater.setFactory(new LayoutInflaterFactory(inflater.getFactory()));

        } catch (NoSuchFieldException e) {

        } catch (IllegalArgumentException e) {

        } catch (IllegalAccessException e) {

        }
    }

    public LayoutInflaterFactory(LayoutInflater.Factory oldFactory)
    {
        this.oldFactory = oldFactory;
    }

    @Override
    public View onCreateView(String name, Context context, AttributeSet attrs)
    {
        View v = null;
        if (oldFactory != null) {
            v = oldFactory.onCreateView(name, context, attrs);
        }

        // This runs after the delegate and overrides its result only for this one tag. For other
        // tags the delegate's view is returned, or null, in which case the inflater creates the
        // view itself.
        if (SwitchButton.class.getName().equals(name) && VersionUtils.atLeast(14)) {
            v = SetSwitchButton.newSwitchButton(name, context, attrs);
        }

        return v;
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public static class SetSwitchButton {
        public static View newSwitchButton(String name, Context context, AttributeSet attrs)
        {
            return new Switch(context, attrs);
        }
    }
}
