/*
 * Reports, for each advertiser and app pair it is given, whether that app is installed on this
 * device. One background task sends one request per pair, in order, each carrying the uid and id
 * type of the given AMoAdIdfa. There is one instance per process, built on the application
 * context.
 */
package com.amoad;

import android.content.Context;
import android.content.pm.PackageManager;

import com.amoad.api.ApiHelper;
import com.amoad.api.DeleteTargetingRequest;

import java.util.List;

/**
 * Reports to the delete-targeting URL, for each ad's advertiser and app, whether that app is
 * installed.
 */
final class AppDeleteTargeting {
    private static AppDeleteTargeting sInstance;

    static synchronized AppDeleteTargeting getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new AppDeleteTargeting(context);
        }
        return sInstance;
    }

    private final Context mContext;

    private AppDeleteTargeting(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * @param data one {advertiser id, app id} pair per ad
     */
    void execute(final AMoAdIdfa idfa, final String url, final List<String[]> data) {
        AMoAdUtils.executeOnBackgroundThread(new Runnable() {
            @Override
            public void run() {
                final String userAgent = AMoAdGlobal.getInstance(mContext).getUserAgent();
                // An empty list sends nothing.
                for (String[] pair : data) {
                    DeleteTargetingRequest request = new DeleteTargetingRequest(url);
                    request.addParams("uid", idfa.getUid());
                    request.addParams("id_type", idfa.getType());
                    request.addParams("adv_id", pair[0]);
                    request.addParams("app_id", pair[1]);
                    // Sent as "1" when the package is found and "0" when it is not.
                    request.addParams("installed", isInstalled(pair[1]) ? "1" : "0");
                    ApiHelper.sendRequest(request, userAgent);
                }
            }
        });
    }

    private boolean isInstalled(String appId) {
        try {
            // getPackageInfo throws NameNotFoundException for a package that is not installed,
            // which serves as the "not installed" answer.
            mContext.getPackageManager().getPackageInfo(appId, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
