/*
 * Builds in code a full-screen vertical layout, centered, with a picture followed by three texts
 * separated by white spacers. The picture and spacer sizes scale with ScreenSize.width against a
 * 1080-pixel reference. On a 720-pixel screen, scale is about 0.667 and each spacer is 53 pixels
 * tall. addTopText sets textPadding from the measured top string and the other two texts reuse it,
 * so the constructor must add the top text first.
 */
package com.ralbemex.ezshare.imageview;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralbemex.ezshare.R;
import com.ralbemex.ezshare.util.ScreenSize;

// 未连接网络时，显示的错误提示界面
public class NetErrorView extends LinearLayout {

	private ImageView imageView;
	private TextView topText;
	private TextView centerText;
	private TextView bottomText;
	private Activity activity;

	private String topString;
	private String centerString;
	private String bottomString;
	private float scale;
	private float screenWidth;
	private int textPadding;

	public NetErrorView(Activity activity) {
		super(activity);
		setOrientation(LinearLayout.VERTICAL);
		this.activity = activity;
		setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT));
		setGravity(Gravity.CENTER);
		// 依次为3个文本赋值
		topString = getResources().getString(R.string.net_error_connect_topstring);
		centerString = getResources().getString(R.string.net_error_connect_centerstring);
		bottomString = getResources().getString(R.string.net_error_connect_bottomstring);

		screenWidth = 1.0f * ScreenSize.width;
		scale = screenWidth / 1080.0f;

		addIllustration();
		addSpacer();
		addTopText();
		addSpacer();
		addCenterText();
		addSpacer();
		addBottomText();
	}

	private void addIllustration() {
		// 计算图片尺寸
		final BitmapFactory.Options options = new BitmapFactory.Options();
		// Decodes only the bounds, so outWidth and outHeight are read without allocating the
		// bitmap.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(getResources(), R.drawable.album_no_wifi,
				options);
		options.inJustDecodeBounds = false;

		int imageWidth = options.outWidth;
		// The box takes the picture's own proportions; CENTER_INSIDE keeps them inside it.
		int imageHeight = options.outHeight;
		// 调整图片尺寸
		imageView = new ImageView(activity);
		imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		// The box is the picture size times scale: a 300 by 200 picture on a 720-pixel screen gets
		// a 200 by 133 box.
		imageView.setLayoutParams(new LinearLayout.LayoutParams(
				(int) (imageWidth * scale), (int) (imageHeight * scale)));

		imageView.setImageResource(R.drawable.album_no_wifi);

		addView(imageView);
	}

	private void addSpacer() {
		LinearLayout spacer = new LinearLayout(activity);
		spacer.setBackgroundColor(Color.WHITE);
		// 80 pixels at a 1080 width, truncated after scaling.
		int spacerHeight = (int) (80 * scale);
		spacer.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, spacerHeight));
		addView(spacer);
	}

	private void addTopText() {
		topText = new TextView(activity);
		// 字体大小
		topText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
		// 字体样式
		topText.getPaint().setFakeBoldText(true);
		topText.setIncludeFontPadding(false);
		topText.setTextColor(0xff7d8089);
		topText.setText(topString);
		// Measured after the 18dip size is set, plus 5 pixels of slack.
		int textWidth = (int) topText.getPaint().measureText(topString) + 5;

		// Equal side padding narrows the text area to the top string's width. With a 1080 screen
		// and textWidth 600, each side gets 240.
		textPadding = (int) ((screenWidth - textWidth) / 2);
		topText.setPadding(textPadding, 0, textPadding, 0);

		topText.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		addView(topText);
	}

	private void addCenterText() {
		centerText = new TextView(activity);
		// 字体大小
		centerText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
		centerText.setIncludeFontPadding(false);
		centerText.setTextColor(0xff9c9b9b);
		centerText.setText(centerString);
		// Reuses the top text's padding so both texts wrap in the same column.
		centerText.setPadding(textPadding, 0, textPadding, 0);
		centerText.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));

		addView(centerText);
	}

	private void addBottomText() {
		bottomText = new TextView(activity);
		// 字体大小
		bottomText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
		bottomText.setIncludeFontPadding(false);
		bottomText.setTextColor(0xff6d6c6c);

		bottomText.setText(bottomString);
		// Width of a fixed sample string at the 14dip size, used only to shift the padding. With
		// textPadding 240 and a width of 80, left padding is 180 and right padding 160, which
		// widens the area by 140 pixels.
		int textWidth = (int) bottomText.getPaint().measureText("网络");

		// 不等边指定padding
		bottomText.setPadding(textPadding - (int) (textWidth * 0.75), 0,
				textPadding - textWidth, 0);

		bottomText.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		addView(bottomText);
	}

}
