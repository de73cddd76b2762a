/*
 * Serializable bean holding a single cplc string, with Serializable inherited from BaseModol.
 */
package com.alvenix.fiyta.bean;

public class CplcData extends BaseModol {
    private String cplc;

    public String getCplc() {
        return cplc;
    }

    public void setCplc(String cplc) {
        this.cplc = cplc;
    }
}
