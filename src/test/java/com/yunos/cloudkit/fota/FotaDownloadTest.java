package com.yunos.cloudkit.fota;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.yunos.cloudkit.fota.db.MultiFullFotaDownloader;
import com.yunos.cloudkit.fota.db.SplitDownloader;
import com.yunos.fotasdk.api.IDownloader;
import com.yunos.fotasdk.client.IDownloadSpeedLimiter;
import com.yunos.fotasdk.client.IFotaEnvironment;
import com.yunos.fotasdk.client.IFotaListener;
import com.yunos.fotasdk.httpxml.OsUpdateXmlService;
import com.yunos.fotasdk.model.DownloadParams;
import com.yunos.fotasdk.model.FotaRootXmlInfo;
import com.yunos.fotasdk.util.Md5Util;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import standin.cloud.CloudStandIn;
import standin.cloud.FirmwareStandIn;

/** The update descriptor and the firmware downloaders against the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FotaDownloadTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void start() throws Exception {
        CloudStandIn.start();
    }

    @After
    public void reset() {
        FirmwareStandIn.splitNum = 0;
        FirmwareStandIn.filesServed = true;
    }

    private static FotaRootXmlInfo ask(String system) throws Exception {
        Map<String, String> params = new HashMap<String, String>();
        params.put("system", system);
        params.put("uuid", "W1");
        return new OsUpdateXmlService(null).getUpdateInfoFromRemote(CloudStandIn.baseUrl() + "/update/manifest", params);
    }

    @Test
    public void descriptorOffersOnlyANewerFirmware() throws Exception {
        FotaRootXmlInfo info = ask("1.1.9-FY-20170701");
        assertTrue(info.isHasUpdate());
        assertEquals("NoError", info.getError());
        assertEquals(FirmwareStandIn.version, info.getSystemVersion());
        assertEquals(FirmwareStandIn.notes, info.getUpdateInfoText());
        assertEquals(FirmwareStandIn.md5(FirmwareStandIn.firmware()), info.getDownloadMd5());
        assertEquals(FotaRootXmlInfo.FOTA_KEY, info.getFotaKeyName());
        assertEquals("W1", FirmwareStandIn.lastParams.get("uuid"));

        assertFalse(ask(FirmwareStandIn.version).isHasUpdate());
        assertFalse(ask("1.10.0-FY-20160101").isHasUpdate());
    }

    @Test
    public void splitDownloadLandsTheFileWithItsMd5() throws Exception {
        FirmwareStandIn.splitNum = 3;
        FotaRootXmlInfo info = ask("1.0.0");
        Events events = run(true, info);
        assertEquals("complete", events.outcome);
        File file = new File(tmp.getRoot(), "fw_" + FirmwareStandIn.version + ".zip");
        assertTrue(Md5Util.checkFileMD5(file, info.getDownloadMd5()));
        assertFalse(new File(file.getPath() + ".tmp").exists());
    }

    @Test
    public void fullDownloadLandsTheFileAndABrokenOneReportsItsCode() throws Exception {
        FotaRootXmlInfo info = ask("1.0.0");
        FirmwareStandIn.filesServed = false;
        Events broken = run(false, info);
        assertEquals("error 201", broken.outcome);

        FirmwareStandIn.filesServed = true;
        Events events = run(false, info);
        assertEquals("complete", events.outcome);
        File file = new File(tmp.getRoot(), "fw_" + FirmwareStandIn.version + ".zip");
        assertTrue(Md5Util.checkFileMD5(file, info.getDownloadMd5()));
    }

    private Events run(boolean split, FotaRootXmlInfo info) throws Exception {
        Events events = new Events(tmp.getRoot());
        IDownloader downloader = split ? new SplitDownloader(info, events) : new MultiFullFotaDownloader(info, events);
        downloader.download(new DownloadParams());
        assertTrue(events.done.await(20, TimeUnit.SECONDS));
        return events;
    }

    /** The downloader's owner as the update service is: a directory and the events. */
    private static class Events implements IFotaListener, IFotaEnvironment, IDownloadSpeedLimiter {
        final File dir;
        final CountDownLatch done = new CountDownLatch(1);
        volatile String outcome;

        Events(File dir) {
            this.dir = dir;
        }

        public IFotaEnvironment getEnvironment() {
            return this;
        }

        public IDownloadSpeedLimiter getDownloadSpeedLimiter() {
            return this;
        }

        public void onDownloadProgress(String key, boolean isBegin, int progress, long completeSize, long totalSize) {
        }

        public void onDownloadComplete(String key, boolean isBegin) {
            outcome = "complete";
            done.countDown();
        }

        public void onDownloadError(String key, int status, int code, String msg) {
            outcome = "error " + code;
            done.countDown();
        }

        public String getFileDownloadDir(String packageName) {
            return dir.getPath();
        }

        public boolean isDownloadDirEnough(long fileSize) {
            return true;
        }

        public boolean verifyPackage(File file) {
            return true;
        }

        public void limitDownloadSpeed(long length, long timeSpent) {
        }
    }
}
