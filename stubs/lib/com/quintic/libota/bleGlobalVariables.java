/*
 * Stand-in for the Quintic BLE OTA library (not served by any registry; shared/DESIGN.md: a plain
 * device stand-in). The OTA service and characteristic UUIDs this stand-in uses, and the results
 * its otaManager reports.
 */
package com.quintic.libota;

import java.util.UUID;

public class bleGlobalVariables {

    public static final UUID UUID_QUINTIC_OTA_SERVICE = UUID.fromString("0000fee8-0000-1000-8000-00805f9b34fb");
    /** The phone writes the firmware packets here. */
    public static final UUID UUID_OTA_DATA_CHARACTERISTIC = UUID.fromString("0000fee8-0001-1000-8000-00805f9b34fb");
    /** The watch notifies its answers here. */
    public static final UUID UUID_OTA_NOTIFY_CHARACTERISTIC = UUID.fromString("0000fee8-0002-1000-8000-00805f9b34fb");

    public enum otaResult {
        OTA_RESULT_SUCCESS,
        OTA_RESULT_PKT_CHECKSUM_ERROR,
        OTA_RESULT_PKT_LEN_ERROR,
        OTA_RESULT_DEVICE_NOT_SUPPORT_OTA,
        OTA_RESULT_FW_SIZE_ERROR,
        OTA_RESULT_FW_VERIFY_ERROR,
        OTA_RESULT_OPEN_FIRMWAREFILE_ERROR,
        OTA_RESULT_META_RESPONSE_TIMEOUT,
        OTA_RESULT_DATA_RESPONSE_TIMEOUT,
        OTA_RESULT_SEND_META_ERROR,
        OTA_RESULT_RECEIVED_INVALID_PACKET
    }
}
