/*
 * A Serializable holder for a city's openable transit card. Code, name, money and activity_flag
 * can change after construction; the other fields are fixed by the constructor.
 */
package com.alvenix.fiyta.bean;

import java.io.Serializable;

/**
 * A city's transit card that can be opened on the watch. money is the opening top-up in cents;
 * cityCode "-1" means the user must pick a city first.
 */
public class CityBusCardData implements Serializable {
    String cityCode;
    String cityName;
    String nickName;
    String instance_id;
    /**
     * An int in cents, unlike CardData's balance; for example 3000 is 30.00.
     */
    int money;
    String card_id;
    /**
     * The constructor does not take it, so it stays null until setActivity_flag is called.
     */
    String activity_flag;

    /**
     * Sets every field except activity_flag.
     */
    public CityBusCardData(String cityCode, String cityName, String nickName, String instance_id,
                           int money, String card_id) {
        this.cityCode = cityCode;
        this.cityName = cityName;
        this.nickName = nickName;
        this.instance_id = instance_id;
        this.money = money;
        this.card_id = card_id;
    }

    public String getCityCode() {
        return cityCode;
    }

    public void setCityCode(String cityCode) {
        this.cityCode = cityCode;
    }

    public String getCityName() {
        return cityName;
    }

    public void setCityName(String cityName) {
        this.cityName = cityName;
    }

    public String getNickName() {
        return nickName;
    }

    public String getInstance_id() {
        return instance_id;
    }

    public int getMoney() {
        return money;
    }

    public void setMoney(int money) {
        this.money = money;
    }

    public String getCard_id() {
        return card_id;
    }

    public String getActivity_flag() {
        return activity_flag;
    }

    public void setActivity_flag(String activity_flag) {
        this.activity_flag = activity_flag;
    }

    @Override
    public String toString() {
        // Prints every field for logging, with money shown unquoted because it is an int.
        return "CityBusCardData{" +
                "cityCode='" + cityCode + '\'' +
                ", cityName='" + cityName + '\'' +
                ", nickName='" + nickName + '\'' +
                ", instance_id='" + instance_id + '\'' +
                ", money=" + money +
                ", card_id='" + card_id + '\'' +
                ", activity_flag='" + activity_flag + '\'' +
                '}';
    }
}
