// Stand-in for Google Play services location (com.google.android.gms.location), which no registry
// reachable here serves: only the members that net.belteria.common.util calls. Locations come from
// the platform's LocationManager.
package com.google.android.gms.location;

import android.content.Context;

public class LocationServices {

	public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
		return new FusedLocationProviderClient(context);
	}
}
