/*
 * Lists the event's questions from the local database as plain text rows, rebuilt each time the
 * view is made. A tap looks up the question's speaker and opens AnswerFragment through Navigator,
 * with the question id, the event id and the user's role.
 */
package com.melvovio.app.modules.askaquestion;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.melvovio.app.utils.Constants;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.Navigator;

import java.util.ArrayList;
import java.util.List;

import app.askaquestion.AnswerFragment;
import database.Database;
import localization.Translations;
import session.UserSession;

/**
 * The second tab: the event's questions; a tap opens the answer screen, as the speaker when the
 * question was put to the user.
 */
public class SecondFragment extends Fragment {
    /**
     * Kept in the same order as the row texts, so a tapped position indexes the matching record.
     */
    private final List<DataRecord> questions = new ArrayList<>();

    public static SecondFragment newInstance(Bundle arguments, int position, CustomViewPager pager, View tabsContainer) {
        SecondFragment fragment = new SecondFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final String eventId = getArguments().getString("eventid");
        // Cleared first so that a new view doesn't append a second copy of the questions.
        questions.clear();
        // Ordered by id, highest first.
        questions.addAll(Database.getRecords("question", "eventid", eventId, "id DESC"));
        List<String> texts = new ArrayList<>();
        // A question without a description shows as an empty row.
        for (DataRecord question : questions) texts.add(question.getOrDefault("question_description", ""));
        ListView list = new ListView(inflater.getContext());
        list.setAdapter(new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_list_item_1, texts));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                DataRecord question = questions.get(position);
                String speakerRegistrant = Database.getFirst("speakers", "id", question.get("question_speakerid")).get("registrantid");
                // Example: question_speakerid 7, speaker 7 with registrantid "42", and the user's
                // registrant id "42" gives ROLE_SPEAKER; any other or missing registrant id gives
                // ROLE_ATTENDEE.
                boolean toMe = speakerRegistrant != null && speakerRegistrant.equals(UserSession.getRegistrantId(getActivity()));
                Intent intent = new Intent().putExtra("questionid", question.get("id")).putExtra("eventid", eventId)
                        .putExtra("registrant_role", toMe ? Constants.ROLE_SPEAKER : Constants.ROLE_ATTENDEE);
                // The answer screen opens under the translated question title.
                Navigator.open(getActivity(), intent, AnswerFragment.class.getName(), Translations.get("askaquestion_title_question"));
            }
        });
        return list;
    }
}
