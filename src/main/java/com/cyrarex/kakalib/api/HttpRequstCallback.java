package com.cyrarex.kakalib.api;

/** What an api3 gateway call reports, on the main thread. */
public interface HttpRequstCallback<T> {

    void onHttpLoadingStarted();

    void onProgress(String tag, int progress, int size);

    void onHttpLoadingFailed(Exception e);

    /** The decoded data, and the data field's JSON it came from. */
    void onHttpLoadingEnded(T result, String dataJson);
}
