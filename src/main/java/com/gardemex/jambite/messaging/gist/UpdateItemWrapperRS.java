/*
 * Plain holder that pairs one UpdatesItemRS node with a Boolean success flag; unlike the list
 * responses, it does not extend MessageRS.
 */
package com.gardemex.jambite.messaging.gist;

public class UpdateItemWrapperRS
{
    private UpdatesItemRS node;
    private Boolean success;

    public UpdatesItemRS getNode() {
        return node;
    }

    public void setNode(UpdatesItemRS node) {
        this.node = node;
    }

    public Boolean getSuccess() {
        return success;
    }

    public void setSuccess(Boolean success) {
        this.success = success;
    }
}
