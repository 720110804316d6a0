/*
 * Holds a single search tag name with a plain getter and setter.
 */
package com.gardemex.jambite.messaging;

public class SearchTagDTO {

    String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
