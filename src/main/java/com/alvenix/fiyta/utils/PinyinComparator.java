/*
 * Orders CityData by sort key so that "@" comes first and "#" comes last, with every other key in
 * String.compareTo order.
 */
package com.alvenix.fiyta.utils;

import com.alvenix.fiyta.bean.CityData;

import java.util.Comparator;

public class PinyinComparator implements Comparator<CityData> {


    @Override
    public int compare(CityData o1, CityData o2) {
       // Handling equal keys first makes "@" against "@" return 0 rather than -1.
       if (o1.getSortKey().equals(o2.getSortKey())) {
           return 0;
       }
       // For example, "@" against "A" gives -1, while "#" against "Z" reaches the next branch and
       // gives 1.
       if (o1.getSortKey().equals("@")
               || o2.getSortKey().equals("#")) {
           return -1;
       }
       else if (o1.getSortKey().equals("#")
               || o2.getSortKey().equals("@")) {
           return 1;
       }
       else {
           return o1.getSortKey().compareTo(o2.getSortKey());
       }
    }

}
