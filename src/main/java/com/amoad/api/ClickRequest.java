/*
 * Request that calls exactly the given URL; AdItemImpl sends clicks with it.
 */
package com.amoad.api;

public class ClickRequest extends ApiHelper.Request {
    private String mUrl;
    public ClickRequest(String url) {
        mUrl = url;
    }

    @Override
    protected String getBaseUrl() {
        return mUrl;
    }
}
