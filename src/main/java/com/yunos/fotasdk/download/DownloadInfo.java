package com.yunos.fotasdk.download;

/** Where a split download resumes: bytes done, whole parts done, bytes of the part under way. */
public class DownloadInfo {

    private final long completeSize;
    private final int splitCompleteNum;
    private final long splitCompleteSize;

    public DownloadInfo(long completeSize, boolean isBegin, int splitCompleteNum, long splitCompleteSize) {
        this.completeSize = completeSize;
        this.splitCompleteNum = splitCompleteNum;
        this.splitCompleteSize = splitCompleteSize;
    }

    public long getCompleteSize() {
        return completeSize;
    }

    public int getSplitCompleteNum() {
        return splitCompleteNum;
    }

    public long getSplitCompleteSize() {
        return splitCompleteSize;
    }
}
