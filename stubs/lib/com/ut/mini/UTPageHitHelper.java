/* Stand-in for the UT analytics SDK (shared/DESIGN.md): accepts the calls and logs each hit. */
package com.ut.mini;

/** The page of the last page hit sent. */
public final class UTPageHitHelper {
    private static final UTPageHitHelper INSTANCE = new UTPageHitHelper();
    private volatile String currentPage;

    public static UTPageHitHelper getInstance() {
        return INSTANCE;
    }

    public String getCurrentPage() {
        return currentPage;
    }

    void setCurrentPage(String page) {
        currentPage = page;
    }
}
