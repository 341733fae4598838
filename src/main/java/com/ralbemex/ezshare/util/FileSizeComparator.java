package com.ralbemex.ezshare.util;

import com.ralbemex.share.FileInfo;

import java.text.Collator;
import java.text.RuleBasedCollator;
import java.util.Comparator;
import java.util.Locale;

public class FileSizeComparator implements Comparator {

    boolean ascending = true;
    private RuleBasedCollator collator;

    /**
     * @param ascending 是否升序
     */
    public FileSizeComparator(boolean ascending) {
        this.ascending = ascending;
        collator = (RuleBasedCollator) Collator.getInstance(Locale.getDefault());
    }

    /**
     * Orders by getFileSize. Example: sizes 10 and 20 give -1 when ascending and 1 when
     * descending, so smaller files come first in ascending order. Equal sizes give 0.
     */
    public int compareSizes(FileInfo file1, FileInfo file2) {
        int ret = 0;
        if (Long.valueOf(file1.getFileSize()) < Long.valueOf(file2.getFileSize())) {
            ret = -1;
            if (!ascending) {
                ret = -ret;
            }
        } else if (Long.valueOf(file1.getFileSize()) > Long.valueOf(file2.getFileSize())) {
            ret = 1;
            if (!ascending) {
                ret = -ret;
            }
        }
        return ret;
    }

    @Override
    public int compare(Object o1, Object o2) {
        FileInfo file1 = (FileInfo) o1;
        FileInfo file2 = (FileInfo) o2;
        return compareSizes(file1, file2);
    }

}
