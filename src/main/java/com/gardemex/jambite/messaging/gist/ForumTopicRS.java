/*
 * Response that adds a list of ForumTopicItemRS nodes to the MessageRS fields. The list starts
 * empty, and setNodes swaps in another list.
 */
package com.gardemex.jambite.messaging.gist;

import com.gardemex.jambite.messaging.MessageRS;

import java.util.ArrayList;

public class ForumTopicRS extends MessageRS
{
    private ArrayList<ForumTopicItemRS> nodes = new ArrayList<ForumTopicItemRS>();

    public ArrayList<ForumTopicItemRS> getNodes() {
        return nodes;
    }

    public void setNodes(ArrayList<ForumTopicItemRS> nodes) {
        this.nodes = nodes;
    }
}
