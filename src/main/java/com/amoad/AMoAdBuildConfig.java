/*
 * Holds the URLs that ad and native requests go to. Both are built from one host constant, so
 * changing that constant moves every endpoint.
 */
package com.amoad;

/**
 * The API endpoints. They point at this machine, where the stand-in ad server of stubs/ listens.
 */
public final class AMoAdBuildConfig {
    private static final String API_HOST = "http://localhost:18080";
    public static final String API_URL_AD = API_HOST + "/ad";
    public static final String API_URL_NATIVE = API_HOST + "/native";

    private AMoAdBuildConfig() {
    }
}
