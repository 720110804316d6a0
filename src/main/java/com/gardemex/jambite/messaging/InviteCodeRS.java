/*
 * Pairs an invite code string with a boxed Long time value; both stay null until their setters
 * run, so getTimeGottenInvite can return null.
 */
package com.gardemex.jambite.messaging;

/**
 * DTO for an invite code response
 */
public class InviteCodeRS {
    private String code;
    private Long timeGottenInvite;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public Long getTimeGottenInvite() {
        return timeGottenInvite;
    }

    public void setTimeGottenInvite(Long timeGottenInvite) {
        this.timeGottenInvite = timeGottenInvite;
    }
}
