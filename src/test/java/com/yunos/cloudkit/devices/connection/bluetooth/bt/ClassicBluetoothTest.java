/*
 * Runs BTCommonDataManager and BTFileTransferManager against ClassicLinkStandIn over RFCOMM as
 * Robolectric shadows it. Both managers report through a main-looper handler that turns each
 * message into a "what arg1 [obj]" string in events. Send outcomes arrive through the sent
 * callback. Tests await those strings, along with the frames and files the watch side records. The
 * data test checks frames in both directions, the headset joining and leaving, and three failure
 * codes. The file test checks a chunked transfer with progress events, and a second transfer after
 * the first sending thread has ended.
 */
package com.yunos.cloudkit.devices.connection.bluetooth.bt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.os.Handler;
import android.os.Looper;

import com.yunos.cloudkit.SdkFixture;
import com.yunos.cloudkit.devices.connection.bluetooth.ble.service.characteristic.CharacteristicMsgObject;
import com.yunos.cloudkit.devices.connection.bluetooth.ble.callback.IAliBLESendStateCallback;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.watch.ClassicLinkStandIn;

/** The Bluetooth Classic data and file links to the watch's RFCOMM peer. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ClassicBluetoothTest {
    private static final String MAC = "C0:FF:EE:00:11:02";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> events = new CopyOnWriteArrayList<String>();
    /**
     * Message objects become text so events compare as plain strings: a CharacteristicMsgObject as
     * clientId/seqId plus its value, a device as its address, and no object as nothing, giving for
     * example "1009 0 3/7 {\"pong\":1}" or "1 2".
     */
    private final Handler handler = new Handler(Looper.getMainLooper(), msg -> {
        Object obj = msg.obj;
        if (obj instanceof CharacteristicMsgObject) {
            CharacteristicMsgObject m = (CharacteristicMsgObject) obj;
            obj = m.clientId + "/" + m.seqId + " " + new String(m.characteristicValue);
        } else if (obj instanceof android.bluetooth.BluetoothDevice) {
            obj = ((android.bluetooth.BluetoothDevice) obj).getAddress();
        }
        events.add(msg.what + " " + msg.arg1 + (obj == null ? "" : " " + obj));
        return true;
    });
    private final IAliBLESendStateCallback sent = new IAliBLESendStateCallback() {
        public void onSendMessageFailed(String mac, String message, int errCode) {
            events.add("failed " + errCode);
        }

        public void onSendMessageCompleted(String mac, String message) {
            events.add("sent");
        }
    };

    @Test
    public void dataLinkCarriesFramesBothWaysAndJoinsTheHeadset() throws Exception {
        ClassicLinkStandIn watch = ClassicLinkStandIn.install(MAC, false);
        BTCommonDataManager bt = new BTCommonDataManager(handler, app);
        bt.init();
        bt.connect(MAC);
        // The "1004 0 <mac>" event and the watch's "1000:" frame must both arrive before sending.
        // By then the headset profile lists one connected device.
        SdkFixture.await(() -> events.contains("1004 0 " + MAC));
        SdkFixture.await(() -> watch.frames.contains("1000:"));
        assertEquals(1, watch.headset.getConnectedDevices().size());

        // The watch records each frame as tid, a colon and the JSON, so tid 7 shows as "7:{...}".
        bt.sendMessage(MAC, "{\"tid\":7,\"cmd\":\"ping\"}", sent);
        SdkFixture.await(() -> watch.frames.contains("7:{\"tid\":7,\"cmd\":\"ping\"}"));
        assertTrue(events.contains("sent"));
        // The values 3 and 7 come back as clientId/seqId "3/7" under what 1009.
        watch.send(3, "{\"pong\":1}", 7);
        SdkFixture.await(() -> events.contains("1009 0 3/7 {\"pong\":1}"));
        // A message sent without a callback still goes out.
        bt.sendMessage(MAC, "{\"tid\":6}", null);
        SdkFixture.await(() -> watch.frames.contains("6:{\"tid\":6}"));
        // A message that is not JSON fails and is not sent.
        events.clear();
        // The non-JSON failure, 10055, is reported before sendMessage returns, since the list is
        // checked without waiting.
        bt.sendMessage(MAC, "ping", sent);
        assertEquals("[failed 10055]", events.toString());

        // After stop, the headset no longer lists the device and a send fails with 10056. With the
        // adapter also switched off, the code becomes 10051.
        bt.stop();
        assertEquals(0, watch.headset.getConnectedDevices().size());
        events.clear();
        bt.sendMessage(MAC, "{\"tid\":8}", sent);
        assertEquals("[failed 10056]", events.toString());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        events.clear();
        bt.sendMessage(MAC, "{\"tid\":9}", sent);
        assertEquals("[failed 10051]", events.toString());
    }

    @Test
    public void fileLinkSendsTheFileInChunks() throws Exception {
        ClassicLinkStandIn watch = ClassicLinkStandIn.install(MAC, true);
        BTFileTransferManager files = new BTFileTransferManager(handler, app);
        // The transfer may start only once the "1 2" event marks the file link as up.
        files.connect(MAC);
        SdkFixture.await(() -> events.contains("1 2"));
        // The 70000 bytes follow the pattern i*31 truncated to a byte, so a misplaced or repeated
        // chunk changes the content the watch stores.
        byte[] content = new byte[70000];
        for (int i = 0; i < content.length; i++) {
            content[i] = (byte) (i * 31);
        }
        File file = new File(app.getCacheDir(), "watch.bin");
        FileUtils.writeByteArrayToFile(file, content);
        files.sendFile(file.getPath());
        SdkFixture.await(() -> watch.files.containsKey("watch.bin"));
        // "3 -1" is the event this test waits on for the end of a transfer, and progress events "2
        // 93" and "2 100" must also appear.
        SdkFixture.await(() -> events.contains("3 -1"));
        assertTrue(events.toString(), events.containsAll(Arrays.asList("2 93", "2 100")));
        assertArrayEquals(content, watch.files.get("watch.bin"));

        // Each file goes from a thread of its own: a file sent after that thread has ended, and past
        // the pipe's three one-second waits, still arrives.
        SdkFixture.await(() -> Thread.getAllStackTraces().values().stream().noneMatch(stack -> Arrays.stream(stack)
                .anyMatch(frame -> frame.getMethodName().equals("sendFileInternal"))));
        // Four seconds outlasts the three one-second waits described above.
        Thread.sleep(4000);
        events.clear();
        byte[] later = "a file sent after a pause".getBytes("UTF-8");
        File second = new File(app.getCacheDir(), "later.txt");
        FileUtils.writeByteArrayToFile(second, later);
        files.sendFile(second.getPath());
        SdkFixture.await(() -> events.contains("3 -1"));
        SdkFixture.await(() -> watch.files.containsKey("later.txt"));
        assertArrayEquals(later, watch.files.get("later.txt"));
        files.disconnect();
    }
}
