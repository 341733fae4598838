/*
 * A "more" control built in code: a label with an icon placed to its right inside a
 * RelativeLayout. Touch handling swaps text color, icon and background between pressed and normal
 * looks, while click handling is left to RelativeLayout.
 */
package com.ralbemex.ezshare.share;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralbemex.ezshare.R;

public class MoreView extends RelativeLayout {
	
	TextView moreLabel;
	ImageView moreIcon;

	public MoreView(Context context, AttributeSet attr) {
		super(context, attr);
		
		initView(context);

	}

	public MoreView(Context context) {
		super(context);
		
		initView(context);
	}
	
	/**
	 * Converts dp to pixels with the display density plus 0.5; at density 2.0, 16 dp gives 32.5.
	 */
	private float dpToPx(float dp) {
		float scale = getResources().getDisplayMetrics().density;
		return (dp * scale) + 0.5f;
	}

	private void initView(Context context) {
		//more 标签视图
		LayoutParams moreLableParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		moreLabel = new TextView(context);
		// Fixed IDs let the icon's RIGHT_OF rule refer to the label.
		moreLabel.setId(401);
		moreLabel.setLayoutParams(moreLableParams);
		moreLabel.setGravity(Gravity.CENTER);
		moreLabel.setTextColor(Color.rgb(71, 71, 71));
		// Sets the size on the Paint directly, in pixels from dpToPx.
		moreLabel.getPaint().setTextSize(dpToPx(16));
		moreLabel.setText(R.string.more_vmook);
		moreLabel.setPadding(3, 3, 3, 3);
		moreLabel.setFocusable(false);
		moreLabel.setFocusableInTouchMode(false);
		
		// more 图片视图
		LayoutParams moreIconParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		moreIconParams.addRule(RelativeLayout.RIGHT_OF, moreLabel.getId());
		moreIconParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		moreIcon = new ImageView(context);
		moreIcon.setId(402);
		moreIcon.setLayoutParams(moreIconParams);
		moreIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		moreIcon.setImageResource(R.drawable.more);
		moreIcon.setFocusable(false);
		moreIcon.setFocusableInTouchMode(false);
		moreIcon.setClickable(false);
		
		addView(moreLabel);
		addView(moreIcon);
		// Fully transparent white. ACTION_UP and ACTION_CANCEL restore the same value.
		setBackgroundColor(Color.argb(0, 255, 255, 255));			
	}

	/**
	 * ACTION_DOWN applies the pressed look; ACTION_UP and ACTION_CANCEL restore the text color and
	 * icon set in initView. The result of super is returned so normal click handling still
	 * happens.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if(event.getAction() == MotionEvent.ACTION_DOWN){
			moreLabel.setTextColor(Color.rgb(255, 255, 255));
			moreIcon.setImageResource(R.drawable.more_click);
			setBackgroundResource(R.drawable.goback_style);
		}
		if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL){
			moreLabel.setTextColor(Color.rgb(71, 71, 71));
			moreIcon.setImageResource(R.drawable.more);
			setBackgroundColor(Color.argb(0, 255, 255, 255));	
		}
		return super.onTouchEvent(event);
	}

}
