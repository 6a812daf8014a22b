package com.melvovio.app.utils.network;

import org.apache.http.NameValuePair;

/** A request parameter that can travel in a Bundle (with its AsyncInputOperations). */
public class ParcelableNameValuePair implements NameValuePair {
    private final String name, value;

    public ParcelableNameValuePair(String name, String value) {
        this.name = name;
        this.value = value;
    }

    @Override
    public String getName() { return name; }

    @Override
    public String getValue() { return value; }
}
