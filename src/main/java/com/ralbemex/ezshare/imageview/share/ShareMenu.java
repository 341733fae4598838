package com.ralbemex.ezshare.imageview.share;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.ralbemex.ezshare.EZApplication;
import com.ralbemex.ezshare.imageview.DirSizeUtils;

import java.io.File;

/**
 * The app panel of ShareMenu2 for a video or audio file on the card: the listed apps are those that
 * play the file's type, and the chosen one is given the card's stream of the file (the same play
 * address as the viewer's play button).
 */
public class ShareMenu extends ShareMenu2
{
	String cardUrl;          //卡上文件的地址
	
	/**
	 * mediaPath is the file's local place (DirSizeUtils.getMediaPath); its name gives the media type.
	 */
	public ShareMenu(Context context, String cardUrl, String mediaPath)
	{
		super(context, new File(mediaPath), 0);
		this.cardUrl = cardUrl;
		this.mimeType = DirSizeUtils.getMimeType(new File(mediaPath).getName());
	}
	
	@Override
	protected Intent buildIntent()
	{
		// Mode 1 cards stream with "&action=1", mode 0 cards through their play address.
		String playUrl;
		if (EZApplication.shareManager.getMode() == 1) {
			playUrl = cardUrl + "&action=1";
		} else {
			playUrl = EZApplication.shareManager.getPlayUrl(cardUrl);
		}
		shareIntent = new Intent(Intent.ACTION_VIEW);
		shareIntent.addCategory(Intent.CATEGORY_DEFAULT);
		shareIntent.setDataAndType(Uri.parse(playUrl), mimeType);
		return shareIntent;
	}
}
