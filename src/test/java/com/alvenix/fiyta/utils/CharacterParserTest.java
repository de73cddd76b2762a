/*
 * Checks two things: CharacterParser turns Chinese characters into pinyin without tones and leaves
 * other text as it is, and PinyinComparator orders cities by a one-letter sort key taken from that
 * pinyin, with '#' sorting after every letter.
 */
package com.alvenix.fiyta.utils;

import static org.junit.Assert.assertEquals;

import com.alvenix.fiyta.bean.CityData;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CharacterParserTest {

    /**
     * Builds a CityData with only the name and sort key set, the two fields the ordering test
     * reads.
     */
    private static CityData city(String name, String sortKey) {
        CityData cityData = new CityData();
        cityData.setName(name);
        cityData.setSortKey(sortKey);
        return cityData;
    }

    @Test
    public void chineseBecomesToneLessPinyinAndOtherTextStays() {
        CharacterParser parser = CharacterParser.getInstance();
        assertEquals("beijing", parser.getSelling("北京"));
        assertEquals("xianggang", parser.getSelling("香港"));
        assertEquals("New York", parser.getSelling("New York"));
        // Mixed input is converted character by character: 吕 gives lv, and the trailing digit
        // passes through unchanged.
        assertEquals("lvliang1", parser.getSelling("吕梁1"));
    }

    @Test
    public void citiesSortByPinyinLetterWithHashLast() {
        CharacterParser parser = CharacterParser.getInstance();
        List<CityData> cities = new ArrayList<>();
        for (String name : new String[]{"上海", "8区", "北京", "广州", "Athens"}) {
            String letter = parser.getSelling(name).substring(0, 1).toUpperCase();
            // The key is the first pinyin letter in upper case when it falls in A to Z, otherwise
            // '#'. For example, 8区 starts with '8', so its key is '#'.
            cities.add(city(name, letter.matches("[A-Z]") ? letter : "#"));
        }
        Collections.sort(cities, new PinyinComparator());
        StringBuilder order = new StringBuilder();
        for (CityData c : cities) {
            order.append(c.getSortKey());
        }
        // The expected order is Athens (A), 北京 (B), 广州 (G), 上海 (S), then 8区 under '#'.
        assertEquals("ABGS#", order.toString());
        assertEquals("8区", cities.get(4).getName());
    }
}
