package com.evtalix.h5qp.gtea.utils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class ComFunc {
	/**
	 * The file's MD5 as lower-case hex, or "" when it cannot be read.
	 */
	public static String getFileMD5(File file) {
		try (InputStream in = new FileInputStream(file)) {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) != -1) {
				md.update(buf, 0, n);
			}
			StringBuilder sb = new StringBuilder();
			for (byte b : md.digest()) {
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (IOException | NoSuchAlgorithmException e) {
			return "";
		}
	}

	/**
	 * Moves every file under from to the same relative path under to, replacing what is there,
	 * then removes from. A folder that does not exist moves nothing and succeeds.
	 */
	public static boolean moveDirectory(String from, String to) {
		File src = new File(from);
		if (!src.exists()) return true;
		boolean bOK = true;
		File[] files = src.listFiles();
		if (files != null) {
			for (File f : files) {
				File dest = new File(to, f.getName());
				if (f.isDirectory()) {
					bOK = moveDirectory(f.getPath(), dest.getPath()) && bOK;
				} else {
					dest.getParentFile().mkdirs();
					dest.delete();
					bOK = f.renameTo(dest) && bOK;
				}
			}
		}
		src.delete();
		return bOK;
	}

	/**
	 * The file's text, or "" when there is none.
	 */
	public static String readFile(String path) {
		File file = new File(path);
		if (!file.isFile()) return "";
		try (InputStream in = new FileInputStream(file)) {
			byte[] data = new byte[(int) file.length()];
			int off = 0, n;
			while (off < data.length && (n = in.read(data, off, data.length - off)) != -1) off += n;
			return new String(data, 0, off, StandardCharsets.UTF_8);
		} catch (IOException e) {
			return "";
		}
	}

	public static void writeFile(String path, String text) throws IOException {
		copyStream(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), path);
	}

	/**
	 * Writes in to path, making its folder, and closes in.
	 */
	public static void copyStream(InputStream in, String path) throws IOException {
		File file = new File(path);
		file.getParentFile().mkdirs();
		try (InputStream src = in; OutputStream out = new FileOutputStream(file)) {
			byte[] buf = new byte[8192];
			int n;
			while ((n = src.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
		}
	}
}
