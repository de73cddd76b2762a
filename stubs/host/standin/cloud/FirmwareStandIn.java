/*
 * Stand-in for the watch firmware update server (shared/DESIGN.md, cloud stand-in): the update
 * descriptor and the firmware files. POST /update/manifest takes the device parameters
 * (form-encoded; "system" is the watch's version) and answers the XML descriptor that
 * com.yunos.fotasdk.httpxml.OsUpdateXmlService reads: an update when the watch's version is older
 * than the one held here, else hasUpdate false. GET /firmware/fw_<version>.zip serves the whole
 * firmware zip (with Range), and fw_<version>_<i>.zip its i-th of splitNum parts, each with an
 * ETag of its quoted MD5, as SplitDownloader asks. State is public for the tests. A version
 * published (publish) is pushed for each bound watch to the phones of the account it is bound to
 * (PushStandIn): action "<package>_FOTA_UPDATE", extras uuid (the watch's cuuid) and systemVersion.
 */
package standin.cloud;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.codec.digest.DigestUtils;
import org.json.JSONObject;

public final class FirmwareStandIn {

    /** The firmware held: its version, notes and split count (0: one file). */
    public static volatile String version = "1.2.0-FY-20170601";
    public static volatile String notes = "Step counting and battery life improved";
    public static volatile int splitNum = 0;
    /** False: the firmware files answer 404 (the descriptor still offers them). */
    public static volatile boolean filesServed = true;
    /** False: the descriptor request answers 503. */
    public static volatile boolean manifestServed = true;
    /** The device parameters of the last descriptor request. */
    public static volatile Map<String, String> lastParams = new HashMap<String, String>();

    private static PushStandIn push;
    private static IdcStandIn idc;

    private FirmwareStandIn() {
    }

    static void register(CloudStandIn cloud, PushStandIn pushes) {
        push = pushes;
        idc = cloud.idc;
        cloud.route("/update/manifest", FirmwareStandIn::manifest);
        cloud.route("/firmware/", FirmwareStandIn::file);
    }

    /** Holds newVersion from now on, and pushes it for each bound watch. */
    public static void publish(String newVersion) throws Exception {
        version = newVersion;
        for (Map.Entry<String, String> bound : idc.boundAccounts().entrySet()) {
            push.forward(bound.getValue(), null, "_FOTA_UPDATE",
                    new JSONObject().put("uuid", bound.getKey()).put("systemVersion", newVersion));
        }
    }

    /** The firmware zip: the watch's MCU image (first line "FW <version>") and its BLE image, as the app unpacks them. */
    public static byte[] firmware() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ZipOutputStream zip = new ZipOutputStream(bytes);
            String v = version;
            zip.putNextEntry(entry("wearable_ref_device.bin"));
            byte[] image = new byte[300000];
            new java.util.Random(v.hashCode()).nextBytes(image);
            byte[] head = ("FW " + v + "\n").getBytes(StandardCharsets.UTF_8);
            System.arraycopy(head, 0, image, 0, head.length);
            zip.write(image);
            zip.putNextEntry(entry("ble_" + numbers(v)[numbers(v).length - 1] + ".bin"));
            zip.write(("BLE image " + v).getBytes(StandardCharsets.UTF_8));
            zip.close();
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    // A fixed time, so that every request gets the same bytes.
    private static ZipEntry entry(String name) {
        ZipEntry entry = new ZipEntry(name);
        entry.setTime(1496275200000L);
        return entry;
    }

    public static String md5(byte[] data) {
        return DigestUtils.md5Hex(data);
    }

    private static void manifest(HttpExchange exchange) throws IOException {
        Map<String, String> params = PushStandIn.form(new String(CloudStandIn.readBody(exchange), StandardCharsets.UTF_8));
        lastParams = params;
        if (!manifestServed) {
            CloudStandIn.reply(exchange, 503, "text/plain", "unavailable".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String held = version;
        String system = params.get("system");
        boolean update = system != null && !system.isEmpty() && compare(system, held) < 0;
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<update>\n");
        xml.append("  <hasUpdate>").append(update).append("</hasUpdate>\n");
        xml.append("  <error>").append(update ? "NoError" : "NoUpdate").append("</error>\n");
        if (update) {
            byte[] fw = firmware();
            xml.append("  <systemVersion>").append(escape(held)).append("</systemVersion>\n");
            xml.append("  <updateInfo>").append(escape(notes)).append("</updateInfo>\n");
            xml.append("  <downloadUrl>").append(CloudStandIn.baseUrl()).append("/firmware/fw_")
                    .append(escape(held)).append(".zip</downloadUrl>\n");
            xml.append("  <size>").append(String.format(java.util.Locale.US, "%.2f", fw.length / 1048576.0)).append("</size>\n");
            xml.append("  <md5>").append(md5(fw)).append("</md5>\n");
            xml.append("  <splitNum>").append(splitNum).append("</splitNum>\n");
        }
        xml.append("</update>\n");
        CloudStandIn.reply(exchange, 200, "text/xml;charset=UTF-8", xml.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void file(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/firmware/".length());
        String whole = "fw_" + version + ".zip";
        byte[] fw = firmware();
        byte[] body = null;
        if (filesServed && name.equals(whole)) {
            body = fw;
        } else if (filesServed && splitNum > 1 && name.startsWith("fw_" + version + "_") && name.endsWith(".zip")) {
            String index = name.substring(whole.length() - 3, name.length() - 4);
            try {
                int i = Integer.parseInt(index);
                if (i >= 1 && i <= splitNum) {
                    int part = (fw.length + splitNum - 1) / splitNum;
                    int from = Math.min(fw.length, (i - 1) * part);
                    body = java.util.Arrays.copyOfRange(fw, from, Math.min(fw.length, from + part));
                }
            } catch (NumberFormatException e) {
                body = null;
            }
        }
        if (body == null) {
            CloudStandIn.reply(exchange, 404, "text/plain", "no such file".getBytes(StandardCharsets.UTF_8));
            return;
        }
        exchange.getResponseHeaders().set("ETag", "\"" + md5(body) + "\"");
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=") && range.endsWith("-")) {
            int from = Integer.parseInt(range.substring(6, range.length() - 1));
            if (from > 0) {
                if (from >= body.length) {
                    CloudStandIn.reply(exchange, 416, "text/plain", new byte[0]);
                    return;
                }
                exchange.getResponseHeaders().set("Content-Range",
                        "bytes " + from + "-" + (body.length - 1) + "/" + body.length);
                CloudStandIn.reply(exchange, 206, "application/zip",
                        java.util.Arrays.copyOfRange(body, from, body.length));
                return;
            }
        }
        CloudStandIn.reply(exchange, 200, "application/zip", body);
    }

    /** Compares versions by their numbers in order: "1.1.9-X-2017" is older than "1.2.0-X-2016". */
    static int compare(String a, String b) {
        long[] x = numbers(a);
        long[] y = numbers(b);
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            long p = i < x.length ? x[i] : 0;
            long q = i < y.length ? y[i] : 0;
            if (p != q) {
                return p < q ? -1 : 1;
            }
        }
        return 0;
    }

    private static long[] numbers(String v) {
        String[] parts = v.split("[^0-9]+");
        long[] out = new long[parts.length];
        int n = 0;
        for (String p : parts) {
            if (!p.isEmpty()) {
                out[n++] = Long.parseLong(p.length() > 18 ? p.substring(0, 18) : p);
            }
        }
        return n == 0 ? new long[] {0} : java.util.Arrays.copyOf(out, n);
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
