package com.fenlania.internal.util;

/**
 * Settings of the development build, given by the host application.
 */
public class DevelopmentConfigUtil {

    /**
     * The system property in which the host application names the survey server of the
     * development build, e.g. {@code http://127.0.0.1:8080}.
     */
    public static final String HOST_PROPERTY = "fenlania.host";

    private static final DevelopmentConfigUtil INSTANCE = new DevelopmentConfigUtil();

    public static DevelopmentConfigUtil getInstance() {
        return INSTANCE;
    }

    public String getHost() {
        // Read on every call, so the property can be set after startup. When it is unset the
        // result is empty, and urls stay unchanged.
        return System.getProperty(HOST_PROPERTY, "");
    }
}
