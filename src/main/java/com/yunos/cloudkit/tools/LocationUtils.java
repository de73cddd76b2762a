/*
 * Reports whether the network or GPS location provider appears in the secure setting
 * location_providers_allowed, which is read as a comma-separated list of provider names.
 */
package com.yunos.cloudkit.tools;

import android.content.ContentResolver;
import android.content.Context;
import android.location.LocationManager;
import android.provider.Settings;

public class LocationUtils {
	private static final String TAG = "LocationUtils";

	public static final String LOCATION_PROVIDERS_ALLOWED = "location_providers_allowed";

	public static boolean isWIFIProviderAvaliable(Context context) {
		return isLocationProviderAvaliable(context.getContentResolver(),
				LocationManager.NETWORK_PROVIDER);
	}

	public static boolean isGPSProviderAvaliable(Context context) {
		return isLocationProviderAvaliable(context.getContentResolver(),
				LocationManager.GPS_PROVIDER);
	}

	private static boolean isLocationProviderAvaliable(
			ContentResolver resolver, String provider) {
		String allowedProviders = Settings.Secure.getString(resolver,
				LOCATION_PROVIDERS_ALLOWED);
		CKLOG.Info("[CLOUDKIT_DEBUG]" ,"isLocationProviderEnabled. allowedProviders: "
						+ allowedProviders);
		// The provider name must match a whole list entry: the entire value, a middle entry, or
		// the first or last entry. For example, with "network,gps", gps matches through
		// endsWith(",gps") and network through startsWith("network,"). A null setting returns
		// false.
		return null != allowedProviders
				&& (allowedProviders.equals(provider)
						|| allowedProviders.contains("," + provider + ",")
						|| allowedProviders.startsWith(provider + ",") || allowedProviders
							.endsWith("," + provider));
	}
}
