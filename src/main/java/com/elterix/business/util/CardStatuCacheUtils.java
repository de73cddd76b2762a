package com.elterix.business.util;

import android.content.Context;

/**
 * Keeps the last card list read from the secure element, so tasks that only need it can run
 * without the card server.
 */
public class CardStatuCacheUtils {
    private static final String PREFS = "elterix_card_status";
    private static final String KEY = "card_list";
    private static final CardStatuCacheUtils INSTANCE = new CardStatuCacheUtils();

    public static CardStatuCacheUtils getInstance() {
        return INSTANCE;
    }

    public String getCardCacheByString(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, "");
    }

    public void setCardCache(Context context, String cardList) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, cardList).apply();
    }
}
