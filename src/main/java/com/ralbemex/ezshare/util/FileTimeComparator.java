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
	 * Never returns 0. Equal times sort as greater when ascending and as smaller when descending,
	 * so files sharing a timestamp have no fixed order.
	 */
	public int compareModifiedTime(File source, File target) {
		int compare = -1;
		if (source.lastModified() < target.lastModified()) {
			if (!ascending) {
				compare = 1;
			}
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
