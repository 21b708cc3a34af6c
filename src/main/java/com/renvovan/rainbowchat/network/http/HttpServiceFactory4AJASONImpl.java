/*
 * Posts a DataFromClient as a UTF-8 JSON body to Const.HTTP_SERVER_ROOT_URL joined with
 * RestIds.DISPATCHER_PATH and turns the reply into a DataFromServer, all on the calling thread.
 * One eagerly built instance hands out one DefaultService, which keeps no per-call state.
 * Connection errors, read errors, a status other than 200, a body Gson can't parse and an empty
 * body all come back as a DataFromServer with success false. Callers check isSuccess and read the
 * reason from getReturnValue instead of catching exceptions.
 */
package com.renvovan.rainbowchat.network.http;

import android.util.Log;

import com.google.gson.Gson;
import com.renvovan.rainbowchat.Const;
import com.selsatec.framework.dto.DataFromClient;
import com.selsatec.framework.dto.DataFromServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Sends a DataFromClient to the REST dispatcher as JSON and reads the DataFromServer it answers.
 */
public class HttpServiceFactory4AJASONImpl {
	private static final String TAG = HttpServiceFactory4AJASONImpl.class.getSimpleName();
	private static final HttpServiceFactory4AJASONImpl instance = new HttpServiceFactory4AJASONImpl();

	private final DefaultService defaultService = new DefaultService();

	public static HttpServiceFactory4AJASONImpl getInstance() {
		return instance;
	}

	public DefaultService getDefaultService() {
		return defaultService;
	}

	public static class DefaultService {
		/**
		 * Blocks until the server answers. A failed connection or an HTTP error gives an
		 * unsuccessful DataFromServer whose return value is the reason.
		 */
		public DataFromServer sendObjToServer(DataFromClient dfc) {
			Gson gson = new Gson();
			HttpURLConnection conn = null;
			try {
				conn = (HttpURLConnection) new URL(Const.HTTP_SERVER_ROOT_URL + RestIds.DISPATCHER_PATH).openConnection();
				// A stalled connect or read ends in a SocketTimeoutException, which is an
				// IOException, so it also becomes an unsuccessful answer.
				conn.setConnectTimeout(10000);
				conn.setReadTimeout(30000);
				conn.setDoOutput(true);
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
				byte[] body = gson.toJson(dfc).getBytes(StandardCharsets.UTF_8);
				try (OutputStream out = conn.getOutputStream()) {
					out.write(body);
				}
				// Only 200 counts as success, so a 201 or 204 from the server comes back as
				// failure("HTTP 204") and its body is never read.
				int status = conn.getResponseCode();
				if (status != HttpURLConnection.HTTP_OK)
					return failure("HTTP " + status);
				try (InputStream in = conn.getInputStream()) {
					// A malformed body makes Gson throw a RuntimeException, which the catch below
					// handles; an empty body makes fromJson return null, and that is the "empty
					// answer" case.
					DataFromServer dfs = gson.fromJson(readAll(in), DataFromServer.class);
					return dfs != null ? dfs : failure("empty answer");
				}
			} catch (IOException | RuntimeException e) {
				Log.w(TAG, "REST request failed: " + e.getMessage(), e);
				// String.valueOf keeps the return value non-null: an exception without a message
				// gives the text "null".
				return failure(String.valueOf(e.getMessage()));
			} finally {
				// This runs on every return path, including the early HTTP-status failure, so the
				// connection is released each time.
				if (conn != null)
					conn.disconnect();
			}
		}

		private static DataFromServer failure(String reason) {
			DataFromServer dfs = new DataFromServer();
			dfs.setSuccess(false);
			dfs.setReturnValue(reason);
			return dfs;
		}

		private static String readAll(InputStream in) throws IOException {
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			byte[] b = new byte[8192];
			for (int n; (n = in.read(b)) != -1; )
				buf.write(b, 0, n);
			// All the bytes are gathered before decoding, so a multi-byte UTF-8 character split
			// across two 8192-byte reads still decodes whole.
			return buf.toString("UTF-8");
		}
	}
}
