/*
 * Holds the settings of one download with its defaults: a .tmp suffix, no proxy, 15 s connect and
 * 30 s read timeouts, progress every 500 ms, MD5 checking on and speed checking off. Only the URL
 * has a setter, so every other value keeps its default. A SpendTime made with the params
 * timestamps the start, each connect and each disconnect for logging.
 */
package com.yunos.fotasdk.model;

import com.yunos.fotasdk.util.UpdateLog;

import org.apache.http.HttpHost;

/** How one download runs: URL, temp suffix, proxy, timeouts, progress and speed checks. */
public class DownloadParams {

    private String downloadUrl;
    private String tempSuffixName = ".tmp";
    private HttpHost proxyHost;
    private int connectTimeout = 15000;
    private int readTimeout = 30000;
    /** Milliseconds between progress reports. */
    private long progressTime = 500;
    /** Milliseconds between download speed checks. */
    private long downloadCheckInterval = 10000;
    /** KiB per second below which a checked download stops. */
    private int minDownloadSpeed = 1;
    private boolean checkDownloadSpeed = false;
    private boolean checkMD5 = true;
    /**
     * Final and created with the object, so its begin time marks when these params were built, not
     * when a download began.
     */
    private final SpendTime spendTime = new SpendTime();

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public String getTempSuffixName() {
        return tempSuffixName;
    }

    public HttpHost getProxyHost() {
        return proxyHost;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public int getReadTimeout() {
        return readTimeout;
    }

    public long getProgressTime() {
        return progressTime;
    }

    public long getDownloadCheckInterval() {
        return downloadCheckInterval;
    }

    public int getMinDownloadSpeed() {
        return minDownloadSpeed;
    }

    public boolean isCheckDownloadSpeed() {
        return checkDownloadSpeed;
    }

    public boolean isCheckMD5() {
        return checkMD5;
    }

    public SpendTime getSpendTime() {
        return spendTime;
    }

    /** Logs how long the download, and each connect and disconnect, took. */
    public static class SpendTime {
        /**
         * Fixed at construction; printBetweenTime logs the time elapsed since then.
         */
        private final long begin = System.currentTimeMillis();
        private long connStart;
        private long disConnStart;

        public void printBetweenTime() {
            UpdateLog.d("download took " + (System.currentTimeMillis() - begin) + " ms");
        }

        /**
         * printConnTime must come after this; before it connStart is 0, so the logged time would
         * be the whole epoch time.
         */
        public void setStartConnTime() {
            connStart = System.currentTimeMillis();
        }

        public void printConnTime() {
            UpdateLog.d("connect took " + (System.currentTimeMillis() - connStart) + " ms");
        }

        public void setStartDisConnTime() {
            disConnStart = System.currentTimeMillis();
        }

        public void printDisConnTime() {
            UpdateLog.d("disconnect took " + (System.currentTimeMillis() - disConnStart) + " ms");
        }
    }
}
