/*
 * All five getters differ only in the resource type they pass to find, which searches the host
 * app's own package.
 */
package com.cyrarex.kakalib.util;

import android.content.Context;

/** Finds the library's resources by name in the app that carries it, else takes the id given. */
public class KakaLibResourceUtil {

    public static int getLayoutIdByName(Context context, String name, int fallbackId) {
        return find(context, name, "layout", fallbackId);
    }

    public static int getIdByName(Context context, String name, int fallbackId) {
        return find(context, name, "id", fallbackId);
    }

    public static int getStringIdByName(Context context, String name, int fallbackId) {
        return find(context, name, "string", fallbackId);
    }

    public static int getDrawableIdByName(Context context, String name, int fallbackId) {
        return find(context, name, "drawable", fallbackId);
    }

    public static int getAnimByName(Context context, String name, int fallbackId) {
        return find(context, name, "anim", fallbackId);
    }

    private static int find(Context context, String name, String type, int fallbackId) {
        // getIdentifier returns 0 for an unknown name, and 0 triggers the fallback, so find(ctx,
        // "missing_layout", "layout", 42) gives 42.
        int id = context.getResources().getIdentifier(name, type, context.getPackageName());
        return id != 0 ? id : fallbackId;
    }
}
