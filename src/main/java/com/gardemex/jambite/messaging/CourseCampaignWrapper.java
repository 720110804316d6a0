package com.gardemex.jambite.messaging;

/**
 * Pairs one campaign with an int status that reads 0 when unset.
 */
public class CourseCampaignWrapper {
    private CourseCampaignRS campaign;
    private int status;

    public CourseCampaignRS getCampaign() {
        return campaign;
    }

    public int getStatus() {
        return status;
    }
}
