package com.renvovan.rainbowchat.network.http;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.UUID;

/** Uploads a file as multipart/form-data: the text params, then the file in the part "file". */
public class HttpFileUploadHelper {
	private static final String TAG = HttpFileUploadHelper.class.getSimpleName();

	/**
	 * Callers pass the upload URL and the local file path in either order, (path, name, url) or
	 * (url, name, path); the one that starts with http is the URL. True when the server answers 200.
	 */
	public static boolean uploadFile(String pathOrUrl, String fileName, String urlOrPath, Map<String, String> params) {
		boolean urlFirst = pathOrUrl != null && (pathOrUrl.startsWith("http://") || pathOrUrl.startsWith("https://"));
		String url = urlFirst ? pathOrUrl : urlOrPath;
		String filePath = urlFirst ? urlOrPath : pathOrUrl;
		HttpURLConnection conn = null;
		try {
			String boundary = "----" + UUID.randomUUID();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			if (params != null) {
				for (Map.Entry<String, String> p : params.entrySet()) {
					write(body, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + p.getKey() + "\"\r\n\r\n"
							+ (p.getValue() == null ? "" : p.getValue()) + "\r\n");
				}
			}
			write(body, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName
					+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n");
			body.write(Files.readAllBytes(new File(filePath).toPath()));
			write(body, "\r\n--" + boundary + "--\r\n");

			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(60000);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			conn.setFixedLengthStreamingMode(body.size());
			try (OutputStream out = conn.getOutputStream()) {
				body.writeTo(out);
			}
			return conn.getResponseCode() == HttpURLConnection.HTTP_OK;
		} catch (IOException | RuntimeException e) {
			Log.w(TAG, "Upload of " + filePath + " to " + url + " failed: " + e.getMessage(), e);
			return false;
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}

	private static void write(ByteArrayOutputStream out, String s) {
		byte[] b = s.getBytes(StandardCharsets.UTF_8);
		out.write(b, 0, b.length);
	}
}
