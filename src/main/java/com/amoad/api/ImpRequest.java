/*
 * Request to the given URL as is; AdItemImpl sends impressions through it.
 */
package com.amoad.api;

final public class ImpRequest extends ApiHelper.Request {
    private String mUrl;
    public ImpRequest(String url) {
        mUrl = url;
    }

    @Override
    protected String getBaseUrl() {
        return mUrl;
    }
}
