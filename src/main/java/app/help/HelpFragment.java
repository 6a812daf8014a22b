/*
 * Builds a scrolling help page of translated title, description and image cells, chosen by the
 * "screen" argument. onCreateView reads the arguments and reuses or inflates the root view. It
 * then fills a list of HelpItem entries for that screen and sets a page id. addHelpCells inflates
 * one cell per entry into the content container, using the stored inflater and screen. Content for
 * the page id is attached afterwards, and onDestroyView drops the view references so the next
 * onCreateView inflates afresh.
 */
package app.help;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.aventri.hfsresearch8285.R;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.Constants;
import com.melvovio.app.utils.ContentUtils;
import localization.Translations;

import java.util.ArrayList;

public class HelpFragment extends BaseFragment {

    /**
     * Set by onCreateView to the id passed to ContentUtils.getContent; the attendee, moderator and
     * speaker screens share one value.
     */
    String pageId;
    /**
     * Copied from the arguments so addHelpCells can pick the layout order without the Bundle.
     */
    String screen;
    /**
     * Both fields hold view-side objects that are set in onCreateView and cleared in
     * onDestroyView.
     */
    private LayoutInflater inflater;
    private LinearLayout itemContainer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        ArrayList<HelpItem> items=new ArrayList<HelpItem>();
        Bundle b = getArguments();
        String screen = b.getString("screen");
        // Both flags default to false when absent and only affect the attendee, moderator and
        // speaker lists.
        boolean showLike = b.getBoolean("showlike",false);
        boolean showDislike = b.getBoolean("dislike",false);
        this.screen=screen;
        // The root view may survive from an earlier view creation, and a view can have only one
        // parent. It is detached from its old parent before being returned again, otherwise adding
        // it to the new container would throw.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.layout_scrollview, container,false);
        } else {
            if (rootView.getParent() != null) ((ViewGroup) rootView.getParent()).removeView(rootView);
        }

        itemContainer = (LinearLayout) rootView.findViewById(R.id.content);

        // Stored in a field because addHelpCells inflates the cells with it, so it must be
        // assigned before addHelpCells is called below.
        this.inflater = onGetLayoutInflater(savedInstanceState);

        // The lead and checkin lists hold the same five items and differ only in page id; a screen
        // matching no branch adds no items.
        if (screen.equals("lead")) {
            pageId = "91";
            items.add(new HelpItem("checkin_label_explain_wifi_title", "checkin_label_explain_wifi_text", R.drawable.help_wifi));
            items.add(new HelpItem("leadtracking_label_explain_darklocation_title", "leadtracking_label_explain_darklocation_text", R.drawable.help_dark_location));
            items.add(new HelpItem("leadtracking_label_explain_reflection_title", "leadtracking_label_explain_reflection_text", R.drawable.help_reflection));
            items.add(new HelpItem("leadtracking_label_explain_print_quality_title", "leadtracking_label_explain_print_quality_text", R.drawable.help_print));
            items.add(new HelpItem("leadtracking_label_explain_manual_input_title", "leadtracking_label_explain_manual_input_text", R.drawable.help_manual_input));
        }
        else if (screen.equals("checkin")) {
            pageId = "93";
            items.add(new HelpItem("checkin_label_explain_wifi_title", "checkin_label_explain_wifi_text", R.drawable.help_wifi));
            items.add(new HelpItem("leadtracking_label_explain_darklocation_title", "leadtracking_label_explain_darklocation_text", R.drawable.help_dark_location));
            items.add(new HelpItem("leadtracking_label_explain_reflection_title", "leadtracking_label_explain_reflection_text", R.drawable.help_reflection));
            items.add(new HelpItem("leadtracking_label_explain_print_quality_title", "leadtracking_label_explain_print_quality_text", R.drawable.help_print));
            items.add(new HelpItem("leadtracking_label_explain_manual_input_title", "leadtracking_label_explain_manual_input_text", R.drawable.help_manual_input));
        }
        else if (screen.equals("attendee")) {
            // With both flags false the attendee list is empty, so no cells are added.
            pageId = "102";

            if (showLike) items.add(new HelpItem(Constants.LIKE_TITLE, Constants.LIKE_DESCRIPTION, R.drawable.help_icon_like));
            if (showDislike) items.add(new HelpItem(Constants.DISLIKE_TITLE, Constants.DISLIKE_DESCRIPTION, R.drawable.help_icon_dislike));
        }

        else if (screen.equals("moderator")) {
            // Moderators get the optional like and dislike items followed by five fixed question
            // actions, so between five and seven cells.
            pageId = "102";

            if (showLike) items.add(new HelpItem(Constants.LIKE_TITLE, Constants.LIKE_DESCRIPTION, R.drawable.help_icon_like));
            if (showDislike) items.add(new HelpItem(Constants.DISLIKE_TITLE, Constants.DISLIKE_DESCRIPTION, R.drawable.help_icon_dislike));

            items.add(new HelpItem(Constants.APPROVE_QUESTION_TITLE, Constants.APPROVE_QUESTION_DESCRIPTION, R.drawable.help_icon_approve_question));
            items.add(new HelpItem(Constants.DENY_QUESTION_TITLE, Constants.DENY_QUESTION_DESCRIPTION, R.drawable.help_icon_deny_question));
            items.add(new HelpItem(Constants.SEND_TO_SPEAKER_TITLE, Constants.SEND_TO_SPEAKER_DESCRIPTION, R.drawable.help_icon_send_to_speaker));
            items.add(new HelpItem(Constants.SENT_TO_SCREEN_TITLE, Constants.SENT_TO_SCREEN_DESCRIPTION, R.drawable.help_icon_sent_to_screen));
            items.add(new HelpItem(Constants.MARK_AS_ANSWERED_TITLE, Constants.MARK_AS_ANSWERED_DESCRIPTION, R.drawable.help_icon_mark_as_answered));
        }

        else if (screen.equals("speaker")) {
            pageId = "102";

            if (showLike) items.add(new HelpItem(Constants.LIKE_TITLE, Constants.LIKE_DESCRIPTION, R.drawable.help_icon_like));
            if (showDislike) items.add(new HelpItem(Constants.DISLIKE_TITLE, Constants.DISLIKE_DESCRIPTION, R.drawable.help_icon_dislike));

            items.add(new HelpItem(Constants.MARK_AS_ANSWERED_TITLE, Constants.MARK_AS_ANSWERED_DESCRIPTION, R.drawable.help_icon_mark_as_answered));
        }

        addHelpCells(items);
        // pageId is assigned above, so the content is attached once it is known.
        ContentUtils.attachContent(this, ContentUtils.getContent(pageId, "help", null));
        return rootView;
    }

    private void addHelpCells(ArrayList<HelpItem> helpItems) {

        // getContext returns null when the fragment is not attached, in which case no cells are
        // added.
        Context ctx = getContext();
        if (ctx != null) {
            LinearLayout cell;

            for (int index = 0; index < helpItems.size(); index++) {
                // For example, three moderator items use inverted, plain, inverted, while on lead
                // or checkin the first cell uses the plain layout and the second the inverted one.
                HelpItem helpItem = helpItems.get(index);

                // Alternate the cell layouts; question screens start with the inverted one
                int layout = ((screen.equalsIgnoreCase("attendee") || screen.equalsIgnoreCase("moderator") || screen.equalsIgnoreCase("speaker")) ? index % 2 == 0 : index % 2 != 0)
                        ? R.layout.cell_help_inverted
                        : R.layout.cell_help;

                cell = (LinearLayout) inflater.inflate(layout, null);

                ((TextView) cell.findViewById(R.id.title)).setText(Translations.translate(helpItem.title));
                ((TextView) cell.findViewById(R.id.description)).setText(Translations.translate(helpItem.description));
                ((ImageView) cell.findViewById(R.id.image)).setImageResource(helpItem.imageResId);

                // The last cell hides its separator line so none is drawn below the final item; an
                // empty list adds nothing.
                if (index == helpItems.size() - 1)
                    cell.findViewById(R.id.line).setVisibility(View.GONE);

                itemContainer.addView(cell);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Releasing these lets the destroyed hierarchy be collected, and a null rootView makes the
        // next onCreateView inflate a new layout instead of reusing this one.
        inflater = null;
        itemContainer = null;

        rootView = null;
    }

    /**
     * Title and description are translation keys resolved through Translations.translate when the
     * cell is filled; imageResId is a drawable resource id.
     */
    private class HelpItem {

        public String title;
        public String description;
        public int imageResId;

        public HelpItem(String title, String description,int imageResId){
            this.title = title;
            this.description = description;
            this.imageResId = imageResId;
        }
    }
}
