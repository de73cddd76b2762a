/*
 * Holds the UUID strings for a BLE service and its two characteristics, one per direction; the
 * feedback service string is identical to the service string.
 */
package com.yunos.cloudkit.devices.connection.bluetooth.ble.uuid;

public class AliBLEUuid {

	//服务UUID
	public static String NOTIFICATION_SERVICE = "0000FEE9-0000-1000-8000-00805f9b34fb";
	//手机到车机
	public static String NOTIFICATION_CHARACTERISTIC = "D44BC439-ABFD-45A2-B575-925416129600";
	//车机到手机
	public static String NOTIFICATION_FEEDBACK_SERVICE = "0000FEE9-0000-1000-8000-00805f9b34fb";
	public static String NOTIFICATION_FEEDBACK_CHARACTERISTIC = "D44BC439-ABFD-45A2-B575-925416129601";

	public static String UUIDDes = "00002902-0000-1000-8000-00805f9b34fb";
}
