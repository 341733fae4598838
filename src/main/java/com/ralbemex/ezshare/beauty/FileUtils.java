/*
 * Static string and file-name helpers: a blank check that treats null and whitespace-only text
 * alike, an extension test that accepts only JPEG and PNG names, and a parent-path helper that
 * cuts a path just before a given file name.
 */
package com.ralbemex.ezshare.beauty;

import java.io.File;

public class FileUtils {

	/**
	 * 判断字符串是否为空
	 * @param s
	 * @return true 为空; false 不为空
	 */
	public static boolean isBlank(String s) {
		if (s == null || s.trim().length() == 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 判断指定文件是否是图片文件，根据文件扩展名判断
	 * @param attachmentName 文件名，包含扩展名
	 * @return true 是图片文件， false 不是图片文件
	 */
	public static boolean isImageFile(String attachmentName) {
		if (isBlank(attachmentName)) {
			return false;
		}

		int pos = attachmentName.lastIndexOf(".");
		// A name with no dot, or with its only dot at index 0 such as ".png", yields false.
		if (pos <= 0) {
			return false;
		}

		String type = attachmentName.substring(pos);

		if (type != null && type.length() > 0 && (
				type.equalsIgnoreCase(".jpg") ||
				type.equalsIgnoreCase(".jpeg") ||
				type.equalsIgnoreCase(".png"))) {
			return true;
		}

		return false;
	}
	
	public static String getParentPath(String path, String file) {
		String parent = null;
		try {
			// For "/a/b/c.jpg" and "c.jpg" this keeps "/a/b/" with its trailing slash; if the name
			// is absent, lastIndexOf gives -1, substring throws, and the catch falls back to
			// File.getParent, which drops the trailing separator.
			int startIndex = path.lastIndexOf(file);
			parent = path.substring(0, startIndex);
		} catch (Exception e) {
			parent = new File(path).getParent();
		}
		return parent;
	}
}
