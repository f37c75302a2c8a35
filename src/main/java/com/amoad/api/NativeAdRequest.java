/*
 * Query of a native ad fetch for one slot. It sends the slot id, the user id with its id type, a
 * fixed app flag and SDK version, and the package name as appdomain. The base URL comes from the
 * build config.
 */
package com.amoad.api;

import android.content.Context;
import android.text.TextUtils;

import com.amoad.AMoAdBuildConfig;

public final class NativeAdRequest extends ApiHelper.Request {

    public NativeAdRequest(Context context, String siteId, String uuid, String idType, boolean optout, String fq) {
        addParams("sid", siteId);
        addParams("uid", uuid);
        addParams("id_type", idType);
        addParams("app", "1");
        addParams("version", "4.2.1");
        addParams("appdomain", context.getPackageName());
        // fq is left out entirely when null or empty, rather than sent with an empty value.
        if (!TextUtils.isEmpty(fq)) {
            addParams("fq", fq);
        }
        // optout is only ever sent as "1"; when false the parameter is absent.
        if (optout) {
            addParams("optout", "1");
        }
    }

    @Override
    public String getBaseUrl() {
        return AMoAdBuildConfig.API_URL_NATIVE;
    }
}
