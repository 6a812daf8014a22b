package com.melvovio.app.utils;

public class IntentKeys {
    /** In a 415 result: the event is to be loaded again (e.g. in another language). */
    public static final String RESULT_REFRESH = "result_refresh";
}
