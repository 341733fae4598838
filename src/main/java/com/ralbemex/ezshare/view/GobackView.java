/*
 * Back button made of an icon and a label side by side, which swaps the icon and the text colour
 * while pressed. Every constructor sets the three resource fields before initViews, which reads
 * them to fill the children. onTouchEvent switches between the normal and pressed resources, and
 * setTextId changes the label later.
 */
package com.ralbemex.ezshare.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralbemex.ezshare.R;

public class GobackView extends RelativeLayout {

	public ImageView icon;
	public TextView label;

	public int normalIconRes;
	public int pressedIconRes;
	public int textRes;

	public GobackView(Context context) {
		super(context);

		// These defaults are the same ones the attribute-set constructor uses.
		normalIconRes = R.drawable.go_back_click_up;
		pressedIconRes = R.drawable.go_back_onclick;
		textRes = R.string.back;

		initViews(context);

	}

	public GobackView(Context context, int normalIconRes, int pressedIconRes, int textRes) {
		super(context);

		this.normalIconRes = normalIconRes;
		this.pressedIconRes = pressedIconRes;
		this.textRes = textRes;

		initViews(context);

	}

	public GobackView(Context context, AttributeSet attrs) {
		super(context, attrs);

		normalIconRes = R.drawable.go_back_click_up;
		pressedIconRes = R.drawable.go_back_onclick;
		textRes = R.string.back;

		initViews(context);

	}

	private float dpToPx(float dp) {
		final float dpi = getResources().getDisplayMetrics().density;
		// The +0.5 stays in the float result, so 13 dp at density 2 gives 26.5 px.
		return (dp * dpi + 0.5f);
	}

	private void initViews(Context context) {

		RelativeLayout.LayoutParams iconLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		RelativeLayout.LayoutParams textLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

		icon = new ImageView(context);
		// Fixed ids let the label's RIGHT_OF rule and the icon's alignment rules refer to each
		// other, so 41 and 42 must stay distinct within this layout.
		icon.setId(41);
		icon.setLayoutParams(iconLayoutParams);
		icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		icon.setImageResource(normalIconRes);
		icon.setFocusable(false);
		icon.setFocusableInTouchMode(false);
		icon.setClickable(false);

		textLayoutParams.addRule(RelativeLayout.RIGHT_OF, icon.getId());

		label = new TextView(context);
		label.setId(42);
		label.setLayoutParams(textLayoutParams);
		label.setGravity(Gravity.CENTER);

		// This is the normal colour. onTouchEvent restores the same value on release, so both
		// places must change together.
		int color = Color.parseColor("#666666");
		label.setTextColor(color);
		label.getPaint().setTextSize(dpToPx(13));

		label.setText(textRes);
		label.setFocusable(false);
		label.setFocusableInTouchMode(false);

		// Aligning the icon's top and bottom to the label makes its height match the text, and
		// CENTER_INSIDE shrinks the image to fit that height.
		iconLayoutParams.addRule(RelativeLayout.ALIGN_TOP, label.getId());
		iconLayoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, label.getId());

		this.addView(icon);
		this.addView(label);

		// Alpha 0 makes the background fully transparent.
		setBackgroundColor(Color.argb(0, 255, 255, 255));

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// The press look is set on down and cleared on up or cancel. The event still goes to the
		// base RelativeLayout handling afterwards.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {

			label.setTextColor(Color.parseColor("#c11924"));
			icon.setImageResource(pressedIconRes);
		}

		if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {

			label.setTextColor(Color.parseColor("#666666"));
			icon.setImageResource(normalIconRes);
		}
		return super.onTouchEvent(event);
	}

	public void setTextId(int textid) {

		// textRes is kept updated so it always names the text being shown.
		this.textRes = textid;
		this.label.setText(textid);

	}

}
