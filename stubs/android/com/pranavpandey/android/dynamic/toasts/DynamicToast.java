/*
 * Stand-in for the DynamicToast library, which no registry serves here: plain short toasts.
 */
package com.pranavpandey.android.dynamic.toasts;

import android.content.Context;
import android.widget.Toast;

public final class DynamicToast {
    private DynamicToast() {
    }

    public static Toast makeError(Context context, CharSequence text) {
        return Toast.makeText(context, text, Toast.LENGTH_SHORT);
    }

    public static Toast makeSuccess(Context context, CharSequence text) {
        return Toast.makeText(context, text, Toast.LENGTH_SHORT);
    }

    public static Toast makeWarning(Context context, CharSequence text) {
        return Toast.makeText(context, text, Toast.LENGTH_SHORT);
    }
}
