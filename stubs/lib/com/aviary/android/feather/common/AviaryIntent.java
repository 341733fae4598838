// Stands in for the photo-editing SDK's AviaryIntent (com.aviary.android.feather.common): the content-service start intent.
package com.aviary.android.feather.common;

import android.content.Context;
import android.content.Intent;

import com.aviary.android.feather.cds.AviaryCdsService;

/**
 * Stand-in for the photo-editing SDK's intent factory (the SDK is not rebuilt). Only the
 * content-service start used by the viewers is offered.
 */
public class AviaryIntent {
	public static final String EXTRA_API_KEY_SECRET = "extra-api-key-secret";
	public static final String EXTRA_BILLING_PUBLIC_KEY = "extra-billing-public-key";
	public static final String ACTION_CDS_INIT = "aviary.intent.action.CDS_INIT";

	/**
	 * An explicit intent for the SDK's content service, carrying the given key secret and billing
	 * key (either may be null), which startService accepts.
	 */
	public static Intent createCdsInitIntent(Context context, String apiKeySecret, String billingPublicKey) {
		Intent intent = new Intent(context, AviaryCdsService.class);
		intent.setAction(ACTION_CDS_INIT);
		intent.putExtra(EXTRA_API_KEY_SECRET, apiKeySecret);
		intent.putExtra(EXTRA_BILLING_PUBLIC_KEY, billingPublicKey);
		return intent;
	}
}
