/*
 * Response that adds a list of PrivateDiscussionItemRS nodes to MessageRS. The nodes list starts
 * empty, and setNodes replaces the reference.
 */
package com.gardemex.jambite.messaging.gist;

import com.gardemex.jambite.messaging.MessageRS;

import java.util.ArrayList;

public class PrivateDiscussionRS extends MessageRS
{

    private ArrayList<PrivateDiscussionItemRS> nodes = new ArrayList<PrivateDiscussionItemRS>();

    public ArrayList<PrivateDiscussionItemRS> getNodes() {
        return nodes;
    }

    public void setNodes(ArrayList<PrivateDiscussionItemRS> nodes) {
        this.nodes = nodes;
    }
}
