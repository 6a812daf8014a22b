/*
 * Holds a poll's fields as strings and returns them unparsed, so callers parse flags, counts and
 * times themselves. The object is Parcelable through GsonParcels. writeToParcel hands the whole
 * object to GsonParcels.write, and CREATOR comes from GsonParcels.creator for this class. Both
 * sides of the parcel therefore rest on that helper's format rather than on a field-by-field
 * write.
 */
package com.melvovio.app.modules.voting;

import android.os.Parcel;
import android.os.Parcelable;


import com.melvovio.app.utils.network.GsonParcels;

import java.util.ArrayList;
import java.util.List;

/**
 * A poll as the backend lists it; all values are texts ("1"/"0" flags, times as
 * "yyyy-MM-dd HH:mm:ss"). Passed between screens as extra "poll".
 */
public class PollObject implements Parcelable {
    private String id, title, starttime, endtime, status, showresults, allowrevote, hasvoted, participantcount, showparticipants,
            optioncount, totalvotes, endmessage, charttype;
    /**
     * Starts as an empty list, so a poll built without participants gives an empty list rather
     * than null.
     */
    private List<Participant> participants = new ArrayList<>();

    public String getId() { return id; }

    public String getTitle() { return title; }

    public String getStartTime() { return starttime; }

    public String getEndTime() { return endtime; }

    public String getStatus() { return status; }

    public String getShowResults() { return showresults; }

    public String getAllowRevote() { return allowrevote; }

    public String getHasVoted() { return hasvoted; }

    public String getParticipantCount() { return participantcount; }

    public String getShowParticipants() { return showparticipants; }

    public List<Participant> getParticipants() { return participants; }

    public String getOptionCount() { return optioncount; }

    public String getTotalVotes() { return totalvotes; }

    public String getEndMessage() { return endmessage; }

    public String getChartType() { return charttype; }

    @Override
    public int describeContents() {
        // No file descriptors among the contents.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        GsonParcels.write(this, dest);
    }

    /**
     * Android rebuilds the object from a parcel through this public static field named CREATOR; it
     * reads what GsonParcels.write stored.
     */
    public static final Creator<PollObject> CREATOR = GsonParcels.creator(PollObject.class);
}
