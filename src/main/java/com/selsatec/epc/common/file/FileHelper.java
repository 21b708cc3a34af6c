/*
 * File helpers: the MD5 of a file or a byte array as hex text, reading a whole file into memory,
 * and deleting by path.
 */
package com.selsatec.epc.common.file;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Locale;

public class FileHelper {
	/** Lowercase hex MD5 of the file's content. */
	public static String getFileMD5(String path) throws Exception {
		MessageDigest md = MessageDigest.getInstance("MD5");
		try (InputStream in = new FileInputStream(path)) {
			byte[] buf = new byte[8192];
			int n;
			// Reads in 8 KB chunks, so a large file is hashed without loading it whole.
			while ((n = in.read(buf)) != -1)
				md.update(buf, 0, n);
		}
		return toHex(md.digest());
	}

	/** Lowercase hex MD5 of the bytes. */
	public static String getFileMD5(byte[] data) throws Exception {
		return toHex(MessageDigest.getInstance("MD5").digest(data));
	}

	public static byte[] readFileWithBytes(File file) throws IOException {
		try (InputStream in = new FileInputStream(file)) {
			// The file length only sizes the buffer at the start; the loop copies everything it
			// reads, so a file whose size changes is still read to the end.
			ByteArrayOutputStream out = new ByteArrayOutputStream((int) file.length());
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) != -1)
				out.write(buf, 0, n);
			return out.toByteArray();
		}
	}

	public static boolean deleteFile(String path) {
		// A null path gives false instead of throwing.
		return path != null && new File(path).delete();
	}

	private static String toHex(byte[] digest) {
		// Signum 1 makes the digest a positive number, and %032x pads it with leading zeros to a
		// fixed 32 characters.
		return String.format(Locale.ROOT, "%032x", new BigInteger(1, digest));
	}
}
