/*
 * Lists the speakers that allow questions for the event in the "eventid" argument, ordered by name
 * and then firstname. A tap opens that speaker's question screen with the speaker's id, event and
 * joined name. speakers and names are built in the same order, so a tapped position indexes both.
 * onCreateView appends to speakers, so prepare must empty it first or a second view creation lists
 * everyone twice.
 */
package speakers;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

import database.Database;

/** The event's speakers one can ask (allowQandA); a tap opens the speaker's question screen. */
public class SpeakersFragment extends Fragment {
    private final List<DataRecord> speakers = new ArrayList<>();

    /** Starts from an empty list; the speakers are read when the view is made. */
    public void prepare() {
        speakers.clear();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The arguments must be set; without them getArguments() is null and this throws.
        String eventId = getArguments().getString("eventid");
        speakers.addAll(Database.getListFromDb("speakers", "eventid = ? AND allowQandA = '1' ORDER BY name, firstname", new String[]{eventId}));
        List<String> names = new ArrayList<>();
        for (DataRecord speaker : speakers) names.add(StringUtils.joinNames(speaker.get("firstname"), speaker.get("name")));
        ListView list = new ListView(inflater.getContext());
        list.setAdapter(new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                DataRecord speaker = speakers.get(position);
                String name = StringUtils.joinNames(speaker.get("firstname"), speaker.get("name"));
                // The event id comes from the speaker's own row, not from the fragment's argument.
                Intent intent = new Intent().putExtra("speakerid", speaker.get("id")).putExtra("eventid", speaker.get("eventid")).putExtra("speakername", name);
                // The joined name is built again from the row, so it matches the name shown in the
                // list.
                Navigator.open(getActivity(), intent, Navigator.TRANSITION, name);
            }
        });
        return list;
    }
}
