/*
 * Id and name only; toString returns the name, so list widgets show it.
 */
package com.gardemex.jambite.messaging;

public class BankItemRS {
    private Integer id;
    private String name;

    public Integer getId() {
        return id;
    }

    @Override
    public String toString() {
        return name;
    }
}
