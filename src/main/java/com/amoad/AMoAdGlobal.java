package com.amoad;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.webkit.WebView;

final class AMoAdGlobal {
    private static final String TAG = AMoAdGlobal.class.getSimpleName();
    private static AMoAdGlobal sInstance;

    /**
     * Creates the single instance on the first call and returns the same one afterwards. The first
     * call blocks while the user agent is read.
     */
    public static AMoAdGlobal getInstance(Context context) {
        if(sInstance == null) {
            sInstance = new AMoAdGlobal(context);
        }
        return sInstance;
    }

    private String mAppName;
    public String getAppName() {
        return mAppName;
    }

    private String mUserAgent;
    public String getUserAgent() {
        return mUserAgent;
    }

    private AMoAdGlobal(Context context) {
        PackageManager pm = context.getPackageManager();
        // The app name is the label from the manifest's application info.
        mAppName = pm.getApplicationLabel(context.getApplicationInfo()).toString();

        initUserAgent(context);
    }

    // Reads the WebView user agent on the UI thread and blocks until it has been set
    private synchronized void initUserAgent(final Context context) {
        AMoAdUtils.executeOnUiThread(new Handler(context.getMainLooper()), new Runnable() {
            @Override
            public void run() {
                // A throwaway WebView is built only to read the default user agent. WebView has to
                // be constructed on the UI thread.
                String userAgent = new WebView(context).getSettings().getUserAgentString();
                setUserAgent(userAgent);
            }
        });
        // wait() releases this monitor so setUserAgent can run. On the UI thread the task has
        // already run and there is nothing to wait for. An interrupt does not end the wait, and is
        // set again for the caller once the user agent is there.
        boolean interrupted = false;
        while (mUserAgent == null) {
            try {
                wait();
            } catch(InterruptedException e) {
                interrupted = true;
                Logger.w(TAG, e);
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    private synchronized void setUserAgent(String userAgent) {
        mUserAgent = userAgent;
        // Wakes the constructor thread that is blocked in initUserAgent.
        notifyAll();
    }
}
