package com.melvovio.app.utils;

public class StringUtils {
    public static boolean isEmpty(String text) {
        return text == null || text.trim().length() == 0;
    }
}
