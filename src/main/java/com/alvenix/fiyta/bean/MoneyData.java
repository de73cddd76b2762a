package com.alvenix.fiyta.bean;

/**
 * One top-up amount in the recharge grid, and whether it is the selected one.
 */
public class MoneyData {
    float money;
    boolean select;

    public MoneyData(float money, boolean select) {
        this.money = money;
        this.select = select;
    }

    public float getMoney() {
        return money;
    }

    public boolean isSelect() {
        return select;
    }

    public void setSelect(boolean select) {
        this.select = select;
    }
}
