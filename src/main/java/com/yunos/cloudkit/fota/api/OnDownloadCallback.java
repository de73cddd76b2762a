package com.yunos.cloudkit.fota.api;

/**
 * 升级文件下载回调类
 *
 */
public interface OnDownloadCallback {
    /**
     * Result codes for onDownloadFinish. Only 0 is success; every negative value names a kind of
     * failure, and ERROR_NOUPDATE means there was nothing to download.
     */
    public static final int DOWNLOADFINISH = 0;
    public static final int ERROR_OTHER = -1;
    public static final int ERROR_NETWORK = -2;
    public static final int ERROR_STORAGE = -3;
    public static final int ERROR_NOUPDATE = -4;

    /**
     * 升级文件下载进度监听
     *
     * @param progress 百分比进度
     */
    public void downloadingProgress(float progress);

    /**
     * 升级文件下载结束
     *
     * @param downloadCode {@link #DOWNLOADFINISH}、{@link #ERROR_OTHER}、{@link #ERROR_NETWORK}、{@link #ERROR_STORAGE}、{@link #ERROR_NOUPDATE}
     * @param filePath
     *            返回具体的 升级文件所在目录
     */
    public void onDownloadFinish(int downloadCode, String filePath);
}
