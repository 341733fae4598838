/*
 * Orders strings by the collation rules of the device's default locale rather than by raw
 * character codes. compare casts both arguments to String, so any other type throws
 * ClassCastException.
 */
package com.ralbemex.ezshare.imageview.download;

import java.text.CollationKey;
import java.text.Collator;
import java.text.RuleBasedCollator;
import java.util.Comparator;
import java.util.Locale;

public class CollationComparator implements Comparator {
	
	private RuleBasedCollator collator;

	public CollationComparator() {
		collator = (RuleBasedCollator)Collator.getInstance(Locale.getDefault());
	}

	public int compareStrings(String u, String v) {

	    CollationKey cKey1 = collator.getCollationKey(u);
	    CollationKey cKey2 = collator.getCollationKey(v);
	    return collator.compare(cKey1.getSourceString(), cKey2.getSourceString());
	}

	@Override
	public int compare(Object u, Object v) {
	        return compareStrings((String)u, (String)v);
	}
}
