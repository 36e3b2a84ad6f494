package com.evberel.ui;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Robolectric's ShadowActivity creates managed dialogs with onCreateDialog(int) only, while
 * Android calls onCreateDialog(int, Bundle), which the app's screens implement: this runs
 * Android's own managed-dialog code instead (named in robolectric.properties, so for all tests).
 */
@Implements(Activity.class)
public class ManagedDialogsActivity extends ShadowActivity {
    @ForType(Activity.class)
    interface ActivityDirect {
        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void removeDialog(int id);

        @Direct
        void dismissDialog(int id);
    }

    @Implementation
    @Override
    protected boolean showDialog(int id, Bundle args) {
        return reflector(ActivityDirect.class, realActivity).showDialog(id, args);
    }

    @Implementation
    @Override
    protected void removeDialog(int id) {
        reflector(ActivityDirect.class, realActivity).removeDialog(id);
    }

    @Implementation
    @Override
    protected void dismissDialog(int id) {
        reflector(ActivityDirect.class, realActivity).dismissDialog(id);
    }
}
