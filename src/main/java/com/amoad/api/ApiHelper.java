/*
 * Blocking HTTP GET layer for the ad API. A Request subclass supplies a base URL and collects
 * query parameters. sendRequest builds the GET, runs it with a fresh client and a 10 s limit, and
 * reads the body in the response's charset. toResponse then picks the response class by the
 * request's runtime type. Any failure, including a non-200 status or a body that is not a JSON
 * object, comes back as null rather than an exception. So callers must treat null as "no usable
 * answer".
 */
package com.amoad.api;

import com.amoad.Logger;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * Sends the API requests and parses their answers.
 */
public final class ApiHelper {
    private static final String TAG = ApiHelper.class.getSimpleName();
    /**
     * Used both for connecting and for each socket read, so a slow server can hold a call longer
     * than this in total.
     */
    private static final int TIMEOUT_MILLIS = 10000;
    private static final String DEFAULT_CHARSET = "UTF-8";

    private ApiHelper() {
    }

    /**
     * A GET request: its base URL with the added parameters as the query.
     */
    public static abstract class Request {
        /**
         * Kept in insertion order, so the query lists parameters in the order they were added.
         */
        private final List<NameValuePair> mParams = new ArrayList<NameValuePair>();

        public void addParams(String name, String value) {
            mParams.add(new BasicNameValuePair(name, value));
        }

        protected abstract String getBaseUrl();

        public HttpUriRequest getHttpRequest() {
            String url = getBaseUrl();
            if (!mParams.isEmpty()) {
                url += (url.contains("?") ? "&" : "?") + URLEncodedUtils.format(mParams, DEFAULT_CHARSET);
            }
            return new HttpGet(url);
        }
    }

    public interface IResponse {
    }

    /**
     * A response whose body must be a JSON object.
     */
    public static abstract class JSONResponse implements IResponse {
        protected final JSONObject mJson;

        protected JSONResponse(String body, String responseCharset) throws JSONException {
            // Throws JSONException for any body that is not a JSON object, including an empty one.
            // sendRequest turns that into null.
            mJson = new JSONObject(body);
        }
    }

    /**
     * Sends the request and blocks until its answer has been read.
     * @return the response of the request's kind, or null when the call failed, the body is not
     * valid or the request has no response (impressions)
     */
    public static IResponse sendRequest(Request request, String userAgent) {
        try {
            HttpParams params = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(params, TIMEOUT_MILLIS);
            HttpConnectionParams.setSoTimeout(params, TIMEOUT_MILLIS);
            // A new client is made per call and shut down in the finally, so no connections are
            // pooled between requests.
            DefaultHttpClient client = new DefaultHttpClient(params);
            HttpUriRequest httpRequest = request.getHttpRequest();
            httpRequest.setHeader("User-Agent", userAgent);
            try {
                HttpResponse httpResponse = client.execute(httpRequest);
                HttpEntity entity = httpResponse.getEntity();
                // The charset comes from the Content-Type header. Without one, or without an
                // entity, it falls back to UTF-8.
                Charset charset = entity == null ? null : ContentType.getOrDefault(entity).getCharset();
                String responseCharset = charset != null ? charset.name() : DEFAULT_CHARSET;
                // The body is read before the status check, so the entity is fully consumed even
                // for a failed status.
                String body = entity == null ? "" : EntityUtils.toString(entity, responseCharset);
                if (httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                    Logger.d(TAG, "HTTP " + httpResponse.getStatusLine() + " url=" + httpRequest.getURI());
                    return null;
                }
                // Only a 200 reaches parsing. Any other status, including other 2xx codes, returns
                // null.
                return toResponse(request, body, responseCharset);
            } finally {
                client.getConnectionManager().shutdown();
            }
        } catch (Exception e) {
            Logger.w(TAG, e);
            return null;
        }
    }

    /**
     * Chooses the response type from the request's class. A request of any other class gives null
     * even after a 200, and callers can't tell that apart from a failure.
     */
    private static IResponse toResponse(Request request, String body, String responseCharset) throws JSONException {
        if (request instanceof NativeAdRequest) {
            return new NativeAdResponse(body, responseCharset);
        } else if (request instanceof AdRequest) {
            return new AdResponse(body, responseCharset);
        } else if (request instanceof ClickRequest) {
            return new ClickResponse(body, responseCharset);
        } else if (request instanceof DeleteTargetingRequest) {
            return new DeleteTargetingResponse(body, responseCharset);
        }
        return null;
    }
}
