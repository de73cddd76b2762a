/*
 * Chains one downloader per application package the update lists. download resets index to 0 and
 * starts the first package. Each completion records that package's file in AppDBUtils, advances
 * index and starts the next; the last completion goes to the outer listener. As the listener of
 * each inner downloader, it scales progress to the whole list and passes errors through.
 * cancelDownload sets a flag that stops later packages from starting and cancels the running one.
 */
package com.yunos.cloudkit.fota.db;

import com.yunos.cloudkit.fota.UpdateEnvironment;
import com.yunos.fotasdk.api.IDownloader;
import com.yunos.fotasdk.client.IDownloadSpeedLimiter;
import com.yunos.fotasdk.client.IFotaEnvironment;
import com.yunos.fotasdk.client.IFotaListener;
import com.yunos.fotasdk.model.DownloadParams;
import com.yunos.fotasdk.model.FotaRootXmlInfo;
import com.yunos.fotasdk.model.SystemAppXmlInfo;
import com.yunos.fotasdk.util.FotaUtils;

import java.io.File;
import java.util.List;

/**
 * Downloads the application packages an update names, one after another, each through a
 * MultiFullFotaDownloader. Each finished package is recorded in AppDBUtils (delDownloadApp removes
 * them); progress is over all packages, and the first error ends the run.
 */
public class MultiAppDownloader implements IDownloader, IFotaListener {

    private final FotaRootXmlInfo fotaRootXmlInfo;
    private final IFotaListener listener;
    private DownloadParams downloadParams;
    /**
     * The inner downloader for the package now running; null until download is called.
     */
    private IDownloader current;
    /**
     * Position in getSystemAppXmlInfos() of the package now downloading; after the last completion
     * it equals the list size.
     */
    private int index;
    /**
     * Written by cancelDownload and read by next() on whatever thread delivers a completion;
     * volatile makes the write visible there.
     */
    private volatile boolean cancelled;

    public MultiAppDownloader(FotaRootXmlInfo fotaRootXmlInfo, IFotaListener listener) {
        this.fotaRootXmlInfo = fotaRootXmlInfo;
        this.listener = listener;
    }

    @Override
    public void download(DownloadParams downloadParams) {
        // A null argument is replaced with fresh params. The same params object is reused for
        // every package, with only the download URL changed each time.
        this.downloadParams = downloadParams == null ? new DownloadParams() : downloadParams;
        index = 0;
        next();
    }

    private void next() {
        if (cancelled) {
            return;
        }
        SystemAppXmlInfo app = fotaRootXmlInfo.getSystemAppXmlInfos().get(index);
        downloadParams.setDownloadUrl(app.getDownloadUrl());
        // A new inner downloader is made per package, with this object as its listener, so its
        // events come back through the methods below.
        current = new MultiFullFotaDownloader(fotaRootXmlInfo, this);
        current.download(downloadParams);
    }

    @Override
    public boolean cancelDownload() {
        cancelled = true;
        // Returns true when no package has started yet; otherwise it returns the running
        // downloader's cancel result.
        return current == null || current.cancelDownload();
    }

    @Override
    public IFotaEnvironment getEnvironment() {
        return listener.getEnvironment();
    }

    @Override
    public IDownloadSpeedLimiter getDownloadSpeedLimiter() {
        return listener.getDownloadSpeedLimiter();
    }

    @Override
    public void onDownloadProgress(String fotaKeyName, boolean isBegin, int progress, long completeSize, long totalSize) {
        int count = fotaRootXmlInfo.getSystemAppXmlInfos().size();
        // Scales one package's percent to the whole list. With 3 packages and the second (index 1)
        // at 50%, the result is (100 + 50) / 3 = 50. completeSize and totalSize still describe
        // only the current package.
        listener.onDownloadProgress(fotaKeyName, isBegin, (index * 100 + progress) / count, completeSize, totalSize);
    }

    @Override
    public void onDownloadComplete(String fotaKeyName, boolean isBegin) {
        List<SystemAppXmlInfo> apps = fotaRootXmlInfo.getSystemAppXmlInfos();
        IFotaEnvironment environment = listener.getEnvironment();
        // The file path is rebuilt from the environment's download directory and the URL's file
        // name. The cast requires the outer listener's environment to be an UpdateEnvironment.
        File file = new File(environment.getFileDownloadDir(fotaKeyName),
                FotaUtils.getFileName(apps.get(index).getDownloadUrl()));
        new AppDBUtils(((UpdateEnvironment) environment).getContext())
                .saveAppProcessInfo(new AppProcessInfo(apps.get(index).getPackageName(), file.getPath()));
        // The pre-increment moves index forward before the comparison, so the next package starts
        // only while one remains.
        if (++index < apps.size()) {
            next();
        } else {
            listener.onDownloadComplete(fotaKeyName, isBegin);
        }
    }

    @Override
    public void onDownloadError(String fotaKeyName, int status, int code, String msg) {
        // Errors are forwarded unchanged. next() runs only on completion, so no further package
        // starts after an error.
        listener.onDownloadError(fotaKeyName, status, code, msg);
    }
}
