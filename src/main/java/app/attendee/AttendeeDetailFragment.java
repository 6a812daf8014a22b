/*
 * Shows one attendee's profile, loaded from the local "attendees" table by the id in the fragment
 * arguments, or by the id in the saved state when the arguments carry none. onCreateView fills a
 * header with the photo or the initials, the full name and a function and company line. It then
 * appends one action cell for each filled contact field, each enabled module and each linked
 * document, and ends with the favorites and social bar. The click listeners read the attendee and
 * attendeeId fields that onCreateView sets, and several check login only when clicked. The options
 * menu adds a share item when flag "14" is on for the event. onActivityResult, on result 415 with
 * no data, returns a link built from launcherId and the attendee id, so it relies on onCreateView
 * having run first.
 */
package app.attendee;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import com.aventri.hfsresearch8285.R;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.ContentLoader;
import com.melvovio.app.utils.ActionHelper;
import com.melvovio.app.utils.Analytics;
import com.melvovio.app.utils.ContentUtils;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.DocumentUtils;
import com.melvovio.app.utils.EventSession;
import com.melvovio.app.utils.FeatureFlags;
import com.melvovio.app.utils.ImageLoader;
import com.melvovio.app.utils.IntentUtils;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.utils.PermissionUtils;
import com.melvovio.app.utils.ShareUtils;
import com.melvovio.app.utils.StringUtils;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.views.RoundedImageView;

import database.Database;
import app.inbox2.ChatLauncher;
import localization.Translations;
import session.UserSession;

/**
 * Keeps the loaded record and its id in fields so the anonymous click listeners made in
 * onCreateView and the menu callbacks all read the same attendee.
 */
public class AttendeeDetailFragment extends BaseFragment {

    /**
     * Row from the "attendees" table, assigned in onCreateOptionsMenu and onCreateView; every
     * later read assumes one of them has already run.
     */
    DataRecord attendee;
    private String attendeeId;
    private ActionHelper actionHelper;

    /**
     * Content id found under FeatureFlags.LAUNCHER_KEY for the attendee's event; set in
     * onCreateView, then used to load the action helper and to build the link returned in
     * onActivityResult.
     */
    private String launcherId;

    /**
     * Compares the shown id with the logged-in user's id, so the add-to-contacts, meeting, chat
     * and message cells are left out on the user's own profile.
     */
    private boolean isCurrentUser() {
        return attendeeId.equals(UserSession.getUserId(getContext()));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // result code 415 without data: hand a link to this attendee back to the caller
        if(resultCode == 415 && data == null) {
            // A new intent is needed because this branch runs only when no result data came back.
            data = new Intent();
            data.putExtra("eventid", attendee.getString("eventid"));
            // With launcherId "L1" and attendeeId "A7" this gives "/launcherId:L1/detailId:A7".
            String linkToModule = "/launcherId:" + launcherId + "/detailId:" + attendeeId;
            data.putExtra("linktomodule", linkToModule);

            // The link becomes the host activity's own result, and that activity then closes.
            getActivity().setResult(resultCode, data);
            getActivity().finish();
        }

        // The superclass still sees every result, including the 415 case, which now carries the
        // data built above.
        super.onActivityResult(requestCode, resultCode, data);
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Without this, Android never calls onCreateOptionsMenu and the share item cannot appear.
        setHasOptionsMenu(true);

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // The record is loaded here from the arguments, so the flag check below does not depend on
        // onCreateView having filled the field.
        attendeeId = getArguments().getString("id");
        attendee = Database.getFirst("attendees", "id", attendeeId);

        if (FeatureFlags.isEnabled("14", attendee.getString("eventid"))) {
            // Item id 5346 ties this entry to the matching case in onOptionsItemSelected; group
            // and order are both 0.
            MenuItem share = menu.add(0, 5346, 0, Translations.get("attendee_action_share"));
            share.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            share.setIcon(ViewUtils.getTintedDrawable(getActivity(), R.drawable.icon_share, Translations.getColor("navigationColor")));
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        // Every helper below appends its cells to this inflated layout, so it must be assigned
        // before any of them runs.
        rootView = inflater.inflate(R.layout.attendee_detail, container, false);

        attendeeId = getArguments().getString("id");
        if (attendeeId != null)
            attendee = Database.getFirst("attendees", "id", attendeeId);
        // Arguments take precedence; the saved id is read only when the arguments hold no "id".
        if (savedInstanceState != null && attendeeId == null) {
            attendeeId = savedInstanceState.getString("id");
            attendee = Database.getFirst("attendees", "id", attendeeId);
        }

        ContentUtils.setContent(this, ContentUtils.getContent("14", "detail", attendeeId));

        RoundedImageView image = rootView.findViewById(R.id.image);
        TextView name = rootView.findViewById(R.id.name);
        TextView sub = rootView.findViewById(R.id.sub);

        // Looked up before any cell is built, because actionHelper.load and the onActivityResult
        // link both need it.
        launcherId = FeatureFlags.getContentId(FeatureFlags.LAUNCHER_KEY, attendee.getString("eventid"));

        // With no image URL, the round image is hidden and a text view showing the initials of the
        // first name and the last name takes its place.
        if (attendee.hasValue("imageurl")) {

            ImageLoader.load(image, attendee.getString("imageurl", false));

        } else {

            image.setVisibility(View.GONE);
            final TextView initial = rootView.findViewById(R.id.initial);
            initial.setVisibility(View.VISIBLE);
            initial.setText(StringUtils.getInitials(attendee.getString("firstname"), attendee.getString("name")));

        }

        // The "name" column holds the last name, so the first name is placed before it with one
        // space between.
        name.setText(attendee.getString("firstname") + " " + attendee.getString("name"));

        String subString = attendee.getValue("function", "");
        // Builds "function, company". With function "CEO" and company "Acme" this gives "CEO,
        // Acme". With no function it gives "Acme". With no company the
        // company part is skipped entirely.
        subString += attendee.hasValue("company") ? (subString.length() > 0 ? ", " : "") + attendee.getString("company") : "";
        sub.setText(subString);

        if (attendee.hasValue("description")) {
            // The description is converted with Html.fromHtml to create the info cell, then set
            // again on that cell's text view from the raw HTML string through setHtmlText.
            ViewUtils.setHtmlText(ViewUtils.addInfoCell(rootView, Html.fromHtml(attendee.getString("description", false))).textView, attendee.getString("description", false));
        }

        // Each contact cell is added only when its field has a value; clicking it opens the mail
        // composer and logs a "mail" event together with the address.
        if (attendee.hasValue("email")) ViewUtils.addActionCell(rootView, attendee.getString("email"), new OnClickListener() {

            @Override
            public void onClick(View v) {
                IntentUtils.sendEmail(getActivity(), attendee.getString("email"));
                Analytics.tracker.track("mail", "attendees", attendeeId, attendee.getString("email"));
            }

        }, ViewUtils.getTintedDrawable(getActivity(), R.drawable.icon_email, Translations.getColor("actionImageOverlayColor"))).setBackgroundDrawable(ViewUtils.defaultBackground());

        if (attendee.hasValue("phonenr")) {

            ViewUtils.addActionCell(rootView, attendee.getString("phonenr"), new OnClickListener() {

                @Override
                public void onClick(View v) {
                    IntentUtils.callPhone(getActivity(), attendee.getString("phonenr"), AttendeeDetailFragment.this);
                    // As with email, the tracked event carries the number that was acted on.
                    Analytics.tracker.track("call", "attendees", attendeeId, attendee.getString("phonenr"));
                }

            }, ViewUtils.getTintedDrawable(getActivity(), R.drawable.icon_tel, Translations.getColor("actionImageOverlayColor"))).setBackgroundDrawable(ViewUtils.defaultBackground());

        }

        // The LinkedIn, Twitter and Facebook cells work alike: each opens its stored URL with an
        // empty second argument and logs an event named after the platform.
        if (attendee.hasValue("linkedin")) {
            ViewUtils.addActionCell(rootView, Translations.get("attendee_action_show_linkedin"), new OnClickListener() {

                @Override
                public void onClick(View v) {
                    IntentUtils.openUrl(AttendeeDetailFragment.this, attendee.getString("linkedin"), "");
                    Analytics.tracker.track("linkedin", "attendees", attendeeId, attendee.getString("linkedin"));

                }

            }, ViewUtils.getTintedDrawable(getActivity(), R.drawable.icon_linkedin, Translations.getColor("actionImageOverlayColor"))).setBackgroundDrawable(ViewUtils.defaultBackground());
        }

        if (attendee.hasValue("twitter")) {
            ViewUtils.addActionCell(rootView, "Twitter", new OnClickListener() {

                @Override
                public void onClick(View v) {
                    IntentUtils.openUrl(AttendeeDetailFragment.this, attendee.getString("twitter"), "");
                    Analytics.tracker.track("twitter", "attendees", attendeeId, attendee.getString("twitter"));

                }

            }, ViewUtils.getTintedDrawable(getActivity(), R.drawable.sestwit, Translations.getColor("actionImageOverlayColor"))).setBackgroundDrawable(ViewUtils.defaultBackground());
        }

        if (attendee.hasValue("facebook")) {
            ViewUtils.addActionCell(rootView, "Facebook", new OnClickListener() {

                @Override
                public void onClick(View v) {
                    IntentUtils.openUrl(AttendeeDetailFragment.this, attendee.getString("facebook"), "");
                    Analytics.tracker.track("facebook", "attendees", attendeeId, attendee.getString("facebook"));

                }

            }, ViewUtils.getTintedDrawable(getActivity(), R.drawable.sesfb, Translations.getColor("actionImageOverlayColor"))).setBackgroundDrawable(ViewUtils.defaultBackground());
        }

        if (attendee.hasValue("country")) {
            // The country cell gets a null listener and no background, unlike the cells around it.
            ViewUtils.addActionCell(rootView, attendee.getString("country"), null, ViewUtils.getTintedDrawable(getActivity(), R.drawable.icon_flag, Translations.getColor("actionImageOverlayColor")));
        }

        // Add-to-contacts needs at least a phone number or an email; email and address fall back
        // to empty strings, while the phone number is passed as getString returns it.
        if (!isCurrentUser() && (attendee.hasValue("phonenr") || attendee.hasValue("email"))) {

            ViewUtils.addActionCell(rootView, Translations.get("attendee_action_add_to_contacts"), new OnClickListener() {

                @Override
                public void onClick(View v) {
                    IntentUtils.addContact(getActivity(), attendee.getString("firstname") + " " + attendee.getString("name"), attendee.getString("phonenr"), attendee.getValue("email", ""), attendee.getValue("address", ""));

                    Analytics.tracker.track("addcontact", "attendees", attendeeId);

                }
            }, ViewUtils.getTintedDrawable(getActivity(), R.drawable.icon_contact, Translations.getColor("actionImageOverlayColor")))
            .setBackgroundDrawable(ViewUtils.defaultBackground());

        }

        if (attendee.hasValue("address")) {

            ViewUtils.addActionCell(rootView, attendee.getString("address"), new OnClickListener() {

                @Override
                public void onClick(View v) {
                    IntentUtils.showAddress(getActivity(), attendee.getString("address"));
                }

            }, ViewUtils.getTintedDrawable(getActivity(), R.drawable.icon_navigate_white, Translations.getColor("actionImageOverlayColor")))
            .setBackgroundDrawable(ViewUtils.defaultBackground());

        }

        // The filter is built by putting the event id into the query text; the same filter then
        // fetches the first matching launcher, whose title labels the cell and whose event id goes
        // into the intent.
        if (!isCurrentUser() && Database.count("launchers", "eventid == '" + attendee.getString("eventid") + "' AND moduletypeid", "95") > 0) {

            final DataRecord launcher = Database.getFirst("launchers", "eventid == '" + attendee.getString("eventid") + "' AND moduletypeid", "95");
            ViewUtils.addActionCell(rootView, launcher.getString("title"), new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Login is checked at click time, so a logged-out user still sees the cell and
                    // is sent to requireLogin instead.
                    if (UserSession.isLoggedIn()) {
                        Intent intent = new Intent();
                        intent.putExtra("eventid", launcher.getString("eventid"));
                        intent.putExtra("attendeeid", attendee.getString("id"));
                        Navigator.navigate(getActivity(), intent, Navigator.MEETING_REQUEST, FeatureFlags.buildLauncherKey("95", launcher.getString("eventid")));
                        Analytics.tracker.track("meetingrequest", "attendees", attendeeId);
                    } else
                        requireLogin();
                }
            }, ViewUtils.tintIcon(getActivity().getResources().getDrawable(R.drawable.icon_meeting_request), Translations.getColor("actionImageOverlayColor")));
        }

        // All three conditions must hold; a missing allowmessaging value defaults to "0", which
        // hides the cell.
        boolean shouldShowChatAction = !isCurrentUser() &&
                                       Database.count("launchers", "eventid == '" + attendee.getString("eventid") + "' AND moduletypeid", "64") > 0 &&
                                       attendee.getValue("allowmessaging", "0").equals("1");

        if (shouldShowChatAction) {
            final String label = Translations.get("attendee_action_send_message");
            ViewUtils.addActionCell(rootView, label, new OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (UserSession.isLoggedIn()) {
                        Intent intent = new Intent();
                        intent.putExtra("attendeeid", attendee.getString("id"));
                        Navigator.navigate(getActivity(), intent, Navigator.SEND_MESSAGE, label);
                        Analytics.tracker.track("sendmessage", "attendees", attendeeId);
                    } else {
                        requireLogin();
                    }
                }
            }, ViewUtils.getTintedDrawable(getActivity(), R.drawable.icon_chat, Translations.getColor("actionImageOverlayColor")))
            .setBackgroundDrawable(ViewUtils.defaultBackground());
        }

        // This second message path also needs a registrant id, a type "101" launcher, a
        // messagingsettings row with enablechat '1' for the event, and visibleinchat equal to "1";
        // it shares its label with the chat cell above.
        boolean shouldShowMessageAction =   !isCurrentUser() &&
                                            attendee.hasValue("registrantid") &&
                                            Database.count("launchers", "eventid == '" + attendee.getString("eventid") + "' AND moduletypeid", "101") > 0 &&
                                            Database.count("messagingsettings", "enablechat = '1' AND eventid", attendee.getString("eventid")) > 0 &&
                                            attendee.getValue("visibleinchat", "0").equals("1");

        if (shouldShowMessageAction) {

            final String label = Translations.get("attendee_action_send_message");
            ViewUtils.addActionCell(rootView, label, new OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (UserSession.isLoggedIn()) {
                        // The chat opens by registrant id rather than attendee id, together with
                        // the host value.
                        ChatLauncher.open(getActivity(), attendee.getString("registrantid"), host, null);
                    } else {
                        requireLogin();
                    }
                }
            }, ViewUtils.getTintedDrawable(getActivity(), R.drawable.icon_chat, Translations.getColor("actionImageOverlayColor")))
            .setBackgroundDrawable(ViewUtils.defaultBackground());
        }

        // If have launcher, show actions
        if (FeatureFlags.isEnabled(FeatureFlags.LAUNCHER_KEY, attendee.getString("eventid"))) {
            // Kept in a field so onResume can release it; it stays null when the launcher flag is
            // off, which the null check there relies on.
            actionHelper = new ActionHelper(this, rootView, ActionHelper.ItemType.attendee, attendee.getString("id"), attendee.getString("eventid"), null);
            actionHelper.load(launcherId);
        }

        // Loads further content for this attendee and event into the same root view.
        ContentLoader contentLoader = new ContentLoader(getActivity(), rootView, ContentLoader.Type.attendee, attendeeId, attendee.getString("eventid"));
        contentLoader.load();

        if (FeatureFlags.isModuleEnabled("14")) {

            ViewUtils.addActionCell(rootView, FeatureFlags.buildLauncherKey("35", attendee.getString("eventid")), new OnClickListener() {

                @Override
                public void onClick(View v) {

                    // Login is demanded only in the "loginenabled" and "private" access modes; in
                    // any other mode the notes open for a logged-out user too.
                    Boolean loginRequired = UserSession.getAccessMode(getActivity()).equals("loginenabled") || UserSession.getAccessMode(getActivity()).equals("private");

                    if (loginRequired && !UserSession.isLoggedIn()) {
                        requireLogin();
                        return;
                    }

                    Intent intent = new Intent();

                    intent.putExtra("type", "attendees");
                    intent.putExtra("typeid", attendeeId);
                    intent.putExtra("eventid", attendee.getString("eventid"));
                    // The joined name serves both as the displayTitle extra and as the navigation
                    // title.
                    String displayTitle = StringUtils.joinNames(attendee.getString("firstname"), attendee.getString("name"));
                    intent.putExtra("displayTitle", displayTitle);

                    Navigator.navigate(getActivity(), intent, Navigator.NOTES, displayTitle);
                    Analytics.tracker.track("notes", "attendees", attendeeId);
                }

            }, ViewUtils.getTintedDrawable(getActivity(), R.drawable.icon_notes_agenda, Translations.getColor("actionImageOverlayColor"))).setBackgroundDrawable(ViewUtils.defaultBackground());

        }

        // Unlike the other message cells, login is checked here while the view is built, so
        // logged-out users never see this cell and its click needs no check; the launcher lookup
        // does not filter by event.
        if (Database.count("launchers", "moduletypeid", "78") > 0 && UserSession.isLoggedIn(getActivity()) && attendee.getValue("allowmessaging", "0").equals("1")) {
            // Falls back to "Messages" when the first type "78" launcher has no title.
            final String label = Database.getFirst("launchers", "moduletypeid", "78").getValue("title", "Messages");
            ViewUtils.addActionCell(rootView, label, new OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.putExtra("attendeeid", attendee.getString("id"));
                    Navigator.navigate(getActivity(), intent, Navigator.MESSAGES, label);
                }
            }, ViewUtils.getTintedDrawable(getActivity(), R.drawable.icon_meet_request, Translations.getColor("actionImageOverlayColor")))
            .setBackgroundDrawable(ViewUtils.defaultBackground());
        }

        // parse docs
        for (final DataRecord d : Database.getRecords("confbag", "itemtable == 'attendees' AND tableid", attendeeId)) {

            // One cell is added for each confbag row linked to this attendee, titled from its
            // document link.
            String t = DocumentUtils.getDocumentTitle(d.getString("documentlink"));
            ViewUtils.addActionCell(rootView, t, new OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (PermissionUtils.needsPermission(getActivity())) {
                        // queue the document and ask for storage permission first
                        pendingDownloads.add(new PendingDownload(80, d.getString("documentlink")));
                        PermissionUtils.requestPermission(getActivity(), 80);
                    } else {
                        IntentUtils.openDocument(getActivity(), d.getString("documentlink"));
                    }
                }
            }, ViewUtils.getTintedDrawable(getActivity(), R.drawable.icon_attachment, Translations.getColor("actionImageOverlayColor"))).setBackgroundDrawable(ViewUtils.defaultBackground());
        }

        // Both are keyed by the table name "attendees" and this attendee's id.
        ViewUtils.addFavorites(this, "attendees", attendeeId, rootView);
        ViewUtils.addSocialBar(this, "attendees", attendee.getString("id"), rootView);

        return rootView;

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // For both handled ids, the event still goes on to the superclass, and its return value is
        // returned.
        switch (item.getItemId()) {
            case 5333:
                // Opens the attendee details target with the same type, id, event and joined-name
                // extras that the notes action sends.
                Intent intent = new Intent();

                intent.putExtra("type", "attendees");
                intent.putExtra("typeid", attendee.getString("id"));
                intent.putExtra("eventid", attendee.getString("eventid"));
                String displayTitle = StringUtils.joinNames(attendee.getString("firstname"), attendee.getString("name"));
                intent.putExtra("displayTitle", displayTitle);

                Navigator.navigate(getActivity(), intent, Navigator.ATTENDEE_DETAILS, displayTitle);

                break;
            case 5346:
                shareAttendee();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {

        super.onResume();
        // Each resume logs an "exit" event for this attendee and releases the action helper when
        // one was created.
        Analytics.tracker.track("exit", "attendees", attendeeId);
        if (actionHelper != null)
            actionHelper.release();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
        // Saved under "id", the key onCreateView reads from the saved state when the arguments
        // lack one.
        outState.putString("id", attendeeId);
    }

    public void shareAttendee() {

        // The shared text holds only the first name and last name; the event title comes from the
        // current event session.
        String text = attendee.getString("firstname") + " " + attendee.getString("name");
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_SUBJECT, EventSession.getInstance().getEventTitle(getActivity()));
        share.putExtra(Intent.EXTRA_TEXT, text);
        ShareUtils.shareText(getActivity(), Translations.get("attendee_action_share"), text, null);
        // The share is logged against this attendee's id.
        Analytics.tracker.track("share", "attendees", attendeeId);

    }

}
