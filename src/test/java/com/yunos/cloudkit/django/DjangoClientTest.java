package com.yunos.cloudkit.django;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.yunos.cloudkit.django.config.Env;
import com.yunos.cloudkit.django.impl.HttpDjangoClient;
import com.yunos.cloudkit.django.io.TransferredListener;
import com.yunos.cloudkit.django.module.req.FileUpReq;
import com.yunos.cloudkit.django.module.req.FilesDownReq;
import com.yunos.cloudkit.django.module.resp.FileUpResp;
import com.yunos.cloudkit.django.module.resp.FilesDownResp;
import com.yunos.cloudkit.django.util.MD5Utils;

import org.apache.http.util.EntityUtils;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import standin.cloud.CloudStandIn;

@RunWith(HttpClientTestRunner.class)
@Config(application = Application.class)
public class DjangoClientTest {

    @BeforeClass
    public static void startCloud() throws Exception {
        CloudStandIn.start();
    }

    private static DjangoClient client() {
        return HttpDjangoClient.regeisterClient("cuuid-1", String.valueOf(System.currentTimeMillis()), "kp", Env.ONLINE);
    }

    private static File randomFile(int size) throws Exception {
        byte[] bytes = new byte[size];
        new Random().nextBytes(bytes);
        File file = File.createTempFile("django", ".bin");
        FileOutputStream out = new FileOutputStream(file);
        out.write(bytes);
        out.close();
        return file;
    }

    private static FileUpResp upload(File file, final List<Long> progress) throws Exception {
        FileUpReq req = new FileUpReq(file, new TransferredListener() {
            public void onTransferred(long count) {
                progress.add(count);
            }
        });
        req.setMd5(MD5Utils.getFileMD5String(file));
        return client().getFileApi().uploadDirect(req);
    }

    @Test
    public void uploadThenDownloadGivesSameBytesWithProgress() throws Exception {
        File file = randomFile(100000);
        List<Long> progress = new ArrayList<>();
        FileUpResp up = upload(file, progress);
        assertTrue(up.toString(), up.isSuccess());
        assertFalse(up.isRapid());
        assertEquals(Long.valueOf(file.length()), progress.get(progress.size() - 1));

        DjangoClient client = client();
        FilesDownResp down = client.getFileApi().downloadBatch(new FilesDownReq(up.getFileInfo().getId()));
        assertTrue(down.isSuccess());
        byte[] got = EntityUtils.toByteArray(down.getResp().getEntity());
        client.release(down);
        assertArrayEquals(org.apache.commons.io.FileUtils.readFileToByteArray(file), got);
    }

    @Test
    public void secondUploadOfSameFileTakesMd5QuickPath() throws Exception {
        File file = randomFile(5000);
        String id = upload(file, new ArrayList<Long>()).getFileInfo().getId();
        List<Long> progress = new ArrayList<>();
        FileUpResp again = upload(file, progress);
        assertTrue(again.isRapid());
        assertEquals(id, again.getFileInfo().getId());
        assertTrue("no bytes sent", progress.isEmpty());
    }

    @Test
    public void downloadOfUnknownIdReportsFailureCode() {
        FilesDownResp down = client().getFileApi().downloadBatch(new FilesDownReq("no-such-id"));
        assertFalse(down.isSuccess());
        assertEquals(down.getMsg(), 404, down.getCode());
    }
}
