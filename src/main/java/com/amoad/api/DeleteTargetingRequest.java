/*
 * Request type whose base URL is exactly the string passed to its constructor.
 */
package com.amoad.api;

public class DeleteTargetingRequest extends ApiHelper.Request {
    private String mUrl;
    public DeleteTargetingRequest(String url) {
        mUrl = url;
    }

    @Override
    protected String getBaseUrl() {
        return mUrl;
    }
}
