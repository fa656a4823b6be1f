package com.evrenia.security;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The app's encrypted files: the NAS settings (files/nassetting.dat) and the files it keeps on the
 * NAS (album info, artwork, the lock). Each file is a random 16-byte IV followed by the data,
 * AES/CBC/PKCS5-encrypted with the app's data key, so every installation of the app reads them.
 */
public class NasEncryptedWrapper {
	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
	private static final int IV_LENGTH = 16;
	private static final String KEY_SEED = "jp.wellavio.cdreco/nas-data";

	private NasEncryptedWrapper() {
	}

	/** The data of an encrypted file in the app's files folder, or null when there is none. */
	public static byte[] nasReadEncryption(Context context, String name) {
		return nasReadEncryptionForFilePass(context.getFilesDir() + name);
	}

	/** Encrypts the data into the app's files folder; null data deletes the file. */
	public static void nasWriteEncryption(Context context, byte[] data, String name) {
		String path = context.getFilesDir() + name;
		if (data == null) {
			new File(path).delete();
		} else {
			nasWriteEncryptionForFilePass(data, path);
		}
	}

	/** The data of the encrypted file at the path, or null when it is missing or unreadable. */
	public static byte[] nasReadEncryptionForFilePass(String path) {
		File file = new File(path);
		if (!file.isFile()) {
			return null;
		}
		try {
			byte[] bytes = read(file);
			if (bytes.length < IV_LENGTH) {
				return null;
			}
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.DECRYPT_MODE, key(), new IvParameterSpec(Arrays.copyOf(bytes, IV_LENGTH)));
			return cipher.doFinal(bytes, IV_LENGTH, bytes.length - IV_LENGTH);
		} catch (IOException | GeneralSecurityException e) {
			return null;
		}
	}

	public static void nasWriteEncryptionForFilePass(byte[] data, String path) {
		try {
			byte[] iv = new byte[IV_LENGTH];
			new SecureRandom().nextBytes(iv);
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, key(), new IvParameterSpec(iv));
			byte[] encrypted = cipher.doFinal(data);
			OutputStream out = new FileOutputStream(path);
			try {
				out.write(iv);
				out.write(encrypted);
			} finally {
				out.close();
			}
		} catch (IOException | GeneralSecurityException e) {
			new File(path).delete();
		}
	}

	private static SecretKeySpec key() throws GeneralSecurityException {
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(KEY_SEED.getBytes(java.nio.charset.StandardCharsets.UTF_8));
		return new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
	}

	private static byte[] read(File file) throws IOException {
		InputStream in = new FileInputStream(file);
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0; ) {
				bytes.write(buffer, 0, n);
			}
			return bytes.toByteArray();
		} finally {
			in.close();
		}
	}
}
