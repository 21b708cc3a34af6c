package com.renvovan.rainbowchat.logic.chat_root.model;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

/** The content of a file (5) or short-video (6) message, as JSON. filePath is the local path, null on the wire. */
public class FileMeta {
	private String fileName;
	private String fileMd5;
	private long fileLength;
	private String filePath;

	public FileMeta(String fileName, String fileMd5, long fileLength, String filePath) {
		this.fileName = fileName;
		this.fileMd5 = fileMd5;
		this.fileLength = fileLength;
		this.filePath = filePath;
	}

	/** Null when json is not a FileMeta. */
	public static FileMeta fromJSON(String json) {
		try {
			return new Gson().fromJson(json, FileMeta.class);
		} catch (JsonParseException e) {
			return null;
		}
	}

	public String getFileName() {
		return fileName;
	}

	public String getFileMd5() {
		return fileMd5;
	}

	public long getFileLength() {
		return fileLength;
	}

	public String getFilePath() {
		return filePath;
	}

	public FileMeta setFilePath(String filePath) {
		this.filePath = filePath;
		return this;
	}
}
