/*
 * Lets a class be Parcelable by writing it as one JSON string with Gson and reading it back into
 * the given class; AsyncInputOperations uses it for writeToParcel and CREATOR.
 */
package com.melvovio.app.utils.network;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;

import java.lang.reflect.Array;

/** Parcels of objects written as their JSON. */
public class GsonParcels {
    public static void write(Object object, Parcel dest) {
        dest.writeString(new Gson().toJson(object));
    }

    public static <T> Parcelable.Creator<T> creator(final Class<T> type) {
        return new Parcelable.Creator<T>() {
            public T createFromParcel(Parcel source) {
                // Reads the single string that write put in, so both sides must use this pair.
                return new Gson().fromJson(source.readString(), type);
            }

            @SuppressWarnings("unchecked")
            public T[] newArray(int size) {
                return (T[]) Array.newInstance(type, size);
            }
        };
    }
}
