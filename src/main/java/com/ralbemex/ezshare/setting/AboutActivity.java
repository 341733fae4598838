/*
 * Shows a static "about" screen with a title, a back button that closes it, and the app version
 * prefixed with "V".
 */
package com.ralbemex.ezshare.setting;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.ralbemex.ezshare.R;
import com.ralbemex.ezshare.imageview.BaseActivity;
import com.ralbemex.ezshare.util.DeviceInfo;

/**
 * 关于我们界面
 */
public class AboutActivity extends BaseActivity {

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_us);

		((TextView) findViewById(R.id.title)).setText(getResources().getString(R.string.about_ezshare));
		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AboutActivity.this.finish();
			}
		});

		((TextView) findViewById(R.id.app_version)).setText("V" + DeviceInfo.getAppVersion(this));
	}
	
	
}
