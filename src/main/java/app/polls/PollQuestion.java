/*
 * Holds one poll question as Gson fills it from JSON: the keys questionvotecount, questionid,
 * question and options map onto fields, and the vote count stays a string as received.
 */
package app.polls;

import com.google.gson.annotations.SerializedName;
import com.melvovio.app.modules.voting.Option;

import java.util.List;

public class PollQuestion {

    /**
     * PollAnswerFragment shows this string followed by the translated votes label, so it is
     * displayed without parsing.
     */
    @SerializedName("questionvotecount")
    private String voteCount;
    @SerializedName("questionid")
    private String questionId;
    @SerializedName("question")
    private String question;
    @SerializedName("options")
    private List<Option> options;

    /**
     * Returns the stored list itself; PollAnswerFragment hands it straight to its adapters and pie
     * chart.
     */
    public List<Option> getOptions() {
        return options;
    }

    public String getQuestion() {
        return question;
    }

    public void setQuestion(String question) {
        this.question = question;
    }

    public void setVoteCount(String voteCount) {
        this.voteCount = voteCount;
    }

    public void setOptions(List<Option> options) {
        this.options = options;
    }


    public void setQuestionId(String questionId) {
        this.questionId = questionId;
    }

    public String getVoteCount() {
        return voteCount;
    }

    public String getQuestionId() {
        return questionId;
    }

    // The value is accepted but not stored.
    public void setQuestionType(String questionType) {}
}
