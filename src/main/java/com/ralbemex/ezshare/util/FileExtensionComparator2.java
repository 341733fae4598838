package com.ralbemex.ezshare.util;

import java.io.File;
import java.text.CollationKey;
import java.text.Collator;
import java.text.RuleBasedCollator;
import java.util.Comparator;
import java.util.Locale;

public class FileExtensionComparator2 implements Comparator {

	boolean ascending = true;
	private RuleBasedCollator collator;

	public FileExtensionComparator2(boolean ascending) {
		this.ascending = ascending;
		collator = (RuleBasedCollator) Collator.getInstance(Locale.getDefault());
	}

	/**
	 * What is not a file sorts before files when ascending and after them when descending; two
	 * such entries compare equal. The extension is the text after the last dot: "a.tar.gz" gives
	 * "gz", "readme" gives "", ".nomedia" gives "nomedia". Unlike names, extensions are not
	 * lower-cased.
	 */
	public int compareExtension(File source, File target) {
		int compareInt = -1;
		if (!source.isFile()) {
			return target.isFile() ? (ascending ? -1 : 1) : 0;
		}
		if (!target.isFile()) {
			return ascending ? 1 : -1;
		}
			 
		String[] strs = source.getName().split("\\.");  
		String extension1 = "";

		if (strs.length > 1) {  
			extension1 = strs[strs.length - 1];
		} 
		
		strs = target.getName().split("\\.");  
		String extension2 = "";
		if (strs.length > 1) {  
			extension2 = strs[strs.length - 1];
		}
		CollationKey key1 = collator.getCollationKey(extension1);
		CollationKey key2 = collator.getCollationKey(extension2);
		compareInt = collator.compare(key2.getSourceString(), key1.getSourceString());
		return ascending ? -1 * compareInt : compareInt;
	}

	@Override
	public int compare(Object source, Object target) {
		return compareExtension((File) source, (File) target);
	}

}
