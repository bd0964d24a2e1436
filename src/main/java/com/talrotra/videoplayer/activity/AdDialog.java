package com.talrotra.videoplayer.activity;

import android.app.Activity;
import android.app.Dialog;

import com.rensara.smartsystem.AdListener;
import com.rensara.smartsystem.SmartSystem;

/**
 * The app's interstitial: the SDK's screen ad in a dialog. The callback gets NO_RESOURCE at once
 * when there is no screen ad, otherwise CLOSED once the dialog is closed, tapped or cancelled.
 */
public class AdDialog {
    public static final int CLOSED = 0;
    public static final int NO_RESOURCE = 10001;

    public interface Callback {
        void onResult(int result);
    }

    public static void show(Activity activity, Callback callback) {
        show(activity, false, callback);
    }

    public static void show(Activity activity, boolean start, final Callback callback) {
        AdListener listener = new AdListener() {
            @Override
            public void onAdClosed(Dialog dialog) {
                callback.onResult(dialog == null ? NO_RESOURCE : CLOSED);
            }
        };
        SmartSystem.getInstance().showPopup(activity, start, listener, listener, listener);
    }
}
