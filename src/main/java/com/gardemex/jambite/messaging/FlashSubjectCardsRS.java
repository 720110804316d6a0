package com.gardemex.jambite.messaging;

import java.util.ArrayList;

/**
 * Holds one flash card: id, word, a single definition and a list of definitions, plus status,
 * seen, batch and index. The word and definitions are read-only, while status, seen, batch and
 * index have setters. Those four can therefore be changed after the card is built, while its
 * content fields cannot. The definitions list starts empty, and seen reads false until set.
 */
public class FlashSubjectCardsRS {
    private Long id;
    private String word;
    private String definition;
    private ArrayList<String> definitions = new ArrayList<>();
    private String status;
    private boolean seen;
    private Long batch;
    private Integer index;

    public Long getId() {
        return id;
    }

    public String getWord() {
        return word;
    }

    public String getDefinition() {
        return definition;
    }

    public ArrayList<String> getDefinitions() {
        return definitions;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public boolean getSeen() {
        return seen;
    }

    public void setSeen(boolean seen) {
        this.seen = seen;
    }

    public Long getBatch() {
        return batch;
    }

    public void setBatch(Long batch) {
        this.batch = batch;
    }

    public Integer getIndex() {
        return index;
    }

    public void setIndex(Integer index) {
        this.index = index;
    }
}
