package org.litepal;

import android.app.Application;
import android.content.Context;

/**
 * Stand-in for LitePal's application class (LitePal 1.x is served by no registry): it keeps the
 * application context that the app's classes and DataSupport's database reach through
 * getContext().
 */
public class LitePalApplication extends Application {
    private static Context sContext;

    public LitePalApplication() {
        sContext = this;
    }

    public static Context getContext() {
        return sContext;
    }
}
