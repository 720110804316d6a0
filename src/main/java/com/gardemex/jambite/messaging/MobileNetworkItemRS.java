package com.gardemex.jambite.messaging;

import java.util.ArrayList;

/**
 * Holds a mobile network's id, name, expected number length and a list of integer amounts that
 * starts empty.
 */
public class MobileNetworkItemRS {
    private Long id;
    private String name;
    private int numberLength;
    private ArrayList<Integer> amounts = new ArrayList<>();

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getNumberLength() {
        return numberLength;
    }

    public ArrayList<Integer> getAmounts() {
        return amounts;
    }

    /**
     * Returns only the name, so widgets that render items by toString show the network name.
     */
    @Override
    public String toString() {
        return name;
    }
}
