/*
 * Sends one file plus form fields as a multipart/form-data POST and reports progress to an
 * optional listener. upload works out the exact body length first and streams in fixed-length
 * mode, so the bytes written must add up to that count. cancel may run on another thread and
 * disconnects only while the body is still being sent. upload returns 1 for status 200 and 2 for
 * 500; any other status, or an exception, gives 0 if cancel was called and -1 otherwise.
 */
package com.lz.net;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.UUID;

public class Uploader {
	UploadListener listener = null;
	boolean cancelled = false;
	/**
	 * Kept in a field so cancel can disconnect it.
	 */
	HttpURLConnection connection = null;
	/**
	 * Set once every byte of the body is written; after that cancel leaves the connection open for
	 * the response.
	 */
	boolean bodySent = false;

	public Uploader(UploadListener listener) {
		this.listener = listener;
	}

	// 上传进度回调
	private void notifyProgress(int uploaded, int total) {
		if (this.listener != null) {
			this.listener.onProgress(uploaded, total);
		}
	}

	// 实现apache httpclient的multipart/form-data上传功能
	public int upload(String requestURL, Map<String, String> params,
			File uploadFile, String dirName) {
		String formFieldName = "upload-file";
		int totalSend = 0;
		int i = 0;
		int httpCode = -1;
		String BOUNDARY = UUID.randomUUID().toString();
		final String PREFIX = "--";
		final String LINE_END = "\r\n";

		String result = "";
		try {
			URL url = new URL(requestURL);
			connection = (HttpURLConnection) url.openConnection();
			connection.setReadTimeout(3000);
			connection.setConnectTimeout(10000);
			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.setUseCaches(false);
			connection.setAllowUserInteraction(false);
			connection.setRequestProperty("Connection", "close");	
			// Turns off HTTP keep-alive for the whole process, not just for this connection.
			System.setProperty("http.keepAlive", "false"); 
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Charset", "UTF-8");
			connection.setRequestProperty("Content-Type",
					"multipart/form-data;boundary=" + BOUNDARY);

			StringBuilder sbParams = new StringBuilder();

			Iterator<Entry<String, String>> iter = params.entrySet().iterator();
			while (iter.hasNext()) {
				Entry<String, String> entry = iter
						.next();
				sbParams.append(PREFIX);
				sbParams.append(BOUNDARY);
				sbParams.append(LINE_END);
				sbParams.append("Content-Disposition: form-data; name=\""
						+ entry.getKey() + "\"" + LINE_END);
				sbParams.append(LINE_END);
				sbParams.append(entry.getValue());
				sbParams.append(LINE_END);
			}
			int headerLength = sbParams.length();
			totalSend += headerLength;
			StringBuilder sbFile = new StringBuilder();
			sbFile.append(PREFIX);
			sbFile.append(BOUNDARY);
			sbFile.append(LINE_END);

			String fileName = null;
			// A non-empty dirName is sent as the file name instead of the file's own name; either
			// one is URL-encoded as UTF-8.
			if (dirName == null || dirName.equals("")) {
				fileName = uploadFile.getName();
			} else {
				fileName = dirName;
			}
			fileName = URLEncoder.encode(fileName, "UTF-8");
			sbFile.append("Content-Disposition: form-data; name=\""
					+ formFieldName + "\"; filename=\"" + fileName + "\""
					+ LINE_END);
			sbFile.append(LINE_END);
			headerLength += sbFile.length();
			// The size is cast to int, so it must fit in an int for the length to be right.
			int fileLength = (int) uploadFile.length();
			// Example: 300 header characters and a 5000-byte file give all = 300 + 5000 + 44,
			// since the closing line "\r\n--" + 36-character UUID + "--\r\n" is 44 characters.
			int all = headerLength + fileLength
					+ (LINE_END + PREFIX + BOUNDARY + PREFIX + LINE_END)
							.length();
			// Resets the count: the header length added above was only needed for all, and
			// progress starts from zero.
			totalSend = 0;
			notifyProgress(totalSend, all);
			connection.setFixedLengthStreamingMode(all);
			DataOutputStream ds = new DataOutputStream(
					connection.getOutputStream());
			byte[] sbParamsByte = sbParams.toString().getBytes();
			ds.write(sbParamsByte, 0, sbParamsByte.length);
			totalSend += sbParamsByte.length;
			notifyProgress(totalSend, all);
			byte[] sbFileByte = sbFile.toString().getBytes();
			ds.write(sbFileByte, 0, sbFileByte.length);
			totalSend += sbFileByte.length;
			notifyProgress(totalSend, all);
			InputStream is = new FileInputStream(uploadFile);
			byte[] bf = new byte[1024];
			while ((i = is.read(bf)) > 0) {
				ds.write(bf, 0, i);
				totalSend += i;
				notifyProgress(totalSend, all);
			}
			is.close();
			byte[] fileByte = (LINE_END + PREFIX + BOUNDARY + PREFIX + LINE_END)
					.getBytes();
			ds.write(fileByte, 0, fileByte.length);
			totalSend += fileByte.length;
			bodySent = true;
			ds.flush();
			ds.close();
			notifyProgress(all, all);
			httpCode = connection.getResponseCode();
			// The status decides the result: a 500 ("card full") has no body to read, and the body
			// of a 200 is not needed.
			if (httpCode == 200) {
				return 1;
			}
			if (httpCode == 500) {
				return 2;
			}
			InputStream resultInStream = connection.getInputStream();
			InputStreamReader isReader = new InputStreamReader(resultInStream);
			BufferedReader bufReader = new BufferedReader(isReader);

			String tempLine = "";
			result = "";

			connection.disconnect();
			while ((tempLine = bufReader.readLine()) != null) {
				result += tempLine;
			}
			resultInStream.close();
			if (cancelled) {
				return 0;
			}
		} catch (Exception e) {
			if (cancelled) {
				return 0;
			}
		}
		return -1;

	}

	/**
	 * Returns true when it disconnected an unfinished upload, which can make upload's writes throw
	 * so that upload returns 0; once the body is sent it only sets the flag and returns false.
	 */
	public boolean cancel() {
		cancelled = true;
		if (!bodySent && connection != null) {
			try {
				connection.disconnect();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return true;
		}
		return false;
	}

}
