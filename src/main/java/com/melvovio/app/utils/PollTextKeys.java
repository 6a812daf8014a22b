/*
 * Translation keys for the poll screens' labels, actions and alerts. Most start with "voting_",
 * while the OK button, the generic error and the connection message reuse shared "general_" keys.
 */
package com.melvovio.app.utils;

/** Translation keys of the poll screens. */
public class PollTextKeys {
    public static final String AUTO_REFRESH = "voting_label_auto_refresh";
    public static final String DAY = "voting_label_day";
    public static final String DAYS = "voting_label_days";
    /**
     * The confirm button of poll dialogs uses the app-wide OK key.
     */
    public static final String DIALOG_CONFIRM = "general_alert_button_ok";
    public static final String GENERIC_ERROR = "general_alert_message_something_wrong";
    /**
     * Alias of GENERIC_ERROR; both names resolve to the same key.
     */
    public static final String GENERAL_ERROR = GENERIC_ERROR;
    public static final String LIVE_POLLING = "voting_label_live_polling";
    public static final String LOAD_ERROR = "voting_alert_message_load_error";
    public static final String NEXT = "voting_action_next";
    /**
     * The connection warning is shared with other screens through a general key.
     */
    public static final String NO_CONNECTION = "general_alert_message_please_check_your_connection";
    public static final String OF = "voting_label_of";
    /**
     * Alias of OF; both constants refer to the same key.
     */
    public static final String QUESTION_OF = OF;
    public static final String PARTICIPANTS = "voting_label_participants";
    public static final String POLLS_NOT_AVAILABLE = "voting_label_polls_not_available";
    public static final String PREVIOUS = "voting_action_previous";
    public static final String RESULTS = "voting_title_results";
    public static final String SELECT_OPTION = "voting_alert_message_select_option";
    public static final String STARTS_IN = "voting_label_starts_in";
    public static final String STATUS_CLOSED = "voting_label_closed";
    public static final String STATUS_CLOSED_VOTED = "voting_label_closed_voted";
    public static final String STATUS_OPEN = "voting_label_open";
    public static final String STATUS_OPEN_VOTED = "voting_label_open_voted";
    public static final String VIEW_RESULT = "voting_action_view_result";
    public static final String VOTE = "voting_action_vote";
    public static final String VOTES = "voting_label_votes";
    public static final String VOTE_NOW = "voting_action_vote_now";
}
