/*
 * Response that carries a list of ForumItemRS entries. The list starts empty, so getForums returns
 * a list until setForums replaces it.
 */
package com.gardemex.jambite.messaging.gist;

import com.gardemex.jambite.messaging.MessageRS;

import java.util.ArrayList;

public class ForumRS extends MessageRS
{
    ArrayList<ForumItemRS> forums = new ArrayList<ForumItemRS>();

    public ArrayList<ForumItemRS> getForums() {
        return forums;
    }

    public void setForums(ArrayList<ForumItemRS> forums) {
        this.forums = forums;
    }


}
