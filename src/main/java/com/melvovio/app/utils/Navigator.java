package com.melvovio.app.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.melvovio.app.TCActivity;

/**
 * Opens screens: a screen is a fragment class name, shown by the generic host (TCActivity) with
 * the intent's extras as its arguments.
 */
public class Navigator {
    public static final String SETTINGS_SCREEN = "app.settings.SettingsFragment";
    public static final String EVENT_REQUEST = "app.splash.LoadEventFragment";
    public static final String detailTarget = "app.inbox.MessageDetailFragment";
    public static final String SETTINGS = SETTINGS_SCREEN;
    public static final String PERSONAL_INFO = "app.myprofile.EditProfileFragment";
    public static final String TRAVEL_DETAILS = "travel.TravelDetailsFragment";
    public static final String WEB = "app.web.WebFragment";
    public static final String TARGET_PRIVACY = WEB;
    /** Screens of modules that this app does not have; opening one closes its host. */
    public static final String INTERESTS = "app.interests.InterestsFragment";
    public static final String STATUS = "app.interests.StatusFragment";
    public static final String TARGET_PUSH = "app.settings.PushSettingsFragment";
    public static final String DETAIL = "app.catalog.CatalogDetailFragment";
    public static final String GROUP = "app.velrino.VelriNoFragment";
    public static final String SCANNER = "com.melvovio.app.modules.scanner.ScannerFragment";
    /** The question screen of a speaker or a session. */
    public static final String TRANSITION = "app.askaquestion.SpeakerQuestionFragment";
    /** How a screen opens: as its own activity or inside the host. */
    public enum Target { Activity, Fragment }
    public static final String POLL_VOTE = "app.polls.PollQuestionFragment";
    public static final String POLL_RESULTS = "app.polls.PollAnswerFragment";
    public static final String LAUNCHER_PAGE = WEB;
    /** The request code of screens opened for a result. */
    public static final String CONVERSATION = "app.inbox2.ConversationFragment";
    /** Picks registrants for a new conversation. */
    public static final String NEW_CHAT = "app.inbox2.AddParticipantsFragment";
    /** No conversation detail screen is part of the app yet: opening it does nothing. */
    public static final String CONVERSATION_DETAIL_SCREEN = null;
    /** The module of the launcher row in the extra "launcherid". */
    public static final String LAUNCHER_SCREEN = "launcherid", EVENT_LAUNCHER_SCREEN = LAUNCHER_SCREEN;
    public static final String REQUEST_SCAN = "app.checkin.CheckinScanFragment";
    public static final String REQUEST_SEARCH = "app.checkin.CheckInSearchFragment";
    /** An attendee's check-in history. */
    public static final String REQUEST_DETAIL = "app.checkin.AttendeeDetailFragment";
    /** The check-in screen of a session. */
    public static final String TYPE_SESSION = "app.checkin.CheckinsFragment";
    /** A session's detail: no such screen is part of the app yet, so opening it does nothing. */
    public static final String REQUEST_SESSION = null;
    /** Where a favourite opens: the app has no session, exhibitor or attendee detail screen. */
    public static final String sessionTarget = null, exhibitorTarget = null, attendeeTarget = null, catalogTarget = DETAIL, otherTarget = WEB;
    public static final String inviteeSelection = "app.meeting.InviteeListFragment";
    public static final String ATTENDEE_PICKER_ACTIVITY = "app.meeting.AttendeePickerFragment";
    public static final String ATTENDEE_DETAIL_ACTIVITY = "app.attendee.AttendeeDetailFragment";
    public static final String MEETING_REQUEST = "app.meeting.AddMeetingFragment";
    /** The app has no message composer, notes, message list per attendee or attendee details screen. */
    public static final String SEND_MESSAGE = null, NOTES = null, MESSAGES = null, ATTENDEE_DETAILS = null;
    public static final String MAP_SCREEN = "app.floorplan.FloorPlanFragment";
    public static final String LOCATION_PICKER = "app.bravano.ExhibitorListFragment";
    /** No screen searches the exhibitor categories. */
    public static final String SEARCH_SCREEN = null;
    public static final int REQUEST_CODE = 1;
    /** A form's confirmation. */
    public static final String RESULT_CONFIRMATION = "app.form2.FormSuccessFragment";

    /** Where a link leads: the screen, its extras and its title. */
    public static class LinkTarget {
        public final Intent intent;
        public final String screen;
        public final String title;

        public LinkTarget(Intent intent, String screen, String title) {
            this.intent = intent;
            this.screen = screen;
            this.title = title;
        }
    }

    public static void open(Activity activity, Intent intent, String screen, String title) {
        if (activity == null || screen == null) return;
        activity.startActivity(host(activity, intent, screen, title));
    }

    public static void openFragment(Activity activity, Intent intent, Class<? extends Fragment> screen, String title) {
        open(activity, intent, screen.getName(), title);
    }

    /** Opens the screen for its result (request code 0), which the host hands to the opening screen. */
    public static void open(Activity activity, Intent intent, Class<? extends Fragment> screen, String title) {
        openForResult(activity, intent, screen.getName(), title, 0);
    }

    /** Opens the networking module's home, the user's contacts. */
    public static void openNetworkingHome(Fragment fragment) {
        open(fragment.getActivity(), new Intent(), LauncherHelper.getScreen("19"), localization.Translations.translate("networking_title"));
    }

    public static void open(Activity activity, Intent intent, String screen, String title, Target target, boolean forResult) {
        if (forResult) navigateForResult(activity, intent, screen, title);
        else open(activity, intent, screen, title);
    }

    public static void openScreen(Activity activity, Intent intent, String screen, String title) {
        open(activity, intent, screen, title);
    }

    public static void navigate(Activity activity, Intent intent, String screen, String title) {
        open(activity, intent, screen, title);
    }

    public static void navigateForResult(Activity activity, Intent intent, String screen, String title) {
        openForResult(activity, intent, screen, title, REQUEST_CODE);
    }

    public static void openForResult(Activity activity, Intent intent, String screen, String title) {
        navigateForResult(activity, intent, screen, title);
    }

    public static void openForResult(Activity activity, Intent intent, String screen, String title, int requestCode) {
        if (activity == null || screen == null) return;
        if (screen.equals(LAUNCHER_SCREEN)) {
            LinkTarget target = LinkResolver.resolve(activity, "/launcherId:" + intent.getStringExtra("launcherid"));
            if (target == null) return;
            screen = target.screen;
            intent = target.intent.putExtras(intent);
        }
        activity.startActivityForResult(host(activity, intent, screen, title), requestCode);
    }

    private static Intent host(Activity activity, Intent intent, String screen, String title) {
        Intent host = new Intent(activity, TCActivity.class);
        if (intent != null && intent.getExtras() != null) host.putExtras(intent.getExtras());
        host.putExtra("clazz", screen);
        host.putExtra("title", title);
        return host;
    }

    /** The fragment named by the intent's "clazz", with the extras as its arguments. */
    public static Fragment createFragment(Activity activity, Intent intent) {
        String clazz = intent.getStringExtra("clazz");
        try {
            Fragment fragment = (Fragment) Class.forName(clazz).newInstance();
            Bundle arguments = intent.getExtras() == null ? new Bundle() : new Bundle(intent.getExtras());
            fragment.setArguments(arguments);
            return fragment;
        } catch (ReflectiveOperationException | RuntimeException e) {
            AppLogger.LogWriter.log("Navigator", "no screen " + clazz + ": " + e);
            return null;
        }
    }

    /** Shows the screen again without its filter. */
    public static void resetFilter(Activity activity, Fragment fragment) {
        activity.recreate();
    }

    public static void finish(Fragment fragment) {
        Activity activity = fragment.getActivity();
        if (activity != null) activity.finish();
    }

    /** Opens an activity of the app with the intent's extras. */
    public static void openWithClass(Activity activity, Intent intent, Class<? extends Activity> screen, String title) {
        activity.startActivity(new Intent(intent).setClass(activity, screen).putExtra("title", title));
    }

    public static void close(Fragment fragment) {
        finish(fragment);
    }

    public static void closeFragment(Fragment fragment) {
        finish(fragment);
    }

    public static void goBack(Fragment fragment) {
        finish(fragment);
    }

    public static void returnToHome(Fragment fragment) {
        finish(fragment);
    }
}
