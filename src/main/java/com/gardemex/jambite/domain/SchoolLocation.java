/*
 * Holds a location name and the list of schools under it. Equality, hashing and toString use only
 * the name.
 */
package com.gardemex.jambite.domain;

import java.util.ArrayList;
import java.util.List;

public class SchoolLocation {

    String name;

    /**
     * Starts as an empty list, so getSchools returns non-null until setSchools replaces the list.
     */
    List<SchoolName> schools = new ArrayList<>();

    public SchoolLocation() {}

    public SchoolLocation(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<SchoolName> getSchools() {
        return schools;
    }

    public void setSchools(List<SchoolName> schools) {
        this.schools = schools;
    }

    @Override
    public String toString() {
        return name ;
    }

    /**
     * Requires name to be set on this object. Two locations with the same name are equal whatever
     * their school lists hold.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SchoolLocation that = (SchoolLocation) o;
        return name.equals(that.name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }
}
