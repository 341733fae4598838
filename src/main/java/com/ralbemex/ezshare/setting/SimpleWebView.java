/*
 * Shows the URL passed in the intent inside a WebView, with a title bar, a back button and a done
 * button. onCreate rejects any URL that does not use http, https or file. setupWebView adds a
 * language tag to the user agent, shows JavaScript alerts as native prompts, and hides the loading
 * view when the page finishes or fails. Back steps through the WebView history before it closes
 * the activity.
 */
package com.ralbemex.ezshare.setting;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralbemex.ezshare.BaseActivity2;
import com.ralbemex.ezshare.R;
import com.ralbemex.ezshare.beauty.BeautyFilter;
import com.ralbemex.ezshare.util.UiHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 简单的webview界面
 * 
 */
public class SimpleWebView extends BaseActivity2 {
	
	/** webview */
	private WebView webView = null;
	private LinearLayout progressBar;

	/**
	 * Maps the system language to a tag by substring match, with "zh-cn" as the default; for
	 * example, "ko" gives "ko-kr" and "fr" gives "zh-cn". An exception also returns the default.
	 */
	private String detectLanguage() {
		String detectedLanguage = "zh-cn";
		try {
			// 获取当前系统语言
			Resources res = getResources();
			Configuration config = res.getConfiguration();
			String curLanguage = config.locale.getLanguage();

			if (curLanguage.indexOf("en") > -1 || curLanguage.indexOf("us") > -1) {
				detectedLanguage = "en-us";
			} else if (curLanguage.indexOf("ko") > -1 || curLanguage.indexOf("kr") > -1) {
				detectedLanguage = "ko-kr";
			} else if (curLanguage.indexOf("ja") > -1 || curLanguage.indexOf("jp") > -1) {
				detectedLanguage = "ja-jp";
			} else if (curLanguage.indexOf("tw") > -1) {
				detectedLanguage = "tw";
			}
		} catch (Exception e) {

		}
		return detectedLanguage;
	}

	@SuppressLint("SetJavaScriptEnabled")
	public void setupWebView() {
		webView = (WebView) findViewById(R.id.webview);

		String ua = webView.getSettings().getUserAgentString();
		// For example, an English system adds "; lang en-us" to the user agent.
		ua += "; lang " + detectLanguage();
		webView.getSettings().setUserAgentString(ua);
		// 提高渲染的优先级
		webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		// Network images stay blocked until onPageFinished unblocks them.
		webView.getSettings().setBlockNetworkImage(true);
		// 打开js
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		// 加载进来后，webview自适应手机屏幕
		webView.getSettings().setLoadWithOverviewMode(true);
		// 使用默认缓存模式
		webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		// 设置可以支持缩放
		webView.getSettings().setSupportZoom(true);
		// 设置出现缩放工具
		webView.getSettings().setBuiltInZoomControls(true);
		// 设置默认的显示编码
		webView.getSettings().setDefaultTextEncodingName("UTF-8");

		// 隐藏滚动条
		webView.setHorizontalScrollBarEnabled(false);
		webView.setVerticalScrollBarEnabled(false);
		// Alerts become native prompt dialogs. Returning true stops the WebView from showing its
		// own, and the JS call resumes when OK confirms the result.
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onJsAlert(WebView view, String url, String message,
					final JsResult result) {
				if (!isFinishing()) {
					UiHelper.showPromptDialog(
							SimpleWebView.this,
							0,
							false,
							getString(R.string.prompt),
							message,
							getString(R.string.ok),
							new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									result.confirm();
								}
							}, null);
				}

				return true;
			}

		});

		// Download requests from pages are ignored.
		webView.setDownloadListener(new DownloadListener() {

			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition,
					String mimetype, long contentLength) {
			}

		});

		webView.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageFinished(WebView view, String url) {
                progressBar.setVisibility(View.GONE);
				webView.getSettings().setBlockNetworkImage(false);
				super.onPageFinished(view, url);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// URLs with the "ios:" scheme are swallowed and not loaded.
				if (url.startsWith("ios:")) {
					return true;
				}

				return super.shouldOverrideUrlLoading(view, url);
			}

			// On a load error, the loader is hidden and the page is replaced with the error
			// description as HTML.
			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				try {
                    progressBar.setVisibility(View.GONE);
					view.stopLoading();
					view.clearView();
					view.loadDataWithBaseURL(null, description, "text/html", "UTF-8", null);
				} catch (Exception e) {
				}
			}

		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		String url = intent.getStringExtra(BeautyFilter.EXTRA_URL);
		String title = intent.getStringExtra("title");
		// A missing URL or one with another scheme ends the activity before any layout is set.
		if (StringUtils.isEmpty(url)
				|| (!url.startsWith("http://") && !url.startsWith("https://") && !url.startsWith("file:"))) {
			UiHelper.showLongToast(this, "未传递必须参数");
			finish();
			return;
		}

		setContentView(R.layout.webview_activity);

		progressBar = (LinearLayout) findViewById(R.id.progress_bar);
		// Stays visible until the page finishes or fails.
		progressBar.setVisibility(View.VISIBLE);

		if (!StringUtils.isEmpty(title)) {
			((TextView) findViewById(R.id.title)).setText(title);
		} else {
			((TextView) findViewById(R.id.title)).setText("网页");
		}
		findViewById(R.id.right_text).setVisibility(View.VISIBLE);

		//返回
		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (webView.canGoBack()) {
					webView.goBack();
				} else {
					finish();
				}
			}
		});
		// 完成
		findViewById(R.id.right_text).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		((TextView) findViewById(R.id.text_back)).setText(this.getString(R.string.back));
		((TextView) findViewById(R.id.right_text)).setText(this.getString(R.string.exif_flash_0));

		// setupWebView must run first because it assigns webView.
		setupWebView();
		webView.loadUrl(url);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// webView is still null if onCreate returned early.
		if (webView != null) {
			webView.stopLoading();
			RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.layout_webview);
			// The view is removed from its layout before destroy() is called.
			relativeLayout.removeView(webView);
			webView.removeAllViews();
			webView.setVisibility(View.GONE);
			webView.destroy();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back goes through the WebView's history first and leaves the activity only when there is
		// none.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& webView.canGoBack()) {// 表示按返回键
			// 时的操作
			webView.goBack(); // 后退
			return true; // 已处理
		}
		return super.onKeyDown(keyCode, event);
	}

}
