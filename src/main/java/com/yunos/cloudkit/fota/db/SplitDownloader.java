/*
 * Downloads a package that the server publishes as numbered ZIP pieces, appends each piece to one
 * temporary file, and renames that file to the final name once every piece has arrived. download
 * fills in the URL, then init checks the size, the storage and any finished file. saveDownloadInfo
 * then derives the piece URLs and the resume point from the temporary file's length, and
 * SplitDownloadWorker does the transfer on a new thread. The worker and read share the volatile
 * status field, and cancelDownload sets it to 3 so that both loops stop. Results reach the
 * listener through onDownloadProgress, onDownloadError and onDownloadComplete.
 */
package com.yunos.cloudkit.fota.db;

import com.yunos.cloudkit.fota.UpdateService;
import com.yunos.cloudkit.tools.CKLOG;
import com.yunos.fotasdk.api.IDownloader;
import com.yunos.fotasdk.client.IDownloadSpeedLimiter;
import com.yunos.fotasdk.client.IFotaEnvironment;
import com.yunos.fotasdk.client.IFotaListener;
import com.yunos.fotasdk.download.DownloadInfo;
import com.yunos.fotasdk.model.DownloadParams;
import com.yunos.fotasdk.model.FotaRootXmlInfo;
import com.yunos.fotasdk.util.FotaUtils;
import com.yunos.fotasdk.util.Md5Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.HttpHost;

public class SplitDownloader implements IDownloader {
    private final String TAG = "SplitDownloader";
    // 文件分片大小 10M
    private static final long SplitSize = 10 * 1024 * 1024;
    /**
     * Volatile because cancelDownload writes it on the caller's thread while the worker thread
     * polls it. Error paths set 2, cancellation sets 3, and completion sets 4.
     */
    private volatile int status = -1;
    private long fileSize;
    private DownloadInfo downInfo;
    private String[] splitUrls;
    private File fileTemp = null;
    private String localName;
    private String localPath;
    private File downFile = null;
    private IFotaListener listener = null;
    private IFotaEnvironment environment = null;
    private IDownloadSpeedLimiter downloadSpeedLimiter = null;
    private FotaRootXmlInfo fotaRootXmlInfo;
    /**
     * Negative sentinels returned by read, so they can never be mistaken for a byte count.
     */
    private static final int READ_CANCELL = -2;
    private static final int READ_SLOW =-3;

    /**
     * Guards run so that at most one worker transfers for this instance at a time; it is reset on
     * every exit path of run.
     */
    private AtomicBoolean isDownloading = new AtomicBoolean(false);

    /**
     * The listener must be non-null, because the environment and speed limiter are taken from it
     * once, here.
     */
    public SplitDownloader(FotaRootXmlInfo fotaRootXmlInfo, IFotaListener listener) {
        super();
        this.fotaRootXmlInfo = fotaRootXmlInfo;
        this.listener = listener;
        this.environment =  listener.getEnvironment();
        this.downloadSpeedLimiter = listener.getDownloadSpeedLimiter();
    }

    /**
     * Hands the limiter the size of the last chunk and the milliseconds it took, so the limiter
     * can pause the worker thread.
     */
    private void limitDownloadSpeed(long byteCount, long downloadTime) {
        downloadSpeedLimiter.limitDownloadSpeed(byteCount, downloadTime);
    }

    /**
     * Runs only after init has set status to 0. It works out where to resume from the bytes
     * already in the temporary file. It fails with error 211 when the URL yields no piece URLs.
     */
    private boolean saveDownloadInfo(DownloadParams downloadParams) {
        if(status!=0)
            return false;
        long completeSize = fileTemp.length();
        splitUrls = getSplitUrls(downloadParams.getDownloadUrl(), fotaRootXmlInfo.getSplitNum());
        if (splitUrls == null || splitUrls.length == 0) {
            status = 2;
            listener.onDownloadError(fotaRootXmlInfo.getFotaKeyName(),status,211,
                    "split Urls is null");
            return false;
        }
        // Resume arithmetic assumes that every finished piece occupies exactly SplitSize bytes. A
        // 25 MiB temp file (26214400 bytes) gives 2 finished pieces plus 5242880 bytes of the
        // third.
        if (completeSize <= 0) {
            downInfo = new DownloadInfo(0, true, 0, 0);
        } else {
            int splitCompeleteNum = (int)(completeSize/SplitDownloader.SplitSize);
            long splitCompeleteSize = completeSize%SplitDownloader.SplitSize;
            downInfo = new DownloadInfo(completeSize, true, splitCompeleteNum, splitCompeleteSize);
        }
        return true;
    }

    /**
     * Returns true only when a transfer should start. A missing size, a missing directory, too
     * little space or an I/O failure each report an error. An already finished file reports
     * completion, and both cases return false.
     */
    private boolean init(DownloadParams downloadParams) {
        status = -1;
        try {
            fileSize = FotaUtils.computeFileSize(fotaRootXmlInfo.getSize());// 获取文件大小
            CKLOG.Debug(TAG, "SplitDownloader " + "获得下载文件大小:" + fileSize);
            if (fileSize <= 0) {
                status = 2;
                listener.onDownloadError(fotaRootXmlInfo.getFotaKeyName(),status,202,
                        "getContentLength fileSize<=0");
                return false;
            } else {
                localName = FotaUtils.getFileName(downloadParams.getDownloadUrl());
                localPath = environment.getFileDownloadDir(fotaRootXmlInfo.getFotaKeyName());
                if (localPath == null) {
                    status = 2;
                    listener.onDownloadError(fotaRootXmlInfo.getFotaKeyName(),status,210,
                            "storage dir not ready!");
                    return false;
                }
                downFile = new File(localPath, localName);
                CKLOG.Debug(TAG, "SplitDownloader " + "download file:" + downFile.getAbsolutePath());
                // If the final file is already there, completion is reported with the flag true
                // and false is returned, so download starts no worker.
                if (downFile.exists()) {
                    status = 4;
                    CKLOG.Debug(TAG,
                                downFile.getAbsolutePath() + "  have downloaded(SplitDownloader),and size is:"
                                        + downFile.length());
                    listener.onDownloadComplete(fotaRootXmlInfo.getFotaKeyName(),true);
                    return false;
                }
                // 临时文件
                fileTemp = new File(localPath, localName + downloadParams.getTempSuffixName());
                // The temp file keeps its bytes between runs; its length is the resume point.
                if (!fileTemp.exists()) {
                    CKLOG.Debug(TAG, "SplitDownloader " + "createNewFile file:" + fileTemp.getName());
                    fileTemp.createNewFile();
                }

                // Only the bytes still missing must fit: a 100 MiB package with 30 MiB already on
                // disk needs 70 MiB free.
                long needSize = fileSize - fileTemp.length();
                if (!environment.isDownloadDirEnough(needSize)) {
                    status = 2;
                    listener.onDownloadError(fotaRootXmlInfo.getFotaKeyName(),status,210,
                            "storage space is not enough.");
                    return false;
                }
                status = 0;
                // status is set to 0 first because saveDownloadInfo refuses to run otherwise.
                if (!saveDownloadInfo(downloadParams)) {
                    return false;
                }
                return true;
            }
        } catch (IOException e) {
            CKLOG.Error(TAG, "SplitDownloader " + "error:" + e.getMessage());
            status = 2;
            // A failure while creating the file is reported as a storage error when the full
            // package no longer fits; otherwise it is a generic I/O error.
            if (fileSize > 0 && !environment.isDownloadDirEnough(fileSize)) {
                listener.onDownloadError(fotaRootXmlInfo.getFotaKeyName(),status,210,
                        "storage space is not enough.");
            } else {
                listener.onDownloadError(fotaRootXmlInfo.getFotaKeyName(),status,UpdateService.ERROR,
                        "IOException:" + e.getMessage());
            }
            return false;
        }
    }

    /**
     * Only raises the flag. The worker sees it before each piece and read sees it between chunks,
     * so an in-flight read finishes its current chunk first. The method always returns true.
     */
    @Override
    public boolean cancelDownload() {
        CKLOG.Error(TAG, "SplitDownloader " + "cancelDownload======");
        status = 3;
        return true;
    }

    @Override
    public void download(DownloadParams downloadParams) {
        // A null or empty URL falls back to the one in fotaRootXmlInfo, so callers may pass null
        // params.
        if (downloadParams == null) {
            downloadParams = new DownloadParams();
        }
        if (downloadParams.getDownloadUrl() == null || "".equals(downloadParams.getDownloadUrl())) {
            downloadParams.setDownloadUrl(fotaRootXmlInfo.getDownloadUrl());
        }

        // Only packages split into more than one piece are handled here; anything else is reported
        // as error 202.
        if (fotaRootXmlInfo.getSplitNum() > 1) {
            boolean r = init(downloadParams);
            // status must still be 0 after init, so a cancel that lands during init keeps the
            // thread from starting.
            if (r && status == 0) {
                status = 1;
                SplitDownloadWorker worker = new SplitDownloadWorker(downloadParams);
                new Thread(worker).start();
            }
        } else {
            status = 2;
            listener.onDownloadError(fotaRootXmlInfo.getFotaKeyName(),
                    status,202, "SplitDownloader SplitNum<=1 ");
        }
    }

    /**
     * 获取分片文件下载url
     */
    private String[] getSplitUrls(String orginUrl, int splitNum) {
        // Only URLs ending in .zip are split; others yield null. For pkg.zip and 3 pieces this
        // produces pkg_1.zip, pkg_2.zip and pkg_3.zip, with indexes counted from 1.
        if(orginUrl.endsWith(".zip")) {
            String[] splitUrls = new String[splitNum];
            String nonZipUrl = orginUrl.substring(0, orginUrl.length() - 4);
            for(int i=1; i<=splitNum; i++) {
                splitUrls[i-1] = nonZipUrl + "_" + i + ".zip";
            }
            return splitUrls;
        }
        return null;
    }

    /**
     * 获取ETAG
     */
    private String getEtag(HttpURLConnection connection) {
        // Returns an empty string when the header is absent, and null when reading it throws. The
        // result is the expected hash for the piece check.
        String etag = null;
        try {
            // Header names are case-insensitive ("Etag", "etag"); getHeaderField matches them so.
            etag = connection.getHeaderField("ETag");
            if (etag == null) {
                etag = "";
            }
            // Drops the first and last characters, the quotes around the value, so "abc" in quotes
            // becomes abc. Values of two characters or fewer are kept as they are.
            if (etag != null && etag.length() > 2) {
                etag = etag.substring(1, etag.length() - 1);
            }
        } catch (Exception e) {
            CKLOG.Exception(TAG, e);
            etag = null;
        }

        return etag;
    }

    /**
     * 读取到length长度
     */
    public int read(InputStream inputStream, byte[] buffer, int offset, int length,
            DownloadParams downloadParams) throws IOException {
        if (length < 0) {
            throw new IllegalArgumentException("Length must not be negative: " + length);
        }
        // Keeps reading until length bytes have arrived or the stream ends, and returns the count
        // read. The count can be short on end of stream.
        int remaining = length;
        long progressTime = System.currentTimeMillis();
        long speedTime = System.currentTimeMillis();
        long lastTime = System.currentTimeMillis();
        int hasDownloaded = 0;
        while (remaining > 0) {
            if (status == 3) {
                return READ_CANCELL;
            }
            // location is how far into the requested range the buffer is filled, so each read
            // continues right after the previous one.
            int location = length - remaining;
            int n = inputStream.read(buffer, offset + location, remaining);
            if (-1 == n) {
                break;
            }
            remaining -= n;
            //回调进度
            if (System.currentTimeMillis() - progressTime > downloadParams.getProgressTime()) {
                // Bytes in the temp file plus this piece's bytes read so far. Nothing of the
                // current piece is on disk yet, so the sum counts no byte twice.
                long currentCompleteSize = fileTemp.length()+length - remaining;
                int progress = (int) (100 * currentCompleteSize / fileSize);
                listener.onDownloadProgress(fotaRootXmlInfo.getFotaKeyName(),false, progress, currentCompleteSize, fileSize);
                progressTime = System.currentTimeMillis();
            }
            //检查网络速率
            if(downloadParams.isCheckDownloadSpeed()){
                if (System.currentTimeMillis() - speedTime > downloadParams.getDownloadCheckInterval()) {
                    // Bytes since the last check, scaled to bytes per second. For example, 512000
                    // bytes in 2000 ms is 256000 B/s, which is below a minimum of 300 (times 1024
                    // = 307200), so READ_SLOW is returned.
                    long speed = (length - remaining - hasDownloaded) * 1000 / (System.currentTimeMillis() - speedTime);
                    speedTime = System.currentTimeMillis();
                    hasDownloaded = length - remaining;
                    if (speed < downloadParams.getMinDownloadSpeed() * 1024) {
                        return READ_SLOW;
                    }
                }
            }

            //限制下载速度
            limitDownloadSpeed(n, System.currentTimeMillis() - lastTime);
            // The timestamp is taken after the limiter returns, so any pause it imposed is not
            // charged to the next chunk.
            lastTime = System.currentTimeMillis();
        }
        return length - remaining;
    }

    /**
     * Fills the whole buffer from its start.
     */
    public int read(InputStream inputStream, byte[] buffer, DownloadParams downloadParams) throws IOException {
        return read(inputStream, buffer, 0, buffer.length, downloadParams);
    }

    /**
     * Copies buffer.length bytes starting at offset. readFully throws if the file is shorter than
     * that, and the file is closed in every case.
     */
    public void read(File file, byte[] buffer, int offset) throws IOException {
        RandomAccessFile randAccFile = null;
        try {
            randAccFile = new RandomAccessFile(file, "rw");
            randAccFile.seek(offset);
            randAccFile.readFully(buffer);
        } finally {
            if (randAccFile != null) {
                try {
                    randAccFile.close();
                } catch (IOException e) {
                    CKLOG.Exception(TAG, e);
                }
            }
        }
    }

    /**
     * Does the transfer on its own thread. Its three counters start from downInfo and advance as
     * each piece is verified and appended.
     */
    class SplitDownloadWorker implements Runnable {
        private DownloadParams downloadParams = null;
        private long completeSize;// 总完成size
        private int splitCompleteNum;// 分片完成数量
        private long splitCompleteSize;// 一个分片完成的大小

        public SplitDownloadWorker(DownloadParams downloadParams) {
            this.downloadParams = downloadParams;
        }

        @Override
        public void run() {
            //分块下载大文件
            int nextIndex = 0;
            FileOutputStream fos = null;
            InputStream is = null;
            HttpURLConnection connection = null;
            // A second run while one is active returns at once, without touching the file.
            if(!isDownloading.compareAndSet(false, true)){
                return;
            }
            try {
                completeSize = downInfo.getCompleteSize();// 总完成size
                splitCompleteNum = downInfo.getSplitCompleteNum();// 分片完成数量
                splitCompleteSize = downInfo.getSplitCompleteSize();// 一个分片完成的大小
                // A resumed download reports its starting progress, with the flag true, before any
                // network work.
                if(completeSize>0) {
                    int progress = (int) (100 * completeSize / fileSize);
                    listener.onDownloadProgress(fotaRootXmlInfo.getFotaKeyName(),true, progress,completeSize, fileSize);
                }
                // Appends when resuming, so the pieces already verified are kept. A fresh start
                // truncates the temp file.
                fos = new FileOutputStream(fileTemp, completeSize>0);
                nextIndex = splitCompleteNum;
                // Pieces are fetched in order, because each one is appended straight after the
                // last.
                while (nextIndex < splitUrls.length) {
                    if (status == 3) {
                        CKLOG.Error(TAG, "SplitDownloader " + "download cancel");
                        break;
                    }
                    downloadParams.getSpendTime().setStartConnTime();
                    connection = null;
                    int length = 0;
                    is = null;
                    try {
                        CKLOG.Error(TAG, "SplitDownloader " + "开始下载第" + (nextIndex + 1) + "个文件");
                        CKLOG.Error(TAG, "SplitDownloader " + "url:" + splitUrls[nextIndex]);
                        URL url = new URL(splitUrls[nextIndex]);
                        HttpHost proxyHost = downloadParams.getProxyHost();
                        if (proxyHost == null) {
                            connection = (HttpURLConnection) url.openConnection();
                        } else {
                            connection = (HttpURLConnection) url.openConnection(new Proxy(Proxy.Type.HTTP,
                                    new InetSocketAddress(proxyHost.getHostName(), proxyHost.getPort())));
                        }
                        connection.setConnectTimeout(downloadParams.getConnectTimeout());
                        connection.setReadTimeout(downloadParams.getReadTimeout());
                        connection.setRequestMethod("GET");
                        connection.setUseCaches(false);
                        CKLOG.Error(TAG, "SplitDownloader " + "splitCompeleteSize:" + splitCompleteSize);
                        // Only the first piece after a resume has a nonzero offset. Later pieces
                        // ask from byte 0.
                        connection.setRequestProperty("Range", "bytes=" + splitCompleteSize + "-");
                        connection.connect();
                        int responseCode = connection.getResponseCode();
                        downloadParams.getSpendTime().printConnTime();
                        CKLOG.Error(TAG, "SplitDownloader " + "responseCode:" + responseCode);
                        if (responseCode == HttpURLConnection.HTTP_OK
                                || responseCode == HttpURLConnection.HTTP_PARTIAL) {
                            // When resuming mid-piece, a 200 would resend the piece from the start
                            // and duplicate bytes, so only 206 is accepted.
                            if (splitCompleteSize > 0 && responseCode != HttpURLConnection.HTTP_PARTIAL) {
                                status = 2;
                                listener.onDownloadError(fotaRootXmlInfo.getFotaKeyName(),status,205,
                                            "split connection response not 206");
                                isDownloading.set(false);
                                return ;
                            }
                            is = connection.getInputStream();
                            length = connection.getContentLength();
                            // The piece must fit in SplitSize together with its bytes already on
                            // disk. This keeps the resume arithmetic in saveDownloadInfo valid,
                            // and it rejects an unknown length (-1).
                            if (length < 0 || length + splitCompleteSize > SplitSize) {
                                status = 2;
                                listener.onDownloadError(fotaRootXmlInfo.getFotaKeyName(),status,205,
                                        "split content length error:" + length);
                                isDownloading.set(false);
                                return ;
                            }
                            boolean md5Check = false;
                            CKLOG.Error(TAG, "SplitDownloader " + "split size：" + length);
                            // The whole piece is held in memory, up to 10 MiB, so it can be hashed
                            // before anything is written.
                            byte[] buf = new byte[length];

                            int r = read(is, buf, downloadParams);

                            // The hash covers the entire piece. For a resumed piece, the earlier
                            // bytes are read back from the temp file at splitCompleteNum ×
                            // SplitSize and placed in front of the new bytes. For example, piece 3
                            // with 5 MiB on disk reads from offset 20 MiB.
                            if (splitCompleteSize > 0) {
                                byte[] completeBuf = new byte[(int) (length+splitCompleteSize)];
                                byte[] partBuf = new byte[(int) splitCompleteSize];
                                int temNextBegin = (int) (splitCompleteNum * SplitSize);
                                read(fileTemp, partBuf, temNextBegin);
                                System.arraycopy(partBuf, 0, completeBuf, 0, partBuf.length);
                                System.arraycopy(buf, 0, completeBuf, partBuf.length, buf.length);
                                md5Check = Md5Util.checkFileMD5(completeBuf, getEtag(connection));
                            } else {
                                md5Check = Md5Util.checkFileMD5(buf, getEtag(connection));
                            }

                            // A cancel returns without writing, so the temp file ends at the last
                            // whole piece plus any earlier partial bytes.
                            if (r == READ_CANCELL) {
                                CKLOG.Error(TAG, "SplitDownloader " + "download while cancel");
                                return;
                            } else if(r == READ_SLOW){
                                //网速太慢
                                status = 2;
                                listener.onDownloadError(fotaRootXmlInfo.getFotaKeyName(),status,215,
                                        "Network download speed is too slow");
                                isDownloading.set(false);
                                return;
                            }

                            if (!md5Check) {
                                status = 2;
                                listener.onDownloadError(fotaRootXmlInfo.getFotaKeyName(),status,214,
                                        "the error split is " + (nextIndex + 1));
                                isDownloading.set(false);
                                return;
                            }
                            // The write happens only after the hash matches. The offset is then
                            // cleared so that the next piece starts from its beginning.
                            fos.write(buf, 0, length);
                            splitCompleteNum++;
                            splitCompleteSize = 0;
                        } else {
                            status = 2;
                            listener.onDownloadError(fotaRootXmlInfo.getFotaKeyName(),status,205,
                                    "split connection response code error:" + responseCode);
                            isDownloading.set(false);
                            return ;
                        }
                    } finally {
                        if (is != null) {
                            try {
                                is.close();
                            } catch (IOException e) {
                                CKLOG.Exception(TAG, e);
                            }
                        }
                        if (connection != null) {
                            downloadParams.getSpendTime().setStartDisConnTime();
                            connection.disconnect();
                            downloadParams.getSpendTime().printDisConnTime();
                        }
                        // Runs even on the error paths, but those return or throw, so it only
                        // matters on success.
                        nextIndex++;
                    }
                }
                // Success is counted by the pieces verified in this run plus the pieces finished
                // before it. A cancelled run falls through with no callback.
                if(splitCompleteNum == fotaRootXmlInfo.getSplitNum()) {
                    if (downloadParams.isCheckMD5() &&
                            !Md5Util.checkFileMD5(fileTemp, fotaRootXmlInfo.getDownloadMd5())) {//md5校验
                        fileTemp.delete();
                        status = 2;
                        listener.onDownloadError(fotaRootXmlInfo.getFotaKeyName(),status,214, "file md5 check error");
                        isDownloading.set(false);
                        return ;
                    }
                    // A failed rename is thrown as an IOException and reported by the catch below.
                    if(!fileTemp.renameTo(downFile)) {
                        throw new IOException("file renameTo fail");
                    }
                    status = 4;
                    listener.onDownloadComplete(fotaRootXmlInfo.getFotaKeyName(), false);
                }else if(completeSize>fileSize){
                    status = 2;
                    listener.onDownloadError(fotaRootXmlInfo.getFotaKeyName(),status,211, "split files size is greater than Whole File");
                }
            } catch (SocketTimeoutException e) {
                status = 2;
                CKLOG.Exception(TAG, e);
                listener.onDownloadError(fotaRootXmlInfo.getFotaKeyName(),status,204,
                            "SocketTimeoutException:" + e.getMessage());
            } catch (SocketException e) {
                status = 2;
                CKLOG.Exception(TAG, e);
                listener.onDownloadError(fotaRootXmlInfo.getFotaKeyName(),status,UpdateService.NETWORK_ERROR,
                            "SocketException:" + e.getMessage());
            }catch (IOException e) {
                status = 2;
                CKLOG.Exception(TAG, e);
                // Checks whether the bytes still missing fit on storage, to tell a full disk apart
                // from other I/O failures.
                if(!environment.isDownloadDirEnough(fileSize-completeSize)){
                    listener.onDownloadError(fotaRootXmlInfo.getFotaKeyName(),status,210,"storage not ready");
                }else {
                    listener.onDownloadError(fotaRootXmlInfo.getFotaKeyName(),status,UpdateService.ERROR,
                            "IOException:" + e.getMessage());
                }
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        CKLOG.Exception(TAG, e);
                    }
                }
                // Always clears the guard, so a later download call can start a new worker.
                isDownloading.set(false);
            }
        }
    }
}
