package com.gardemex.jambite.messaging;

/**
 * Holds one campaign's id, title, description, image URL, rate and balance, readable only through
 * getters. The rate is a primitive that reads 0 when unset, while id and balance stay null.
 */
public class CourseCampaignRS {
    private Integer id;
    private String title;
    private String description;
    private String imageUrl;
    private int rate;
    private Integer balance;

    public Integer getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public int getRate() {
        return rate;
    }

    public Integer getBalance() {
        return balance;
    }
}
