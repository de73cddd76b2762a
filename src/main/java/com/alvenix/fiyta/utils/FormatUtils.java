/*
 * Helpers that round a double to one or two decimals, either returning the text or printing it to
 * standard output. Each method works alone on its argument; the two returning methods add back a
 * leading zero that their patterns drop.
 */
package com.alvenix.fiyta.utils;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;

public class FormatUtils {

    /**
     * 保留一位小数
     */
    public String getD1(double 价格) {
        DecimalFormat df = new DecimalFormat("#.0");
        String s = df.format(价格);
        // The "#" pattern leaves out a zero integer part, so for example 0.46 formats as ".5", and
        // this step turns it into "0.5".
        if (s.indexOf(".")==0){
            s= "0"+s;
        }
        return s;
    }

    public void printD2ByBigDecimal(double value) {
        //保留两位
        BigDecimal bigValue = new BigDecimal(value);
        // new BigDecimal(double) keeps the exact binary value, so 2.675 (stored as slightly less)
        // rounds HALF_UP to 2.67, not 2.68.
        double newValue =
                bigValue.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
        System.out.println(newValue);
    }

    /**
     * 保留两位小数点，
     * @param value
     * @return
     */
    public String getD2(double value){
        DecimalFormat decimalFormat = new DecimalFormat("#.00");
        String appraise_price = decimalFormat.format(value);
        // As in getD1: 0.456 formats as ".46" and is returned as "0.46", while 12.3 gives "12.30".
        if (appraise_price.indexOf(".")==0)
            appraise_price="0"+appraise_price;
       return appraise_price;
    }

    /**
     * 保留两位小数点，
     * @param value
     */
    public void printD2ByFormat(double value) {
        // String.format uses the default locale, so the decimal separator can be a comma.
        System.out.println(String.format("%.2f", value));
    }

    public void printD2ByNumberFormat(double value) {
        //Creates the NumberFormat instance
        NumberFormat nf = NumberFormat.getNumberInstance();
        nf.setMaximumFractionDigits(2); //maximum two fraction digits
        // The default locale's grouping applies, so 1234.567 prints as "1,234.57" in an English
        // locale.
        System.out.println(nf.format(value));
    }



}
