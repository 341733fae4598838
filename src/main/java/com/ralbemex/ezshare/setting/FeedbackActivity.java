/*
 * Collects feedback text and sends it with ApiRequest when the submit button is tapped. The
 * request callback passes the finished request to the activity's handler as message 10001, and
 * dispatchMessage shows either a thank-you toast or the request's error text.
 */
package com.ralbemex.ezshare.setting;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ralbemex.ezshare.ApiRequest;
import com.ralbemex.ezshare.BaseActivity2;
import com.ralbemex.ezshare.R;
import com.ralbemex.ezshare.util.UiHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 意见反馈界面
 */
public class FeedbackActivity extends BaseActivity2 {
	private EditText feedbackInput;
	
	@Override
	public void dispatchMessage(Message msg) {
		switch (msg.what) {
			// Message 10001 carries the finished ApiRequest in obj.
			case 10001:{
				ApiRequest request = (ApiRequest) msg.obj;
				// An empty error message counts as success.
				if (StringUtils.isEmpty(request.getErrorMessage())) {
					UiHelper.showLongToast(this, "我们已经收到您的反馈意见！");
				} else {
					UiHelper.showLongToast(this, request.getErrorMessage());
				}
				break;
			}
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedback);

		((TextView) findViewById(R.id.title)).setText("意见反馈");
		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FeedbackActivity.this.finish();
			}
		});
		feedbackInput = (EditText) findViewById(R.id.feedback);
		TextView textView = (TextView) findViewById(R.id.right_text);
		textView.setText("提交");
		textView.setVisibility(View.VISIBLE);
		findViewById(R.id.btn_right).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendFeedback(feedbackInput.getText().toString());
			}
		});
	}
	private void sendFeedback(String feedback) {
		// Text needs at least 5 characters after trimming; for example, " ok  " trims to 2 and
		// only shows a hint toast.
		if (feedback==null || feedback.trim().length()<5) {
			UiHelper.showShortToast(this, "亲您再多写一点呗，至少5个字喔");
			
		} else {
			final ApiRequest request = new ApiRequest();
			Bundle params = new Bundle();
			params.putString("feedback", feedback);
			request.send(this, ApiRequest.FEEDBACK_URL, params, new ApiRequest.Callback() {
				@Override
				public void onComplete() {
					// The completed request goes back through the activity's handler, so the toast
					// is shown by dispatchMessage.
					getHandler().sendMessage(getHandler().obtainMessage(10001, request));
				}
			});
		}
	}
}
