/*
 * Sorts FileInfo objects by the text after the last dot in their names. The text is compared with
 * the default locale's collator, and the order is reversed for descending.
 */
package com.ralbemex.ezshare.util;

import com.ralbemex.share.FileInfo;

import java.text.CollationKey;
import java.text.Collator;
import java.text.RuleBasedCollator;
import java.util.Comparator;
import java.util.Locale;

public class FileExtensionComparator implements Comparator {

    boolean ascending = true;
    private RuleBasedCollator collator;

    /**
     * @param ascending 是否升序
     */
    public FileExtensionComparator(boolean ascending) {
        this.ascending = ascending;
        collator = (RuleBasedCollator) Collator.getInstance(Locale.getDefault());
    }

    /**
     * Example: "a.tar.gz" gives "gz", and ".bashrc" gives "bashrc". Both "readme" and "file." give
     * "", because split drops trailing empty strings. An empty extension sorts before any other,
     * so such files come first when ascending.
     */
    public int compareExtensions(FileInfo file1, FileInfo file2) {
        int ret = 0;
        final String tmps[] = file1.getName().split("\\.");
        String extension1;
        if (tmps.length > 1) {
            extension1 = tmps[tmps.length - 1];
        } else {
            extension1 = "";
        }

        final String tmps2[] = file2.getName().split("\\.");
        String extension2;
        if (tmps2.length > 1) {
            extension2 = tmps2[tmps2.length - 1];
        } else {
            extension2 = "";
        }

        CollationKey key1 = collator.getCollationKey(extension1);
        CollationKey key2 = collator.getCollationKey(extension2);
        // Arguments are swapped, then the result is negated when ascending. So ascending returns
        // the sign of compare(extension1, extension2): "doc" against "txt" gives a negative value.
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
        return compareExtensions(file1, file2);
    }

}
