/*
 * A Serializable holder for one transit card on the watch. Every value is kept as a string, so
 * numbers such as balance must be parsed before arithmetic, and the status fields are compared as
 * text.
 */
package com.alvenix.fiyta.bean;

import java.io.Serializable;

/**
 * A transit card on the watch, as the wallet's card list and card query describe it. balance is
 * in cents; install_status "2" means installed, activation_status "1" means default card.
 */
public class CardData implements Serializable {
    String instance_id;
    String install_status;
    String activation_status;
    String card_number;
    /**
     * Cents as text, for example "1050" is 10.50.
     */
    String balance;
    String validity;

    public String getInstance_id() {
        return instance_id;
    }

    public void setInstance_id(String instance_id) {
        this.instance_id = instance_id;
    }

    public String getInstall_status() {
        return install_status;
    }

    public void setInstall_status(String install_status) {
        this.install_status = install_status;
    }

    public String getActivation_status() {
        return activation_status;
    }

    public void setActivation_status(String activation_status) {
        this.activation_status = activation_status;
    }

    public String getCard_number() {
        return card_number;
    }

    public void setCard_number(String card_number) {
        this.card_number = card_number;
    }

    public String getBalance() {
        return balance;
    }

    public void setBalance(String balance) {
        this.balance = balance;
    }

    public String getValidity() {
        return validity;
    }

    public void setValidity(String validity) {
        this.validity = validity;
    }

    @Override
    public String toString() {
        // Prints every field for logging.
        return "CardData{" +
                "instance_id='" + instance_id + '\'' +
                ", install_status='" + install_status + '\'' +
                ", activation_status='" + activation_status + '\'' +
                ", card_number='" + card_number + '\'' +
                ", balance='" + balance + '\'' +
                ", validity='" + validity + '\'' +
                '}';
    }
}
