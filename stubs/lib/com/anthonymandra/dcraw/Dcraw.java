// Stands in for the native dcraw wrapper library (com.anthonymandra.dcraw): embedded RAW preview extraction.
package com.anthonymandra.dcraw;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for the native dcraw wrapper library (the app calls only its "extract the embedded
 * preview" entry, like "dcraw -e"). Pure Java: the largest viewable JPEG embedded in a RAW file is
 * found through the file's TIFF directories (CR2, NEF, ARW, DNG, PEF, ORF, RW2, ...) or a Fuji RAF
 * header, else by scanning the file for a complete JPEG stream, and is copied out unchanged.
 */
public class Dcraw {

	private static final int MAX_IFDS = 64;

	/**
	 * Writes the embedded preview of rawPath as outDir/<file name before its first dot>.thumb.jpg.
	 * Returns 0 on success and 1 when the file holds no viewable JPEG or cannot be read or
	 * written.
	 */
	public static int a(String rawPath, String outDir) {
		File raw = new File(rawPath);
		if (!raw.isFile() || raw.length() < 16 || raw.length() > Integer.MAX_VALUE) {
			return 1;
		}
		byte[] data;
		try {
			data = readAll(raw);
		} catch (IOException e) {
			return 1;
		} catch (OutOfMemoryError e) {
			return 1;
		}

		List<int[]> candidates = new ArrayList<int[]>();
		collectTiff(data, candidates);
		collectRaf(data, candidates);
		int[] best = largestValid(data, candidates);
		if (best == null) {
			best = scan(data);
		}
		if (best == null) {
			return 1;
		}

		File dir = new File(outDir);
		dir.mkdirs();
		File out = new File(dir, raw.getName().split("\\.")[0] + ".thumb.jpg");
		File tmp = null;
		OutputStream os = null;
		try {
			// A private temporary file, so a reader never sees a half-written preview.
			tmp = File.createTempFile(out.getName(), ".part", dir);
			os = new FileOutputStream(tmp);
			os.write(data, best[0], best[1]);
			os.close();
			os = null;
			if (out.exists()) {
				out.delete();
			}
			if (!tmp.renameTo(out)) {
				tmp.delete();
				return 1;
			}
		} catch (IOException e) {
			if (tmp != null) {
				tmp.delete();
			}
			return 1;
		} finally {
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
				}
			}
		}
		return 0;
	}

	private static byte[] readAll(File file) throws IOException {
		RandomAccessFile in = new RandomAccessFile(file, "r");
		try {
			byte[] data = new byte[(int) in.length()];
			in.readFully(data);
			return data;
		} finally {
			in.close();
		}
	}

	// ---- TIFF based formats ----

	private static int u16(byte[] d, int p, boolean le) {
		if (p < 0 || p + 2 > d.length) {
			return -1;
		}
		return le ? (d[p] & 0xff) | (d[p + 1] & 0xff) << 8 : (d[p] & 0xff) << 8 | (d[p + 1] & 0xff);
	}

	private static long u32(byte[] d, int p, boolean le) {
		if (p < 0 || p + 4 > d.length) {
			return -1;
		}
		long v = le ? (d[p] & 0xff) | (d[p + 1] & 0xff) << 8 | (d[p + 2] & 0xff) << 16 | (long) (d[p + 3] & 0xff) << 24
				: (long) (d[p] & 0xff) << 24 | (d[p + 1] & 0xff) << 16 | (d[p + 2] & 0xff) << 8 | (d[p + 3] & 0xff);
		return v;
	}

	private static void collectTiff(byte[] d, List<int[]> out) {
		boolean le;
		if (d[0] == 'I' && d[1] == 'I') {
			le = true;
		} else if (d[0] == 'M' && d[1] == 'M') {
			le = false;
		} else {
			return;
		}
		// 42 for TIFF, "RO"/"RS" for Olympus, 0x55 for Panasonic; the IFD offset follows.
		long first = u32(d, 4, le);
		Set<Long> seen = new HashSet<Long>();
		List<Long> queue = new ArrayList<Long>();
		queue.add(first);
		while (!queue.isEmpty() && seen.size() < MAX_IFDS) {
			long ifd = queue.remove(0);
			while (ifd > 0 && ifd < d.length && seen.add(ifd) && seen.size() < MAX_IFDS) {
				int p = (int) ifd;
				int count = u16(d, p, le);
				if (count <= 0 || p + 2 + count * 12 + 4 > d.length) {
					break;
				}
				long jpegOffset = -1, jpegLength = -1, stripOffset = -1, stripLength = -1;
				for (int i = 0; i < count; i++) {
					int e = p + 2 + i * 12;
					int tag = u16(d, e, le);
					int type = u16(d, e + 2, le);
					long n = u32(d, e + 4, le);
					long value = type == 3 && n == 1 ? u16(d, e + 8, le) : u32(d, e + 8, le);
					switch (tag) {
						case 0x0201: // JPEGInterchangeFormat
							jpegOffset = value;
							break;
						case 0x0202: // JPEGInterchangeFormatLength
							jpegLength = value;
							break;
						case 0x0111: // StripOffsets, one strip only
							if (n == 1) {
								stripOffset = value;
							}
							break;
						case 0x0117: // StripByteCounts
							if (n == 1) {
								stripLength = value;
							}
							break;
						case 0x002e: // Panasonic JpgFromRaw: the JPEG itself
							if (type == 7 && n > 4) {
								out.add(new int[] { (int) value, (int) Math.min(n, Integer.MAX_VALUE) });
							}
							break;
						case 0x014a: // SubIFDs
							if (n == 1) {
								queue.add(value);
							} else if (n > 1 && n < MAX_IFDS) {
								for (int k = 0; k < n; k++) {
									queue.add(u32(d, (int) value + k * 4, le));
								}
							}
							break;
						case 0x8769: // Exif IFD
							queue.add(value);
							break;
						default:
							break;
					}
				}
				if (jpegOffset > 0 && jpegLength > 0) {
					out.add(new int[] { (int) jpegOffset, (int) Math.min(jpegLength, Integer.MAX_VALUE) });
				}
				if (stripOffset > 0 && stripLength > 0) {
					out.add(new int[] { (int) stripOffset, (int) Math.min(stripLength, Integer.MAX_VALUE) });
				}
				ifd = u32(d, p + 2 + count * 12, le);
			}
		}
	}

	/**
	 * Fuji RAF: "FUJIFILMCCD-RAW" header, big-endian JPEG offset at 84 and length at 88.
	 */
	private static void collectRaf(byte[] d, List<int[]> out) {
		byte[] magic = "FUJIFILMCCD-RAW".getBytes();
		if (d.length < 92) {
			return;
		}
		for (int i = 0; i < magic.length; i++) {
			if (d[i] != magic[i]) {
				return;
			}
		}
		long offset = u32(d, 84, false);
		long length = u32(d, 88, false);
		if (offset > 0 && length > 0) {
			out.add(new int[] { (int) offset, (int) Math.min(length, Integer.MAX_VALUE) });
		}
	}

	// ---- JPEG checks ----

	/**
	 * Returns the largest candidate that is a complete, viewable JPEG, as {start, length}.
	 */
	private static int[] largestValid(byte[] d, List<int[]> candidates) {
		int[] best = null;
		for (int[] c : candidates) {
			if (c[0] < 0 || c[0] >= d.length) {
				continue;
			}
			int end = jpegEnd(d, c[0]);
			if (end > 0) {
				int length = end - c[0];
				if (best == null || length > best[1]) {
					best = new int[] { c[0], length };
				}
			}
		}
		return best;
	}

	/**
	 * Looks through the whole file for complete viewable JPEG streams and returns the largest.
	 */
	private static int[] scan(byte[] d) {
		int[] best = null;
		int i = 0;
		while (i + 3 < d.length) {
			if ((d[i] & 0xff) == 0xff && (d[i + 1] & 0xff) == 0xd8 && (d[i + 2] & 0xff) == 0xff) {
				int end = jpegEnd(d, i);
				if (end > 0) {
					if (best == null || end - i > best[1]) {
						best = new int[] { i, end - i };
					}
					i = end;
					continue;
				}
			}
			i++;
		}
		return best;
	}

	/**
	 * Walks the JPEG starting at start (SOI) segment by segment and returns the offset just past
	 * its EOI, or -1 when it is cut short, malformed, or not a baseline/extended/progressive
	 * (viewable) image, such as the lossless JPEG that holds a RAW file's sensor data.
	 */
	private static int jpegEnd(byte[] d, int start) {
		int n = d.length;
		if (start + 4 > n || (d[start] & 0xff) != 0xff || (d[start + 1] & 0xff) != 0xd8) {
			return -1;
		}
		boolean frame = false, scan = false;
		int i = start + 2;
		while (i + 1 < n) {
			if ((d[i] & 0xff) != 0xff) {
				return -1;
			}
			int m = d[i + 1] & 0xff;
			if (m == 0xff) { // fill byte
				i++;
				continue;
			}
			if (m == 0xd9) {
				return frame && scan ? i + 2 : -1;
			}
			if (m == 0x01 || (m >= 0xd0 && m <= 0xd7)) {
				i += 2;
				continue;
			}
			if (m == 0xd8 || m == 0x00) {
				return -1;
			}
			int len = u16(d, i + 2, false);
			if (len < 2 || i + 2 + len > n) {
				return -1;
			}
			if (m >= 0xc0 && m <= 0xcf && m != 0xc4 && m != 0xc8 && m != 0xcc) {
				if (m != 0xc0 && m != 0xc1 && m != 0xc2) {
					return -1; // lossless or arithmetic-coded: not a preview
				}
				frame = true;
			}
			i += 2 + len;
			if (m == 0xda) {
				scan = true;
				// Entropy-coded data runs to the next marker that is not a stuffed byte or RST.
				while (i + 1 < n) {
					if ((d[i] & 0xff) == 0xff) {
						int next = d[i + 1] & 0xff;
						if (next == 0x00 || (next >= 0xd0 && next <= 0xd7)) {
							i += 2;
							continue;
						}
						if (next == 0xff) {
							i++;
							continue;
						}
						break;
					}
					i++;
				}
			}
		}
		return -1;
	}
}
