package com.fenlania.internal.util;

import android.net.Uri;

import com.fenlania.BuildConfig;

import java.util.HashMap;
import java.util.Map;

public class UrlUtil {

    private static final String PRODUCTION_HOST = "https://www.sdk-host.example";

    /**
     * In the development build, points a url of the survey server at the development host, once
     * the host application has set one.
     */
    public static String getDebugUrl(String url) {
        String host = DevelopmentConfigUtil.getInstance().getHost();
        // Release builds, and debug builds with no host set, keep the url as it is.
        if (url == null || !BuildConfig.DEBUG || host.isEmpty()) {
            return url;
        }
        return url.replace(PRODUCTION_HOST, host);
    }

    public static Map<String, String> getQueryParams(String url) {
        Uri uri = Uri.parse(url);
        Map<String, String> params = new HashMap<>();
        for (String key : uri.getQueryParameterNames()) {
            // For a repeated key only the first value is kept.
            params.put(key, uri.getQueryParameter(key));
        }
        return params;
    }
}
