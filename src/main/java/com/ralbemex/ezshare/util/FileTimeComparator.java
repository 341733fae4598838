/*
 * Orders files by last-modified time, oldest first when ascending and newest first otherwise. A
 * missing file reports time 0, so it counts as the oldest.
 */
package com.ralbemex.ezshare.util;

import java.io.File;
import java.text.Collator;
import java.text.RuleBasedCollator;
import java.util.Comparator;
import java.util.Locale;

public class FileTimeComparator implements Comparator {
	boolean ascending = true;
	private RuleBasedCollator collator;
	public FileTimeComparator(boolean ascending) {
		this.ascending = ascending;
		collator = (RuleBasedCollator) Collator.getInstance(Locale.getDefault());
	}

	/**
	 * Equal times return 0, so a stable sort keeps files sharing a timestamp in their order.
	 */
	public int compareModifiedTime(File source, File target) {
		// The -1 default stands for an older source when ascending and a newer one when
		// descending; only the other two outcomes change it.
		int compare = -1;
		if (source.lastModified() < target.lastModified()) {
			if (!ascending) {
				compare = 1;
			}
		} else if (source.lastModified() == target.lastModified()) {
			compare = 0;
		} else {
			if (ascending) {
				compare = 1;
			}
		}
		return compare;
	}

	@Override
	public int compare(Object source, Object target) {
		return compareModifiedTime((File) source, (File) target);
	}

}
