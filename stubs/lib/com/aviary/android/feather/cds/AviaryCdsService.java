// Stands in for the photo-editing SDK's content service AviaryCdsService (com.aviary.android.feather.cds).
package com.aviary.android.feather.cds;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for the photo-editing SDK's content (effect pack) service. The SDK is not rebuilt and
 * has no content to fetch, so a start request is accepted and the service stops at once.
 */
public class AviaryCdsService extends Service {

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
