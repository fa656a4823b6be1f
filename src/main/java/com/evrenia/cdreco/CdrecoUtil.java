package com.evrenia.cdreco;

import android.content.Context;

import com.evrenia.util.MiscFunc;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Helpers shared across the app: serialized settings, file names and files.
 */
public class CdrecoUtil {

	private CdrecoUtil() {
	}

	/** The object serialized in the bytes, or null when there are none or they cannot be read. */
	public static Object ByteToObject(byte[] bytes) {
		if (bytes == null) {
			return null;
		}
		try {
			ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes));
			try {
				return in.readObject();
			} finally {
				in.close();
			}
		} catch (IOException | ClassNotFoundException e) {
			return null;
		}
	}

	/** The object serialized, or null when it cannot be. */
	public static byte[] ObjectToByte(Object object) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			out.writeObject(object);
			out.close();
			return bytes.toByteArray();
		} catch (IOException e) {
			return null;
		}
	}

	/** The extension of a file name, without the dot; the name itself when it has none. */
	public static String getSuffix(String fileName) {
		if (fileName == null) {
			return null;
		}
		int dot = fileName.lastIndexOf('.');
		return dot == -1 ? fileName : fileName.substring(dot + 1);
	}

	/** A file name without its extension. */
	public static String getPreffix(String fileName) {
		if (fileName == null) {
			return null;
		}
		int dot = fileName.lastIndexOf('.');
		return dot == -1 ? fileName : fileName.substring(0, dot);
	}

	/** Deletes a file, or a folder with all it holds. */
	public static void deleteFile(File file) {
		if (file == null || !file.exists()) {
			return;
		}
		cleanDir(file);
		file.delete();
	}

	/** Deletes what a folder holds, keeping the folder. */
	public static void cleanDir(File dir) {
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			deleteFile(file);
		}
	}

	public static boolean CopyFile(String from, String to) {
		return MiscFunc.CopyFile(from, to);
	}

	/**
	 * 8 hex digits that name an album on the NAS: the MD5 of album and artist, folded as the TOC
	 * hash of a disc is (CddaInfo.GetTOCHash).
	 */
	public static String GetStringHashFromAlbumAndArtist(Context context, String album, String artist) {
		try {
			byte[] d = MessageDigest.getInstance("MD5").digest((album + " " + artist).getBytes("UTF-8"));
			StringBuilder hash = new StringBuilder();
			for (int n = 0; n < 4; ++n) {
				hash.append(String.format("%02X", (byte) (d[n * 4] ^ d[n * 4 + 1] ^ d[n * 4 + 2] ^ d[n * 4 + 3])));
			}
			return hash.toString();
		} catch (NoSuchAlgorithmException | IOException e) {
			return "XXXXXXXX";
		}
	}
}
