/*
 * Builds the query parameters of an ad request from site, user and app details, and sends it to
 * the ad API URL from the build configuration.
 */
package com.amoad.api;

import android.content.Context;
import android.text.TextUtils;

import com.amoad.AMoAdBuildConfig;

public final class AdRequest extends ApiHelper.Request {

    public AdRequest(Context context, String siteId, String uuid, String idType, boolean optout, String segs, String aid, String fq) {
        addParams("sid", siteId);
        addParams("uid", uuid);
        addParams("id_type", idType);
        addParams("app", "1");
        addParams("version", "4.2.1");
        addParams("appdomain", context.getPackageName());

        if (!TextUtils.isEmpty(aid)) {
            addParams("aid", aid);
        }
        if (!TextUtils.isEmpty(fq)) {
            addParams("fq", fq);
        }

        // Opt-out takes precedence, so when optout is true ac_segs is never sent, even if segs is
        // non-empty.
        if (optout) {
            addParams("optout", "1");
        } else if (!TextUtils.isEmpty(segs)) {
            addParams("ac_segs", segs);
        }
    }

    @Override
    public String getBaseUrl() {
        return AMoAdBuildConfig.API_URL_AD;
    }

}
