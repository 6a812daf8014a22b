/*
 * Keeps two lists: all, a copy of the sessions passed in, and shown, the subset matching the last
 * filter, which is the only list the recycler reads. A tap routes by moduleTypeId, which must be
 * set before rows are tapped. Any value other than "106", null included, takes the question route.
 */
package app.askaquestion;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.aventri.hfsresearch8285.R;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.Navigator;

import java.util.ArrayList;
import java.util.List;

/**
 * The sessions one can ask about (module 102) or rate (106), filtered by name; a tap opens the
 * session's question screen, or its rating.
 */
class SessionAdapter extends RecyclerView.Adapter<SessionAdapter.Holder> {
    /**
     * Never changed after construction, so filter can both narrow and widen the list by rebuilding
     * from it.
     */
    private final List<DataRecord> all;
    private final AskAQuestionFragment fragment;
    private List<DataRecord> shown;
    private String moduleTypeId;

    /**
     * Both lists are copies, so later changes to the caller's list do not show here.
     */
    SessionAdapter(List<DataRecord> sessions, AskAQuestionFragment fragment, DataRecord questionSettings) {
        this.all = new ArrayList<>(sessions);
        this.shown = new ArrayList<>(sessions);
        this.fragment = fragment;
    }

    void setModuleTypeId(String moduleTypeId) {
        this.moduleTypeId = moduleTypeId;
    }

    /**
     * Matching ignores case and looks anywhere in the name. For example, "key" keeps "Keynote" and
     * "Monkey business", an empty query keeps every session, and a session without a name matches
     * only the empty query.
     */
    void filter(String query) {
        shown = new ArrayList<>();
        for (DataRecord session : all) {
            if (session.getOrDefault("name", "").toLowerCase().contains(query.toLowerCase())) shown.add(session);
        }
        notifyDataSetChanged();
    }

    static class Holder extends RecyclerView.ViewHolder {
        Holder(View view) {
            super(view);
        }
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_tcobject_time_old, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        // Rows come from shown, so positions follow the current filter. The second line joins
        // date, start and end; missing parts become empty, which leaves only the separators.
        final DataRecord session = shown.get(position);
        ((TextView) holder.itemView.findViewById(R.id.text)).setText(session.get("name"));
        ((TextView) holder.itemView.findViewById(R.id.sub1)).setText(session.getOrDefault("startdate", "") + " "
                + session.getOrDefault("starttime", "") + " - " + session.getOrDefault("endtime", ""));
        ((TextView) holder.itemView.findViewById(R.id.sub2)).setText(session.getOrDefault("speakernames", ""));
        holder.itemView.findViewById(R.id.icon).setVisibility(View.GONE);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both routes carry sessionid and eventid.
                Intent intent = new Intent().putExtra("sessionid", session.get("id")).putExtra("eventid", session.get("eventid"));
                // The rating flags are true only for the exact text "1". The two field names are
                // read with their casing as given.
                if ("106".equals(moduleTypeId)) {
                    intent.putExtra("KEY_TYPE", "2").putExtra("KEY_ID", session.get("id")).putExtra("KEY_NAME", session.get("name"))
                            .putExtra("KEY_ALLOW_RATING", "1".equals(session.get("allowSessionRating")))
                            .putExtra("KEY_ALLOW_REVIEW", "1".equals(session.get("allowsessionreview")));
                    Navigator.open(fragment.getActivity(), intent, "app.rating.RatingReviewFragment", session.get("name"));
                } else {
                    Navigator.open(fragment.getActivity(), intent, Navigator.TRANSITION, session.get("name"));
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return shown.size();
    }
}
