/*
 * Stand-in for the app's version page (HomeFragment's setting HomeFragment.VERSION_URL): an HTML
 * page on GET /in/version.html that carries the latest release as flat JSON,
 * {"value":"<version name>","name":"<package file>"}. It holds the manifest's release (1.0) until
 * publish() names a newer one.
 */
package standin.cloud;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public final class VersionPage {

    public static final String PATH = "/in/version.html";
    private static String value = "1.0";
    private static String name = "fiyta_1.0.apk";

    private VersionPage() {
    }

    public static synchronized void publish(String newValue, String newName) {
        value = newValue;
        name = newName;
    }

    static void register(CloudStandIn cloud) {
        cloud.route(PATH, exchange -> {
            String release;
            synchronized (VersionPage.class) {
                release = "{\"value\":" + JSONObject.quote(value) + ",\"name\":" + JSONObject.quote(name) + "}";
            }
            String page = "<html><body>" + release + "</body></html>";
            CloudStandIn.reply(exchange, 200, "text/html;charset=UTF-8", page.getBytes(StandardCharsets.UTF_8));
        });
    }
}
