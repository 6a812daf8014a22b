/*
 * Holds the string keys shared by the rating screen's arguments and its submit result record, plus
 * the status and error values that RatingReviewFragment compares against.
 */
package app.rating;

public final class RatingConstants {
    /**
     * handleSubmitResult reads KEY_STATUS and expects one of the two status values below; any
     * other value ends in a generic error toast.
     */
    public static final String RATING_REVIEW_KEY_STATUS = "KEY_STATUS";
    public static final String RATING_REVIEW_STATUS_SUCCESS = "STATUS_SUCCESS";
    public static final String RATING_REVIEW_STATUS_FAILED = "STATUS_FAILED";


    public static final String RATING_REVIEW_KEY_NAME = "KEY_NAME";
    public static final String RATING_REVIEW_KEY_COMPANY = "KEY_COMPANY";
    public static final String RATING_REVIEW_KEY_FUNCTION = "KEY_FUNCTION";
    public static final String RATING_REVIEW_KEY_IMAGE_URL = "KEY_IMAGE_URL";

    public static final String RATING_REVIEW_KEY_ERROR = "KEY_ERROR";
    public static final String RATING_REVIEW_ERROR_ALREADY_RATED = "ERROR_ALREADY_RATED";

    /**
     * Argument keys that decide whether the screen opens and which inputs it shows; the fragment
     * reads a missing boolean as false.
     */
    public static final String RATING_REVIEW_KEY_TYPE = "KEY_TYPE";
    public static final String RATING_REVIEW_KEY_ID = "KEY_ID";
    public static final String RATING_REVIEW_KEY_ALLOW_RATING = "KEY_ALLOW_RATING";
    public static final String RATING_REVIEW_KEY_ALLOW_REVIEW = "KEY_ALLOW_REVIEW";
    public static final String RATING_REVIEW_KEY_SHOW_REVIEW = "KEY_SHOW_REVIEW";
    public static final String RATING_REVIEW_KEY_SHOW_RATING = "KEY_SHOW_RATING";
    public static final String RATING_REVIEW_KEY_ALLOW_ANONYMOUS = "KEY_ALLOW_ANONYMOUS";
    public static final String RATING_REVIEW_KEY_MODERATION = "KEY_MODERATION";
    public static final String RATING_REVIEW_KEY_SHOW_DETAIL = "KEY_SHOW_DETAIL";
}
