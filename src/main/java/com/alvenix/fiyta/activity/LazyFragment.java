package com.alvenix.fiyta.activity;

import android.support.v4.app.Fragment;

/**
 * A pager tab that loads when the user sees it: lazyLoad runs each time the tab becomes the
 * visible page, and onInvisible when it stops being it. A tab made visible before it is resumed
 * (the first page, while the pager is still adding it) gets its lazyLoad once it is resumed.
 */
public abstract class LazyFragment extends Fragment {
    /** Whether this tab is the page the user sees now. */
    protected boolean isVisible;
    private boolean loadOnResume;

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        boolean wasVisible = isVisible;
        isVisible = isVisibleToUser;
        if (isVisibleToUser) {
            if (isResumed()) {
                lazyLoad();
            } else {
                loadOnResume = true;
            }
        } else {
            loadOnResume = false;
            if (wasVisible) {
                onInvisible();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (loadOnResume) {
            loadOnResume = false;
            lazyLoad();
        }
    }

    protected abstract void lazyLoad();

    protected void onInvisible() {
    }
}
