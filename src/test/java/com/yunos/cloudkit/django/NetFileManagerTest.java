/*
 * Uploads random temporary files through NetFileManager and downloads them back, against the cloud
 * server that CloudStandIn starts once for the class. Each call gets a fresh Recorder as its
 * listener, and the tests compare its recorded progress and final result with what the call
 * returns. Before each test, setUp gives CloudKitProfile the Robolectric application and marks
 * external storage as mounted.
 */
package com.yunos.cloudkit.django;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Environment;

import com.yunos.cloudkit.django.api.IdcFileListener;
import com.yunos.cloudkit.django.api.NetFileManager;
import com.yunos.cloudkit.init.CloudKitProfile;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import standin.cloud.CloudStandIn;

@RunWith(HttpClientTestRunner.class)
@Config(application = Application.class)
public class NetFileManagerTest {

    /**
     * Every upload and download in these tests passes this same CUUID as its first argument.
     */
    private static final String CUUID = "cuuid-1";

    /** What the manager reports: progress, then one result. */
    static class Recorder implements IdcFileListener {
        /**
         * Holds every percent in the order reported. Tests read the last entry to check that it
         * reaches 100, and check for an empty list to tell that no bytes were sent.
         */
        final List<Integer> progress = new ArrayList<>();
        boolean success;
        /**
         * Starts at Integer.MIN_VALUE, so a test can tell a code that was reported from one that
         * never was.
         */
        int code = Integer.MIN_VALUE;
        String result;

        public void onProgress(int percent) {
            progress.add(percent);
        }

        /**
         * Download results land in the same fields as upload results, so one Recorder serves both
         * directions; after a download, result holds the local file path instead of the file code.
         */
        public void onDownLoadResult(boolean success, int code, String fileName) {
            onUpLoadResult(success, code, fileName);
        }

        public void onUpLoadResult(boolean success, int code, String fileCode) {
            this.success = success;
            this.code = code;
            this.result = fileCode;
        }
    }

    @BeforeClass
    public static void startCloud() throws Exception {
        CloudStandIn.start();
    }

    @Before
    public void setUp() {
        CloudKitProfile.instance().setContext(RuntimeEnvironment.getApplication());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /**
     * Fresh random bytes on each call keep the files of different tests from sharing content,
     * which matters for the MD5 match in the second test.
     */
    private static File randomFile(int size) throws Exception {
        byte[] bytes = new byte[size];
        new Random().nextBytes(bytes);
        File file = File.createTempFile("django", ".bin");
        FileUtils.writeByteArrayToFile(file, bytes);
        return file;
    }

    @Test
    public void uploadThenDownloadGivesSameBytesWithProgress() throws Exception {
        File file = randomFile(100000);
        Recorder up = new Recorder();
        assertTrue(NetFileManager.getInstance().uploadFile(CUUID, file, up));
        assertTrue(up.success);
        // The last progress entry must be 100. If no progress was reported at all, get throws
        // IndexOutOfBoundsException instead of failing the assertion.
        assertEquals(Integer.valueOf(100), up.progress.get(up.progress.size() - 1));

        Recorder down = new Recorder();
        // up.result is the file code that the upload reported. downloadFile returns the local
        // path, which must equal the path reported to the download listener.
        String path = NetFileManager.getInstance().downloadFile(CUUID, up.result, down);
        assertTrue(down.success);
        assertEquals(path, down.result);
        // The downloaded file keeps the name of the uploaded temporary file, not just its bytes.
        assertEquals(file.getName(), new File(path).getName());
        assertArrayEquals(FileUtils.readFileToByteArray(file), FileUtils.readFileToByteArray(new File(path)));
        assertEquals(Integer.valueOf(100), down.progress.get(down.progress.size() - 1));
    }

    @Test
    public void secondUploadOfSameFileTakesMd5QuickPath() throws Exception {
        File file = randomFile(5000);
        Recorder first = new Recorder();
        // The return value of the first upload is not checked here; this test only needs it to
        // have sent bytes, shown by progress being reported.
        NetFileManager.getInstance().uploadFile(CUUID, file, first);
        assertFalse(first.progress.isEmpty());

        Recorder second = new Recorder();
        // Uploading the same content again must succeed, yield the same file code and report no
        // progress. That absence of progress is how the test sees the MD5 quick path taken.
        assertTrue(NetFileManager.getInstance().uploadFile(CUUID, file, second));
        assertEquals(first.result, second.result);
        assertTrue("no bytes sent", second.progress.isEmpty());
    }

    @Test
    public void downloadOfUnknownIdReportsFailureCode() {
        Recorder down = new Recorder();
        // For an unknown id, downloadFile returns an empty string and the listener gets failure
        // with code 404.
        assertEquals("", NetFileManager.getInstance().downloadFile(CUUID, "no-such-id", down));
        assertFalse(down.success);
        assertEquals(404, down.code);
    }
}
