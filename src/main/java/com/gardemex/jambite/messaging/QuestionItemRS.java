/*
 * Holds one question: its text, options A to E, the answer, a main image, comprehension and
 * instruction text, per-option image flags, paths and Svg strings, and explanation fields.
 * setItems fills all of them from a stored Question and its QuestionTag rows, giving a question
 * read from the database the same shape as one from the network. The getters and setters then read
 * or change each field on its own. Because the class is Serializable, every field type must stay
 * serializable too. The HashMaps of Double and String values are, and adding a field of a
 * non-serializable type would make serialization fail.
 */
package com.gardemex.jambite.messaging;

import com.gardemex.jambite.domain.Question;
import com.gardemex.jambite.domain.QuestionTag;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A question as the server sends it. Serializable so that Summary can put it in a Parcel.
 */
public class QuestionItemRS implements Serializable {

    /**
     * Gson matches JSON keys to these field names, not to the accessors, so renaming a field
     * changes which key fills it. id is boxed and stays null when absent.
     */
    private Long id;
    private String question;
    private String optionA;
    private String optionB;
    private String optionC;
    private String optionD;
    private String optionE;
    /**
     * Kept as free text; nothing in the class checks that it names one of the options.
     */
    private String answer;
    private String imagePath;
    private String comprehension;
    private String instruction;
    /**
     * Each option has a has-image flag, a path and, further down, an Svg string; the flags are
     * primitives that read false when unset, the strings null.
     */
    private boolean ahasImage;
    private String aimagePath;
    private boolean bhasImage;
    private String bimagePath;
    private boolean chasImage;
    private String cimagePath;
    private boolean dhasImage;
    private String dimagePath;
    private boolean ehasImage;
    private String eimagePath;
    private String explanationText;
    private String explanationImagePath;
    private String explanationTag;
    private String explanationTagImagePath;
    /**
     * An int, so an unset rating reads 0.
     */
    private int explanationRating;
    /**
     * imageSvg sits beside imagePath, and aimageSvg to eimageSvg beside the option paths; setItems
     * copies both forms separately.
     */
    private String imageSvg;
    private String aimageSvg;
    private String bimageSvg;
    private String cimageSvg;
    private String dimageSvg;
    private String eimageSvg;
    private boolean reportQuestion;
    /**
     * Each tag as Gson reads an untyped map: "id" and "question" as Double, "name" as String.
     */
    private List<HashMap<String, Object>> tags = new ArrayList<HashMap<String, Object>>();

    /**
     * Copies a stored question and turns its stored tags into the maps the server would send.
     */
    public void setItems(Question q, ArrayList<QuestionTag> questionTags) {
        // q must not be null, since the first getter call would throw. Every scalar field is
        // overwritten, with null where q holds null, so values set earlier through setters are
        // lost.
        id = q.getId();
        question = q.getQuestion();
        optionA = q.getOptionA();
        optionB = q.getOptionB();
        optionC = q.getOptionC();
        optionD = q.getOptionD();
        optionE = q.getOptionE();
        answer = q.getAnswer();
        imagePath = q.getImagePath();
        comprehension = q.getComprehension();
        instruction = q.getInstruction();
        // Each flag and its path are copied independently, so whatever combination q holds, such
        // as a true flag with a null path, is kept as is.
        ahasImage = q.getAhasImage();
        aimagePath = q.getAimagePath();
        bhasImage = q.getBhasImage();
        bimagePath = q.getBimagePath();
        chasImage = q.getChasImage();
        cimagePath = q.getCimagePath();
        dhasImage = q.getDhasImage();
        dimagePath = q.getDimagePath();
        ehasImage = q.getEhasImage();
        eimagePath = q.getEimagePath();
        explanationText = q.getExplanationText();
        explanationImagePath = q.getExplanationImagePath();
        explanationTag = q.getExplanationTag();
        explanationTagImagePath = q.getExplanationTagImagePath();
        explanationRating = q.getExplanationRating();
        imageSvg = q.getImageSvg();
        aimageSvg = q.getAimageSvg();
        bimageSvg = q.getBimageSvg();
        cimageSvg = q.getCimageSvg();
        dimageSvg = q.getDimageSvg();
        eimageSvg = q.getEimageSvg();
        reportQuestion = q.getReportQuestion();
        // A new list replaces the old one instead of clearing it, so a list obtained earlier from
        // getTags keeps its old maps and is no longer this object's list.
        tags = new ArrayList<HashMap<String, Object>>();
        // questionTags must not be null; an empty list leaves tags empty. Each tag becomes its own
        // map in the list's order, and duplicate tags are kept.
        for (QuestionTag t : questionTags) {
            HashMap<String, Object> tag = new HashMap<String, Object>();
            // Ids are stored as Double because Gson reads every number in an untyped map as
            // Double, so code that casts a tag's "id" or "question" to Double works for both
            // sources. Tag id 42 is stored as 42.0, and every id up to 2^53 converts exactly.
            // getTagId and getQuestionId must not return null, since doubleValue is called on
            // their results.
            tag.put("id", t.getTagId().doubleValue());
            tag.put("question", t.getQuestionId().doubleValue());
            // The name is stored as given, null included, since HashMap accepts null values.
            tag.put("name", t.getName());
            tags.add(tag);
        }
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getQuestion() {
        return question;
    }

    public void setQuestion(String question) {
        this.question = question;
    }

    public String getOptionA() {
        return optionA;
    }

    public void setOptionA(String optionA) {
        this.optionA = optionA;
    }

    public String getOptionB() {
        return optionB;
    }

    public void setOptionB(String optionB) {
        this.optionB = optionB;
    }

    public String getOptionC() {
        return optionC;
    }

    public void setOptionC(String optionC) {
        this.optionC = optionC;
    }

    public String getOptionD() {
        return optionD;
    }

    public void setOptionD(String optionD) {
        this.optionD = optionD;
    }

    public String getOptionE() {
        return optionE;
    }

    public void setOptionE(String optionE) {
        this.optionE = optionE;
    }

    public String getAnswer() {
        return answer;
    }

    public void setAnswer(String answer) {
        this.answer = answer;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public String getComprehension() {
        return comprehension;
    }

    public void setComprehension(String comprehension) {
        this.comprehension = comprehension;
    }

    public String getInstruction() {
        return instruction;
    }

    public void setInstruction(String instruction) {
        this.instruction = instruction;
    }

    public boolean getAhasImage() {
        return ahasImage;
    }

    public void setAhasImage(boolean ahasImage) {
        this.ahasImage = ahasImage;
    }

    public String getAimagePath() {
        return aimagePath;
    }

    public void setAimagePath(String aimagePath) {
        this.aimagePath = aimagePath;
    }

    public boolean getBhasImage() {
        return bhasImage;
    }

    public void setBhasImage(boolean bhasImage) {
        this.bhasImage = bhasImage;
    }

    public String getBimagePath() {
        return bimagePath;
    }

    public void setBimagePath(String bimagePath) {
        this.bimagePath = bimagePath;
    }

    public boolean getChasImage() {
        return chasImage;
    }

    public void setChasImage(boolean chasImage) {
        this.chasImage = chasImage;
    }

    public String getCimagePath() {
        return cimagePath;
    }

    public void setCimagePath(String cimagePath) {
        this.cimagePath = cimagePath;
    }

    public boolean getDhasImage() {
        return dhasImage;
    }

    public void setDhasImage(boolean dhasImage) {
        this.dhasImage = dhasImage;
    }

    public String getDimagePath() {
        return dimagePath;
    }

    public void setDimagePath(String dimagePath) {
        this.dimagePath = dimagePath;
    }

    public boolean getEhasImage() {
        return ehasImage;
    }

    public void setEhasImage(boolean ehasImage) {
        this.ehasImage = ehasImage;
    }

    public String getEimagePath() {
        return eimagePath;
    }

    public void setEimagePath(String eimagePath) {
        this.eimagePath = eimagePath;
    }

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

    public String getExplanationTagImagePath() {
        return explanationTagImagePath;
    }

    public void setExplanationTagImagePath(String explanationTagImagePath) {
        this.explanationTagImagePath = explanationTagImagePath;
    }

    public int getExplanationRating() {
        return explanationRating;
    }

    public void setExplanationRating(int explanationRating) {
        this.explanationRating = explanationRating;
    }

    public String getImageSvg() {
        return imageSvg;
    }

    public void setImageSvg(String imageSvg) {
        this.imageSvg = imageSvg;
    }

    public String getAimageSvg() {
        return aimageSvg;
    }

    public void setAimageSvg(String aimageSvg) {
        this.aimageSvg = aimageSvg;
    }

    public String getBimageSvg() {
        return bimageSvg;
    }

    public void setBimageSvg(String bimageSvg) {
        this.bimageSvg = bimageSvg;
    }

    public String getCimageSvg() {
        return cimageSvg;
    }

    public void setCimageSvg(String cimageSvg) {
        this.cimageSvg = cimageSvg;
    }

    public String getDimageSvg() {
        return dimageSvg;
    }

    public void setDimageSvg(String dimageSvg) {
        this.dimageSvg = dimageSvg;
    }

    public String getEimageSvg() {
        return eimageSvg;
    }

    public void setEimageSvg(String eimageSvg) {
        this.eimageSvg = eimageSvg;
    }

    public boolean getReportQuestion() {
        return reportQuestion;
    }

    public void setReportQuestion(boolean reportQuestion) {
        this.reportQuestion = reportQuestion;
    }

    /**
     * Returns the live list with mutable maps, and setItems swaps in a new list, so a caller's
     * reference reflects this object only until the next setItems.
     */
    public List<HashMap<String, Object>> getTags() {
        return tags;
    }
}
