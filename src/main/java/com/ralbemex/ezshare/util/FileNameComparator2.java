/*
 * Orders files by name, ignoring case, using the default locale's collation rules, ascending or
 * descending as chosen at construction.
 */
package com.ralbemex.ezshare.util;

import java.io.File;
import java.text.CollationKey;
import java.text.Collator;
import java.text.RuleBasedCollator;
import java.util.Comparator;
import java.util.Locale;

public class FileNameComparator2 implements Comparator {
	boolean ascending = true;
	private RuleBasedCollator collator;
	public FileNameComparator2(boolean ascending) {
		this.ascending = ascending;
		collator = (RuleBasedCollator) Collator.getInstance(Locale.getDefault());
	}

	public int compareFileNames(File source, File target) {
		CollationKey key1 = collator.getCollationKey(source.getName().toLowerCase());
		CollationKey key2 = collator.getCollationKey(target.getName().toLowerCase());
		// Comparing target to source and then negating gives the collator order of source to
		// target when ascending. "Apple" against "banana" compares "apple" with "banana" and
		// returns a negative value.
		int compareInt = collator.compare(key2.getSourceString(), key1.getSourceString());
		return ascending ? -1 * compareInt : compareInt;
	}

	@Override
	public int compare(Object source, Object target) {
		return compareFileNames((File) source, (File) target);
	}

}
