package com.alvenix.fiyta.bean;

/**
 * One label and value row of the about screen.
 */
public class ValueData {
    String label;
    String value;

    public ValueData(String label, String value) {
        this.label = label;
        this.value = value;
    }

    public String getLabel() {
        return label;
    }

    public String getValue() {
        return value;
    }
}
