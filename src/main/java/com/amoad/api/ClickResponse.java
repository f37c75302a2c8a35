/*
 * Click response type; body and content type go straight to JSONResponse.
 */
package com.amoad.api;

import org.json.JSONException;

final public class ClickResponse extends ApiHelper.JSONResponse {
    protected ClickResponse(String body, String contentType) throws JSONException {
        super(body, contentType);
    }
}
