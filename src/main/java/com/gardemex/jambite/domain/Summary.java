/*
 * Holds the state of one answered question for a summary: the question, the chosen answer, its
 * number, explanation text, image paths, tag and rating, a loaded flag and a remaining count. It
 * is Parcelable, but writeToParcel and the private Parcel constructor carry only the
 * QuestionItemRS. Every other field therefore comes back as null, false or zero after a parcel
 * round trip.
 */
package com.gardemex.jambite.domain;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.gardemex.jambite.messaging.QuestionItemRS;

public class Summary implements Parcelable {
    private final static String TAG = "Summary";

    String selectedAnswer;
    QuestionItemRS question;
    String questionNumber;
    private String explanationImagePath;
    private String explanationText;
    private String explanationTag;
    private String explanationTagImagePath;
    /**
     * Boxed, so it stays null until set, and callers that unbox it must check for null first.
     */
    private Integer explanationRating;
    boolean explanationLoaded;
    int totalLeft;

    public String getSelectedAnswer() {
        return selectedAnswer;
    }

    public void setSelectedAnswer(String selectedAnswer) {
        this.selectedAnswer = selectedAnswer;
    }

    public QuestionItemRS getQuestion() {
        return question;
    }

    public void setQuestion(QuestionItemRS question) {
        this.question = question;
    }

    public String getQuestionNumber() {
        return questionNumber;
    }

    public void setQuestionNumber(String questionNumber) {
        this.questionNumber = questionNumber;
    }

    public boolean isExplanationLoaded() {
        return explanationLoaded;
    }

    public void setExplanationLoaded(boolean explanationLoaded) {
        this.explanationLoaded = explanationLoaded;
    }

    public int getTotalLeft() {
        return totalLeft;
    }

    public void setTotalLeft(int totalLeft) {
        this.totalLeft = totalLeft;
    }

    // Parcelling part
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Any exception from writeValue, such as for a value type Parcel cannot write, is logged
        // at debug level and swallowed, so the caller is not told.
        try {
            out.writeValue(question);
        }catch(Exception e) {
            Log.d(TAG, e.getMessage());
        }
    }

    /**
     * Required by the Parcelable contract. newArray only allocates, and createFromParcel defers to
     * the private constructor.
     */
    public static final Parcelable.Creator<Summary> CREATOR
            = new Parcelable.Creator<Summary>() {
        public Summary createFromParcel(Parcel in) {
            return new Summary(in);
        }

        public Summary[] newArray(int size) {
            return new Summary[size];
        }
    };

    /**
     * Reads back the single value that writeToParcel wrote. Reads here must stay in the same order
     * and number as the writes there.
     */
    private Summary(Parcel in) {
        question = (QuestionItemRS)in.readValue(null);
    }
    public Summary(){}

    public String getExplanationText() {
        return explanationText;
    }

    public void setExplanationText(String explanationText) {
        this.explanationText = explanationText;
    }

    public String getExplanationImagePath() {
        return explanationImagePath;
    }

    public void setExplanationImagePath(String explanationImagePath) {
        this.explanationImagePath = explanationImagePath;
    }

    public String getExplanationTag() {
        return explanationTag;
    }

    public void setExplanationTag(String explanationTag) {
        this.explanationTag = explanationTag;
    }

    public Integer getExplanationRating() {
        return explanationRating;
    }

    public void setExplanationRating(Integer explanationRating) {
        this.explanationRating = explanationRating;
    }

    public String getExplanationTagImagePath() {
        return explanationTagImagePath;
    }

    public void setExplanationTagImagePath(String explanationTagImagePath) {
        this.explanationTagImagePath = explanationTagImagePath;
    }
}
