package com.alvenix.fiyta.bean;

/**
 * One transaction of a card on the watch's secure element: amount in cents, type "1" is a
 * top-up, anything else a payment.
 */
public class seData {
    String transaction_time;
    String transaction_amount;
    String transaction_status;
    String transaction_type;

    public String getTransaction_time() {
        return transaction_time;
    }

    public String getTransaction_amount() {
        return transaction_amount;
    }

    public String getTransaction_status() {
        return transaction_status;
    }

    public String getTransaction_type() {
        return transaction_type;
    }
}
