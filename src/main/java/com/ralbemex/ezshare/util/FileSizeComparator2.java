/*
 * Orders files by length in bytes, ascending or descending as chosen at construction. A missing
 * file has length 0 and sorts as the smallest.
 */
package com.ralbemex.ezshare.util;

import java.io.File;
import java.text.Collator;
import java.text.RuleBasedCollator;
import java.util.Comparator;
import java.util.Locale;

public class FileSizeComparator2 implements Comparator {
	boolean ascending = true;
	private RuleBasedCollator collator;
	public FileSizeComparator2(boolean ascending) {
		this.ascending = ascending;
		collator = (RuleBasedCollator) Collator.getInstance(Locale.getDefault());
	}

	/**
	 * Equal sizes return 0, so a stable sort keeps equal-sized files in their order.
	 */
	public int compareSize(File source, File target) {
		// Starting at -1 covers a smaller source when ascending and a larger one when descending.
		// Sizes 10 and 20 give -1 ascending and 1 descending.
		int compare = -1;
		if (source.length() < target.length()) {
			if (!ascending) {
				compare = 1;
			}
		} else if (source.length() == target.length()) {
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
		return compareSize((File) source, (File) target);
	}

}
