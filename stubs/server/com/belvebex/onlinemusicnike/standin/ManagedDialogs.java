/*
 * Stand-in for the device's managed dialogs, under Robolectric: its ShadowActivity keeps its own
 * simpler ones (prepared only when created, not closed by removeDialog, not saved with the instance
 * state); this hands showDialog, dismissDialog and removeDialog back to the framework's Activity.
 * src/test/resources/robolectric.properties applies it to every run.
 */
package com.belvebex.onlinemusicnike.standin;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(Activity.class)
public class ManagedDialogs extends ShadowActivity {
    @RealObject
    private Activity activity;

    @Implementation
    @Override
    protected boolean showDialog(int id, Bundle args) {
        return reflector(FrameworkDialogs.class, activity).showDialog(id, args);
    }

    @Implementation
    @Override
    protected void dismissDialog(int id) {
        reflector(FrameworkDialogs.class, activity).dismissDialog(id);
    }

    @Implementation
    @Override
    protected void removeDialog(int id) {
        reflector(FrameworkDialogs.class, activity).removeDialog(id);
    }

    @ForType(Activity.class)
    interface FrameworkDialogs {
        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void dismissDialog(int id);

        @Direct
        void removeDialog(int id);
    }
}
