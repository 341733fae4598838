/*
 * Sorts FileInfo objects by full name with the default locale's collator, ascending or descending
 * as chosen in the constructor.
 */
package com.ralbemex.ezshare.util;

import com.ralbemex.share.FileInfo;

import java.text.CollationKey;
import java.text.Collator;
import java.text.RuleBasedCollator;
import java.util.Comparator;
import java.util.Locale;

public class FileNameComparator implements Comparator {

    boolean ascending = true;
    private RuleBasedCollator collator;

    /**
     * @param ascending 是否升序
     */
    public FileNameComparator(boolean ascending) {
        this.ascending = ascending;
        collator = (RuleBasedCollator) Collator.getInstance(Locale.getDefault());
    }

    public int compareNames(FileInfo file1, FileInfo file2) {
        int ret = 0;
        CollationKey key1 = collator.getCollationKey(file1.getName());
        CollationKey key2 = collator.getCollationKey(file2.getName());
        // Arguments are swapped, then negated when ascending. For "a" and "b", ascending gives a
        // negative value and descending a positive one, and names the collator treats as equal
        // give 0.
        ret = collator.compare(key2.getSourceString(), key1.getSourceString());
        if (ascending) {
            ret = ret * -1;
        }
        return ret;
    }

    @Override
    public int compare(Object o1, Object o2) {
        FileInfo file1 = (FileInfo) o1;
        FileInfo file2 = (FileInfo) o2;
        return compareNames(file1, file2);
    }

}
