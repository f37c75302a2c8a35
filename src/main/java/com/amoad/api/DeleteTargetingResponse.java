/*
 * Response type adding nothing; body and content type are handed to JSONResponse.
 */
package com.amoad.api;

import org.json.JSONException;

final public class DeleteTargetingResponse extends ApiHelper.JSONResponse {
    protected DeleteTargetingResponse(String body, String contentType) throws JSONException {
        super(body, contentType);
    }
}
