// Stand-in for the Paystack Android SDK (not served): the details of one card charge.
package co.paystack.android.model;

public class Charge {

    private Card card;
    private String email;
    private int amount;

    public Card getCard() {
        return card;
    }

    public void setCard(Card card) {
        this.card = card;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }
}
