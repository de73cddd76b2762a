/*
 * Produces two kinds of ids: a cloud uuid read from system properties and cached in a static
 * field, and a new 20-character base-36 id built from the clock plus random UUID bits.
 */
package com.yunos.cloudkit.utils;

import java.util.UUID;

/**
 * 同一生成UUID的工具，如果手机有UUID则返回，如果没有则客户端模拟UUID
 */
public class UUIDUtils {

    /**
     * Any non-null result, even an empty one, is cached and returned later without reading
     * properties again; a null result is looked up again on the next call.
     */
    private static String uuid = null;

    /**
     * 获取设备的UUID.
     * 查询顺序:
     * 1.先查询ro.aliyun.clouduuid,
     * 2.然后查询ro.sys.aliyun.clouduuid
     */
    public static String getCloudUUID() {
        if (uuid != null) {
            return uuid;
        }
        uuid = OSUtils.getProperty("ro.aliyun.clouduuid");
        // Falls back to the second property when the first is null or only whitespace.
        if (uuid == null || uuid.trim().length() == 0) {
            uuid = OSUtils.getProperty("ro.sys.aliyun.clouduuid");
        }
        return uuid;
    }

    /**
     * Base-36 digit table: a digit's value is its index.
     */
    private static char[] x36s =
	        "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();
	/**
	 * Eight characters come from the clock and the remaining twelve from random bits.
	 */
	private static short len = 20;
    /**
	 * Generate id from the current time and a random uuid
	 * @return The 20 length id string
	 */
	public static String newId() {
		char[] chs = new char[len];
		// The shift binds more loosely than the subtraction, so this is (now minus a fixed offset)
		// halved, counting in 2 ms steps.
		long at, v = System.currentTimeMillis() - 936748800000L >> 1;
		// Positions 7 down to 1 take the seven lowest base-36 digits, with the least significant
		// at position 7.
		for (int i = 7; i > 0; i--) {
			at  = v % 36L;
			chs[i] = x36s[(int)at];
			v /= 36L;
		}
		// The rest of the quotient, taken mod 26 and shifted past the ten digits, gives a letter A
		// to Z, so the id starts with a letter.
		chs[0] = x36s[(int)(v % 26L) + 10];

	    UUID u = UUID.randomUUID();
		// XOR folds both UUID halves into one long, which is made non-negative so remainders index
		// the table from 0.
		v = u.getLeastSignificantBits() ^ u.getMostSignificantBits();
		if (v < 0) v = -v;
		// Positions 8 to 19 take twelve base-36 digits of the random value, least significant
		// first.
		for (int i = 8; i < len; i++) {
			chs[i] = x36s[(int)(v % 36L)];
			v /= 36L;
		}
		return new String(chs);
	}
}
