package com.alvenix.fiyta.bean;

/**
 * An order made by the order system: signedData is the payment order string, snbOrderNo the
 * order's number.
 */
public class OrderData {
    String signedData;
    String snbOrderNo;

    public String getSignedData() {
        return signedData;
    }

    public String getSnbOrderNo() {
        return snbOrderNo;
    }
}
