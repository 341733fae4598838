package com.ralbemex.ezshare.imageview.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;

import com.ralbemex.ezshare.EZApplication;
import com.ralbemex.ezshare.R;
import com.ralbemex.ezshare.service.UpdatePhotoService;
import com.ralbemex.ezshare.view.AutoPushSettingDialog;
import com.ralbemex.share.CardConnection;
import com.ralbemex.share.CardInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import host.Host;

/** Auto-push: its settings dialog (saved per card) and the sync service that downloads new card files. */
@RunWith(RobolectricTestRunner.class)
public class AutoSyncTest extends DownloadTestBase {

	/** The dialog as the settings tab opens it after the card login. */
	private AutoPushSettingDialog openDialog() {
		Activity owner = Robolectric.setupActivity(Activity.class);
		AutoPushSettingDialog dialog = new AutoPushSettingDialog(owner);
		dialog.show();
		Host.idle(1000);
		return dialog;
	}

	/** Logs in, turns auto-push on for photos and leaves the dialog: its confirmation is in front. */
	private AutoPushSettingDialog askToPushPhotos() {
		assertEquals(0, EZApplication.shareManager.login("admin"));
		AutoPushSettingDialog dialog = openDialog();
		dialog.findViewById(R.id.auto_push_open_setting).performClick();
		dialog.findViewById(R.id.auto_jpg_setting).performClick();
		dialog.findViewById(R.id.auto_push_go_back).performClick();
		assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog, 5000));
		return dialog;
	}

	@Test
	public void theDialogSavesAutoPushForTheCardAfterTheConfirmation() {
		AutoPushSettingDialog dialog = askToPushPhotos();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(waitFor(() -> !dialog.isShowing(), 5000));

		Intent started = shadowOf((android.app.Application) context).getNextStartedService();
		assertEquals(UpdatePhotoService.class.getName(), started.getComponent().getClassName());
		CardInfo info = EZApplication.shareManager.getCardInfo();
		assertEquals(info.getLatestTime(), card.getPushTime());
		assertTrue(UpdatePhotoService.linked);
		// saved for this card: a new start reads it back
		assertTrue(new DownloadConfig(context).hasEntry(card.getMac()));
		assertEquals(1, DownloadConfig.mode);
		assertEquals(1, DownloadConfig.savedType);

		// switched off again: saved as off and the card stops pushing
		AutoPushSettingDialog off = openDialog();
		assertTrue(((android.widget.RadioButton) off.findViewById(R.id.checkbox_auto_jpg)).isChecked());
		off.findViewById(R.id.auto_push_open_setting).performClick();
		off.findViewById(R.id.auto_push_go_back).performClick();
		assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing(), 5000));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(waitFor(() -> !off.isShowing(), 5000));
		assertTrue(card.isPushStopped());
		assertFalse(UpdatePhotoService.linked);
		new DownloadConfig(context).hasEntry(card.getMac());
		assertEquals(0, DownloadConfig.mode);
	}

	@Test
	public void theDialogSavesTheTypeWhenTheCardLeavesBeforeTheConfirmation() {
		AutoPushSettingDialog dialog = askToPushPhotos();
		Host.stopCard(); // the card gives no card info now
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(waitFor(() -> !dialog.isShowing(), 5000));
		assertEquals(1, DownloadConfig.savedType);
	}

	@Test
	public void theDialogRefusesWithoutTheCardAndForAnotherCard() {
		Host.stopCard();
		Dialog dialog = openDialog();
		assertTrue(waitFor(() -> !dialog.isShowing(), 5000));
		assertEquals(context.getString(R.string.did_not_connect_card), ShadowToast.getTextOfLatestToast());

		card = Host.card(0);
		assertEquals(0, EZApplication.shareManager.login("admin"));
		Dialog second = openDialog();
		second.findViewById(R.id.auto_push_open_setting).performClick();
		// the phone joins another card's network before leaving the dialog
		Host.card(1);
		CardConnection.dirty = true;
		second.findViewById(R.id.auto_push_go_back).performClick();
		assertTrue(waitFor(() -> !second.isShowing(), 5000));
		assertEquals(context.getString(R.string.ezshare_changed), ShadowToast.getTextOfLatestToast());
		assertFalse(new DownloadConfig(context).hasEntry(card.getMac()));
	}

	@Test
	public void newCardFilesAfterTheSavedPositionDownloadByThemselves() throws Exception {
		startDownloads();
		CardInfo info = EZApplication.shareManager.getCardInfo();
		String key = card.getMac();
		// auto-push JPG saved for this card, at the card's newest file
		EZApplication.photoDownloader.saveConfig(key, "admin", 1, (int) info.getLatestTime(), info.getLatestName());
		EZApplication.photoDownloader.setAccount(key, "admin");
		// two photos taken since; the second one is already in the download folder
		long time = info.getLatestTime() + 10;
		for (String name : new String[] { "NEW_0001.JPG", "NEW_0002.JPG" }) {
			File f = onCard("DCIM/100MEDIA/" + name);
			Files.copy(onCard("DCIM/100MEDIA/IMG_0001.JPG").toPath(), f.toPath());
			f.setLastModified(time * 1000);
		}
		File dir = EZApplication.cacheDir;
		Files.write(new File(dir, "NEW_0002.jpg").toPath(), "kept".getBytes());

		sync = Robolectric.buildService(UpdatePhotoService.class).create().startCommand(0, 1);
		assertTrue(waitFor(() -> new File(dir, "NEW_0001.jpg").exists() && DownloadService.downloadTasks.isEmpty(), 20000));
		assertTrue(sameBytes(onCard("DCIM/100MEDIA/NEW_0001.JPG"), new File(dir, "NEW_0001.jpg")));
		String[] names = dir.list();
		Arrays.sort(names);
		assertEquals(Arrays.asList("NEW_0001.jpg", "NEW_0002.jpg"), Arrays.asList(names));
		assertEquals("kept", new String(Files.readAllBytes(new File(dir, "NEW_0002.jpg").toPath())));
		// the position moved to the newest file and is saved for the card
		assertTrue(new DownloadConfig(context).hasEntry(key));
		assertEquals(time, DownloadConfig.fileTime);
		assertEquals("NEW_0002.jpg", DownloadConfig.fileName);
	}
}
