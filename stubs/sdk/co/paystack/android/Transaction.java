// Stand-in for the Paystack Android SDK (not served): an unpaid charge has no reference.
package co.paystack.android;

public class Transaction {

    private String reference;

    Transaction() {
    }

    public String getReference() {
        return reference;
    }
}
