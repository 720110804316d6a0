package com.gardemex.jambite.domain;

/**
 * One recharge card entered for payment; the screen also uses one with card "Total" for the sum.
 */
public class RechargeCard {

    private String card;
    private String pin;
    private Integer amount;
    private Long networkId;

    public String getCard() {
        return card;
    }

    public void setCard(String card) {
        this.card = card;
    }

    public String getPin() {
        return pin;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    public Integer getAmount() {
        return amount;
    }

    public void setAmount(Integer amount) {
        this.amount = amount;
    }

    public Long getNetworkId() {
        return networkId;
    }

    public void setNetworkId(Long networkId) {
        this.networkId = networkId;
    }
}
