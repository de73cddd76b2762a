/*
 * Holds a looked-up product's fields as public texts; the two price getters turn the stored
 * decimal text into a float on every call.
 */
package com.cyrarex.kakalib.api.beans;

import java.io.Serializable;

/** A product as the lookup answers it; prices are decimal texts, missing when unknown. */
public class ProductInfo implements Serializable {
    public String barcode;
    public String title;
    public String keyword;
    public String pic;
    public String offLinePrice;
    public String onLinePrice;

    public String getBarcode() {
        return barcode;
    }

    public String getTitle() {
        return title;
    }

    public Object getKeyword() {
        return keyword;
    }

    public String getPic() {
        return pic;
    }

    /**
     * Parses on each call, so "12.50" gives 12.5f, while null or non-numeric text throws.
     */
    public float getOffLinePrice() {
        return Float.parseFloat(offLinePrice);
    }

    public float getOnLinePrice() {
        return Float.parseFloat(onLinePrice);
    }
}
