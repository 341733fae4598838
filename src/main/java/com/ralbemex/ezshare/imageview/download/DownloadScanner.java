package com.ralbemex.ezshare.imageview.download;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the stored records and groups them by target folder, in the order the folders first
 * appear. scanRecords gives the groups; getFolders then gives the matching folders, group i being
 * the records of folder i.
 */
public class DownloadScanner {
	private final List<File> folders = new ArrayList<File>();

	/**
	 * pending: the queued downloads (DownloadService's restore); otherwise the downloads that ended
	 * (DownloadFinish).
	 */
	public List<List<DownloadRecord>> scanRecords(DownloadConfig store, boolean pending) {
		Map<File, List<DownloadRecord>> groups = new LinkedHashMap<File, List<DownloadRecord>>();
		for (DownloadRecord record : store.getRecords(pending)) {
			List<DownloadRecord> group = groups.get(record.getFolder());
			if (group == null) {
				group = new ArrayList<DownloadRecord>();
				groups.put(record.getFolder(), group);
			}
			group.add(record);
		}
		folders.clear();
		folders.addAll(groups.keySet());
		return new ArrayList<List<DownloadRecord>>(groups.values());
	}

	public List<File> getFolders() {
		return folders;
	}
}
