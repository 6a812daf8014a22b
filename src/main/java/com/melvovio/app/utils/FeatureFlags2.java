package com.melvovio.app.utils;

public class FeatureFlags2 {
    public static boolean isEqual(String expected, String value) {
        return expected.equals(value);
    }
}
