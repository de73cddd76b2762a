package com.alvenix.fiyta.bean;

import java.io.Serializable;

/**
 * Profile of the signed-in user, kept inside PersonalData. Every field starts as "", which
 * callers read as not set yet; height is in cm, weight in kg, level is the daily step goal.
 */
public class BodyData implements Serializable {
    String sex = "";
    String birth = "";
    String height = "";
    String weight = "";
    String level = "";

    public String getSex() {
        return sex;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public String getBirth() {
        return birth;
    }

    public void setBirth(String birth) {
        this.birth = birth;
    }

    public String getHeight() {
        return height;
    }

    public void setHeight(String height) {
        this.height = height;
    }

    public String getWeight() {
        return weight;
    }

    public void setWeight(String weight) {
        this.weight = weight;
    }

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    @Override
    public String toString() {
        return "BodyData{" +
                "sex='" + sex + '\'' +
                ", birth='" + birth + '\'' +
                ", height='" + height + '\'' +
                ", weight='" + weight + '\'' +
                ", level='" + level + '\'' +
                '}';
    }
}
