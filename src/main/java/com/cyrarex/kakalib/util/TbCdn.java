package com.cyrarex.kakalib.util;

/** Picture addresses on the image CDN, which serves each picture in variants named by a suffix. */
public class TbCdn {

    /** The picture's variant of the given type: its address with "_type.jpg" appended. */
    public static String appendingCdnType(String url, int type) {
        return url + "_" + type + ".jpg";
    }
}
