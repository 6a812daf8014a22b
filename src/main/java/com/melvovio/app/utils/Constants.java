/*
 * Holds translation keys for the ask-a-question screens, plus a few plain English messages and
 * role values.
 */
package com.melvovio.app.utils;

/** Translation keys of the help screens' texts. */
public class Constants {
    /**
     * Each help action has a TITLE key and a matching DESCRIPTION key.
     */
    public static final String LIKE_TITLE = "askaquestion_help_like_title";
    public static final String LIKE_DESCRIPTION = "askaquestion_help_like_text";
    public static final String DISLIKE_TITLE = "askaquestion_help_dislike_title";
    public static final String DISLIKE_DESCRIPTION = "askaquestion_help_dislike_text";
    public static final String APPROVE_QUESTION_TITLE = "askaquestion_help_approve_title";
    public static final String APPROVE_QUESTION_DESCRIPTION = "askaquestion_help_approve_text";
    public static final String DENY_QUESTION_TITLE = "askaquestion_help_deny_title";
    public static final String DENY_QUESTION_DESCRIPTION = "askaquestion_help_deny_text";
    public static final String SEND_TO_SPEAKER_TITLE = "askaquestion_help_send_to_speaker_title";
    public static final String SEND_TO_SPEAKER_DESCRIPTION = "askaquestion_help_send_to_speaker_text";
    public static final String SENT_TO_SCREEN_TITLE = "askaquestion_help_sent_to_screen_title";
    public static final String SENT_TO_SCREEN_DESCRIPTION = "askaquestion_help_sent_to_screen_text";
    public static final String MARK_AS_ANSWERED_TITLE = "askaquestion_help_mark_answered_title";
    public static final String MARK_AS_ANSWERED_DESCRIPTION = "askaquestion_help_mark_answered_text";

    /**
     * These keys label the two tabs, ask and questions, in that order.
     */
    public static final String firstTabTitle = "askaquestion_tab_ask";
    public static final String secondTabTitle = "askaquestion_tab_questions";
    public static final String contentNotAvailableKey = "ask_a_question_label_content_unavailable";
    public static final String LABEL_ANONYMOUS = "askaquestion_label_anonymous";
    public static final String LABEL_ANSWER_HINT = "askaquestion_placeholder_answer";
    public static final String LABEL_NO_ANSWER_HINT = "askaquestion_label_no_answer";
    public static final String LABEL_ANSWER_SUBMITTED = "askaquestion_alert_answer_submitted";
    /**
     * This key belongs to the general group, not the askaquestion one.
     */
    public static final String LABEL_NO_CONNECTION = "general_alert_message_please_check_your_connection";
    public static final String LABEL_SUBMIT = "askaquestion_action_submit";
    /**
     * This is literal message text, not a translation key like most of its neighbours.
     */
    public static final String MESSAGE_EMPTY_ANSWER = "Please enter an answer.";
    public static final String LABEL_QUESTION_HINT = "askaquestion_placeholder_question";
    public static final String LABEL_QUESTION_SUBMITTED = "askaquestion_alert_question_submitted";
    /**
     * Also literal message text, like MESSAGE_EMPTY_ANSWER.
     */
    public static final String MESSAGE_EMPTY_QUESTION = "Please enter a question.";
    /**
     * These two are plain role values, not translation keys.
     */
    public static final String ROLE_SPEAKER = "speaker";
    public static final String ROLE_ATTENDEE = "attendee";
    /** How the question screens ask the backend for a question. */
    public static final String VIEW_TYPE = "app";
}
