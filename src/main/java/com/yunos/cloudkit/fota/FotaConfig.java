/*
 * Constants for the OS update client: service URLs, codes for whether downloading is allowed,
 * directory names and preference keys, free-space thresholds, and network type codes 1 to 4.
 */
package com.yunos.cloudkit.fota;

public class FotaConfig {

    public final static String UPDATE_CHECK_URL = "https://update-service.example/update/manifest";

    public final static String OSUPDATE_DOMAIN_URL = "https://update-service.example";
    public final static String OSUPDATE_TEST_URL = "http://10.101.111.160";
    /**
     * Built once from OSUPDATE_DOMAIN_URL when the class initialises, so it points at the domain
     * URL, not the test URL.
     */
    public final static String UPDATE_SET_URL = OSUPDATE_DOMAIN_URL + "/update/set";

    public final static int DOWNLOAD_PERMISSION = 11;
    public final static int DOWNLOAD_PROHIBITION = 10;
	public final static String DOWNLOAD_DIR  = "osupdate";
	public final static String UPDATE_XML = "UpdateXml";
	public final static String OSUPDATE_NOTIFICATION_TAG = "osupdate";
	public final static String INSTALL_LATER = "InstallLater";
	public final static String SMART_DOWNLOAD_DIR = "DownloadDir";
	public final static String FINAL_DOWNLOAD_DIR = "FinalDownloadDir";
    public final static String NEED_UPDATE_VERSION = "NeedUpdateVersion";

    /**
     * 50 * 1024 * 1024 = 52428800 bytes, and the install threshold below is 20 * 1024 * 1024 =
     * 20971520 bytes.
     */
    public final static long MIN_DATA_SIZE_LEFT = 50 * 1024 * 1024L; /* Minimum data size left */
    public final static long MIN_DATA_INSTALL_SIZE_LEFT = 20 * 1024 * 1024L; /* Minimum data size left when install*/

    public final static String SHARED_PREFERENCES = "com.yunos.osupdate.preferences";

    public static final int NETWORK_UNKNOWN = 1;
    public static final int NETWORK_2G = 2;
    public static final int NETWORK_3G = 3;
    public static final int NETWORK_4G = 4;
}
