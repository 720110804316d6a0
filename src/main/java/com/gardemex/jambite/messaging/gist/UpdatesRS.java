/*
 * Response that adds a list of UpdatesItemRS nodes to MessageRS. The list starts empty, and
 * setNodes replaces the reference.
 */
package com.gardemex.jambite.messaging.gist;

import com.gardemex.jambite.messaging.MessageRS;

import java.util.ArrayList;

public class UpdatesRS extends MessageRS
{

    private ArrayList<UpdatesItemRS> nodes = new ArrayList<UpdatesItemRS>();

    public ArrayList<UpdatesItemRS> getNodes()
    {
        return nodes;
    }

    public void setNodes(ArrayList<UpdatesItemRS> nodes)
    {
        this.nodes = nodes;
    }

}
