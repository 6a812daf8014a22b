package com.melvovio.app.utils.network;

import android.os.Parcel;
import android.os.Parcelable;

import com.melvovio.app.modules.voting.VotingRequestObject;

/**
 * A call for a loader: its operation id (which call), its request and, for the stored copy, the
 * local query. Travels in the loader's Bundle.
 */
public class AsyncInputOperations implements Parcelable {
    private final int id;
    private final VotingRequestObject request;
    private String query;

    public AsyncInputOperations(int id, VotingRequestObject request) {
        this.id = id;
        this.request = request;
    }

    public int getId() { return id; }

    public VotingRequestObject getRequest() { return request; }

    public String getQuery() { return query; }

    public void setQuery(String query) { this.query = query; }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        GsonParcels.write(this, dest);
    }

    public static final Creator<AsyncInputOperations> CREATOR = GsonParcels.creator(AsyncInputOperations.class);
}
