/*
 * Holds battery level and charge status as strings, stored exactly as given with no parsing or
 * range check; toString wraps each in quotes, so unset fields print as 'null'.
 */
package com.alvenix.fiyta.bean;

public class BatData {
    String  batlevel;
    String  chargestatus;

    public String getBatlevel() {
        return batlevel;
    }

    public void setBatlevel(String batlevel) {
        this.batlevel = batlevel;
    }

    public String getChargestatus() {
        return chargestatus;
    }

    public void setChargestatus(String chargestatus) {
        this.chargestatus = chargestatus;
    }

    @Override
    public String toString() {
        return "BatData{" +
                "batlevel='" + batlevel + '\'' +
                ", chargestatus='" + chargestatus + '\'' +
                '}';
    }
}
