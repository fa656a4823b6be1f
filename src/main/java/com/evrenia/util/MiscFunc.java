/*
 * Static helpers for picking, rotating, cropping and saving an image, plus assorted file,
 * duration, HTTP, text and network utilities. openCamera or openGallery first clear the temp
 * folder under public DCIM and then start a picker activity. openCrop rotates the picked image
 * upright on a worker thread and launches a square crop. saveJacket takes the crop result as an
 * Intent or Uri, center-crops and downsamples it into jacket.jpeg in the app's files directory
 * through ResizeCopyFile, and then clears the temp folder again. The request-code constants link
 * each launch to the caller's onActivityResult.
 */
package com.evrenia.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.MediaStore;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.Scanner;

import jp.wellavio.cdreco.R;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

public class MiscFunc {

	/**
	 * Request codes passed to startActivityForResult by openCamera, openGallery and openCrop;
	 * callers tell the results apart by them, so the three values must stay distinct.
	 */
	public static final int REQUEST_CAMERA = 456;
	public static final int REQUEST_GALLERY = 123;
	public static final int REQUEST_CROP = 789;

	/**
	 * Copies the whole file with one FileChannel.transferTo call over the source's size; any
	 * IOException, including a missing source, makes it return false.
	 */
	public static boolean CopyFile(String from, String to) {
		try {
			FileChannel inRecoChannel = new FileInputStream(from).getChannel();
			FileChannel outRecoChannel = new FileOutputStream(to).getChannel();
			inRecoChannel.transferTo(0, inRecoChannel.size(), outRecoChannel);
			inRecoChannel.close();
			outRecoChannel.close();
		} catch (IOException e) {
			return false;
		}
		return true;
	}

	/**
	 * Decodes an image, downsamples it when both sides are large, keeps only the centered square
	 * and writes that square to `to` as JPEG at quality 100; returns false when the file cannot be
	 * read or decoded.
	 */
	public static boolean ResizeCopyFile(String from, String to, Context context) {
		InputStream is = null;
		try {
			is = new FileInputStream(from);
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			// With inJustDecodeBounds set, only outWidth and outHeight are filled and the stream
			// is consumed, which is why the file is reopened for the real decode.
			Bitmap bmp = BitmapFactory.decodeStream(is, null, options);
			is.close();
			is = new FileInputStream(from);
			final int MAX_SIZE = 640;
			float widthScale = (float) options.outWidth / (float) MAX_SIZE;
			float heightScale = (float) options.outHeight / (float) MAX_SIZE;
			// Downsampling happens only when both sides exceed 1280 (twice 640); otherwise the
			// full-size image is decoded.
			if (widthScale > 2.0f && heightScale > 2.0f) {
				BitmapFactory.Options options2 = new BitmapFactory.Options();
				// Uses the smaller of the two scales. For example, 4000x3000 gives scales 6.25 and
				// 4.69, so scale is floor(4.69) = 4.
				int scale = (int) Math.floor(widthScale > heightScale ? heightScale : widthScale);
				int scaleRate = 2;
				// inSampleSize ends at the largest power of two not above scale. For scale 4, the
				// loop sets 2, then 4, and stops at 8, so 4000x3000 decodes as 1000x750.
				while (scale >= scaleRate) {
					options2.inSampleSize = scaleRate;
					scaleRate *= 2;
				}
				bmp = BitmapFactory.decodeStream(is, null, options2);
			}
			else
				bmp = BitmapFactory.decodeStream(is);
			// A file that is no image decodes to null and is not copied.
			if (bmp == null)
				return false;
			// The square is not scaled to 640; 1000x750 yields a 750x750 output.
			bmp = resizeSquareBitmap(bmp);
			is.close();
			FileOutputStream fos = new FileOutputStream(to);
			bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			fos.flush();
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return true;
	}

	/**
	 * Returns the centered square whose side is min(width, height). For 1000x750 the side is 750,
	 * the x offset is (1000-750)/2 = 125 and the y offset is 0.
	 */
	private static Bitmap resizeSquareBitmap(Bitmap orgBmp) {
		int width, height;
		if (orgBmp.getWidth() > orgBmp.getHeight()) {
			width = orgBmp.getHeight();
			height = width;
		}
		else {
			height = orgBmp.getWidth();
			width = height;
		}
		return Bitmap.createBitmap(orgBmp, (orgBmp.getWidth() - width) / 2, (orgBmp.getHeight() - height) / 2, width, height);
	}

	public static Uri getConvertUri(Uri uri, Context context) {
		Uri newUri = null;
		try {
			String path = getPath(uri, context);
			newUri = Uri.fromFile(new File(path));
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		return newUri;
	}

	/**
	 * Reads the DATA column of the first row returned for the Uri. A null cursor throws here, and
	 * a result with no rows fails when column 0 is read.
	 */
	public static String getPath(Uri uri, Context context) {

		String[] projection = { MediaStore.Images.Media.DATA };
		Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
		cursor.moveToFirst();

		String filePath = cursor.getString(0);

		cursor.close();

		return filePath;
	}

	/**
	 * Free bytes usable at path, computed as available blocks times block size, e.g. 1000 blocks
	 * of 4096 bytes gives 4096000; the long getters are used from API 18. Returns -1 if StatFs
	 * throws.
	 */
	public static long GetStorageFreeSize(String path) {
		long size = -1;
		try {
			StatFs stat = new StatFs(path);
			long availableCount = 0, size_unit = 0;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
				availableCount = stat.getAvailableBlocksLong();
				size_unit = stat.getBlockSizeLong();
			}
			else {
				availableCount = stat.getAvailableBlocks();
				size_unit = stat.getBlockSize();
			}
			size = size_unit * availableCount;
		} catch (Exception e) {
		}
		return size;
	}

	public static Uri getTempUri(String prefix) {
		if(prefix == null)
			prefix = "";
		File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
		File tempDir = new File(path, "cdreco_temp");
		if (!tempDir.isDirectory()) {
			tempDir.mkdirs();
		}
		return Uri.fromFile(new File(tempDir, prefix + System.currentTimeMillis() + ".jpeg"));
	}

	public static Uri getTempUriNewAPI(Activity activity, String prefix) {
		if(prefix == null)
			prefix = "";
		File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
		File tempDir = new File(path, "cdreco_temp");
		if (!tempDir.isDirectory()) {
			tempDir.mkdirs();
		}
		File tempFile = new File(tempDir, prefix + System.currentTimeMillis() + ".jpeg");
		Uri newUri = null;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			newUri = FileProvider.getUriForFile(activity, "jp.wellavio.cdreco.provider", tempFile.getAbsoluteFile());
		} else {
			newUri = Uri.fromFile(tempFile);
		}

		return newUri;
	}

	/**
	 * Passes the DCIM temp folder to delete and then lets JacketDataManager drop its temp bitmap;
	 * pick and save flows call this so temp files from earlier runs do not pile up.
	 */
	public static void deleteTempFolderAndFile(Context context) {
		File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
		File dir = new File(path, "cdreco_temp");
		MiscFunc.delete(dir, context);

		JacketDataManager.deleteTempBitmap(context);
	}
	/**
	 * Walks depth-first: a file is handed to JacketDataManager.deleteBitmap directly, while a
	 * directory first has each entry handled recursively and is then passed itself, so the folder
	 * comes after its contents. Paths that do not exist are ignored.
	 */
	public static void delete(File f, Context context) {
		if (!f.exists())
			return;

		if(f.isFile())
			JacketDataManager.deleteBitmap(f,context);

		if(f.isDirectory()) {
			File[] list = f.listFiles();
			for (int i = 0 ; i < list.length ; i++){
				delete(list[i], context);
			}
			JacketDataManager.deleteBitmap(f,context);
		}
	}

	/**
	 * Clears the temp folder and asks the camera app to write the photo to a fresh camera_ temp
	 * Uri. It returns that Uri so the caller can find the file in onActivityResult. On any
	 * exception it shows a failure dialog, and the return is null only if building the Uri failed.
	 */
	public static Uri openCamera(Activity activity) {
		deleteTempFolderAndFile(activity);
		Uri newUri = null;
		try {
			newUri = MiscFunc.getTempUriNewAPI(activity,"camera_");
			Intent intent = new Intent();
			intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, newUri);
			activity.startActivityForResult(intent, REQUEST_CAMERA);
		} catch (Exception e) {
			e.printStackTrace();
			AlertDialog.Builder adb = new AlertDialog.Builder(activity);
			adb.setMessage(R.string.dialog_common_failed);
			adb.setPositiveButton(activity.getResources().getString(android.R.string.ok), null);
			adb.setCancelable(true);
			adb.show();
		}
		return newUri;
	}

	/**
	 * Clears the temp folder and opens a picker limited to image/jpeg; the picked image comes back
	 * under REQUEST_GALLERY.
	 */
	public static void openGallery(Activity activity) {
		deleteTempFolderAndFile(activity);
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_PICK);
		intent.setType("image/jpeg");
		activity.startActivityForResult(intent, REQUEST_GALLERY);
	}

	/**
	 * Writes an upright copy of orgFile to newFile only when the EXIF orientation is 90, 180 or
	 * 270. It returns false without writing for any other value, including a missing tag read as
	 * 0, and also on IOException; callers then keep the original file.
	 */
	public static boolean adjustExifOrientation(File orgFile, File newFile) {
		try {
			ExifInterface exif = new ExifInterface(orgFile.getPath());

			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
			Bitmap bmp = BitmapFactory.decodeStream(new FileInputStream(orgFile));

			Matrix matrix = new Matrix();
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				matrix.postRotate(90);
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				matrix.postRotate(180);
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				matrix.postRotate(270);
				break;
			default:
				return false;
			}

			// Rotates the pixels with the matrix using filtered sampling; for 90 and 270 the width
			// and height swap, so 4000x3000 becomes 3000x4000.
			bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);

			FileOutputStream fos = new FileOutputStream(newFile);
			bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			fos.flush();
			fos.close();

		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Returns the upright copy in a new orientation_ temp file when a rotation was applied,
	 * otherwise orgFile itself.
	 */
	public static File getOrientationFile(Context activity, File orgFile) {
		Uri outUri = getTempUri("orientation_");
		File newFile = new File(outUri.getPath());
		if (adjustExifOrientation(orgFile, newFile))
			return newFile;
		return orgFile;
	}

	/**
	 * Shows a spinner dialog with the wait message and returns it, so the caller must dismiss it
	 * when its work ends.
	 */
	private static ProgressDialog waitProgress(Context context){
		ProgressDialog progress = new ProgressDialog(context);
		progress.setMessage(context.getString(R.string.dialog_wait));
		progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progress.show();
		return progress;
	}

	/**
	 * Shows the wait dialog, has execCrop build the crop Intent off the UI thread, then launches
	 * it under REQUEST_CROP and dismisses the dialog; onReady runs on execCrop's worker thread.
	 */
	public static void openCrop(Activity activity, Uri srcUri){
		final ProgressDialog progress = waitProgress(activity);
		execCrop(activity, srcUri, new cropListener(){
			public void onReady(Intent intent) {
				activity.startActivityForResult(intent, REQUEST_CROP);
				progress.dismiss();
			}
		});
	}

	/**
	 * Receives the finished crop Intent from execCrop; it is invoked on the worker thread, not the
	 * UI thread.
	 */
	interface cropListener{
		void onReady(Intent intent);
	}

	/**
	 * Runs on a new thread so that rotation and file I/O stay off the caller's thread. It rotates
	 * the source into an orientation_ temp file when needed, then converts the result through
	 * JacketDataManager.getImageUrlWithAuthority. It then builds a crop Intent for a 1:1, 640x640
	 * JPEG. Only srcUri.getPath() is read, so the Uri must name a local file.
	 */
	private static void execCrop(final Activity activity, final Uri srcUri, final cropListener listener){
		Thread thread = new Thread(new Runnable(){
			public void run() {
				final Uri src ;
				File orgFile = new File(srcUri.getPath());
				Uri rotUri = getTempUri("orientation_");
				// When no rotation was applied, the original Uri is cropped unchanged.
				if (adjustExifOrientation(orgFile, new File(rotUri.getPath()))) {
					src = rotUri;
				} else {
					src = srcUri;
				}
				Uri crpSrc = JacketDataManager.getImageUrlWithAuthority(activity.getApplicationContext(), src);
				Uri out = getTempUri("trimming_");
				final Intent intent = new Intent();
				intent.setAction("com.android.camera.action.CROP");
				intent.setData(crpSrc);
				intent.putExtra("outputX", 640);
				intent.putExtra("outputY", 640);
				intent.putExtra("aspectX", 1);
				intent.putExtra("aspectY", 1);
				intent.putExtra("scale", true);
				intent.putExtra("setWallpaper", false);
				intent.putExtra("noFaceDetection", false);
				intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.name());
				// The crop app writes its result to this trimming_ file inside the temp folder,
				// which deleteTempFolderAndFile later clears.
				intent.putExtra(MediaStore.EXTRA_OUTPUT, out);

				listener.onReady(intent);

		}});
		thread.start();
	}

	/**
	 * Shows a confirm dialog whose OK and Cancel buttons share one listener, so the listener must
	 * distinguish them by its which argument.
	 */
	public static void CropComfirmDialog(Activity activity, DialogInterface.OnClickListener listener) {
		AlertDialog.Builder adb = new AlertDialog.Builder(activity);
		adb.setTitle(R.string.dialog_confirm);
		adb.setMessage(R.string.dialog_msg_crop);
		adb.setPositiveButton(R.string.dialog_ok, listener);
		adb.setNegativeButton(R.string.dialog_cancel, listener);
		adb.show();
	}

	/**
	 * Splits a count in units of 1/75 into minutes and seconds, adding 37 first so the division
	 * rounds to the nearest second. For f = 9000, f2 = 9037, min = 9037/4500 = 2 and sec = 120 -
	 * 120 = 0.
	 */
	public static String DurationStr(int f) {
		int f2 = f + 37;
		int min = f2 / (75 * 60);
		int sec = f2 / 75 - min * 60;
		return String.format((Locale) null, "", min, sec);
	}

	/**
	 * Computes the same minutes and seconds as DurationStr.
	 */
	public static String DurationStr2(int f) {
		int f2 = f + 37;
		int min = f2 / (75 * 60);
		int sec = f2 / 75 - min * 60;
		return String.format((Locale) null, "", min, sec);
	}

	/**
	 * Millisecond variant that adds 500 so the division rounds to the nearest second. For f =
	 * 61499, f2 = 61999, min = 1 and sec = 61 - 60 = 1; f = 61500 gives sec = 2.
	 */
	public static String DurationStrMS(int f) {
		int f2 = f + 500;
		int min = f2 / (1000 * 60);
		int sec = f2 / 1000 - min * 60;
		return String.format((Locale) null, "", min, sec);
	}

	/**
	 * Computes the same minutes and seconds as DurationStrMS.
	 */
	public static String DurationStrMS2(int f) {
		int f2 = f + 500;
		int min = f2 / (1000 * 60);
		int sec = f2 / 1000 - min * 60;
		return String.format((Locale) null, "", min, sec);
	}

	/**
	 * Whole seconds for a 1/75-unit count, rounded to nearest: f = 112 gives 149/75 = 1, while f =
	 * 113 gives 150/75 = 2.
	 */
	public static int GetDurationFrames(int f) {
		int f2 = f + 37;
		return f2 / 75;
	}

	public static int GetDurationMsFrames(int f) {
		int f2 = f + 37;
		// Multiplying before dividing keeps the fraction of a second: f = 75 gives 112*1000/75 =
		// 1493. The product fits in an int only while f2 is at most 2147483.
		int Frames = f2 * 1000;
		return Frames / 75;
	}

	/**
	 * Milliseconds to whole seconds with half-up rounding: 1499 gives 1, 1500 gives 2.
	 */
	public static int GetDurationMS(int f) {
		int f2 = f + 500;
		return f2 / 1000;
	}

	/**
	 * Streams the GET body into the local file in 32 KiB chunks. A non-200 status, an I/O error or
	 * any other failure is printed and rethrown as a bare Exception, so callers learn only success
	 * or failure; a partly written file can remain.
	 */
	public static void DownloadToFile(String remote, String local) throws Exception {
		byte buf[] = new byte[1024 * 32];
		try {
			DefaultHttpClient httpclient = new DefaultHttpClient();
			HttpGet httpget = new HttpGet(remote);

			HttpResponse response = httpclient.execute(httpget);
			if(response.getStatusLine().getStatusCode() != 200)
				throw new Exception();
			HttpEntity entity = response.getEntity();
			InputStream is = entity.getContent();
			File ofile = new File(local);
			OutputStream os = new FileOutputStream(ofile);
			for (int n; (n = is.read(buf)) != -1;)
				os.write(buf, 0, n);
			is.close();
			os.close();
			return;
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		throw new Exception();
	}

	/**
	 * Reads the file into an array sized by available(), falling back to File.length() when that
	 * reports 0; returns null for a null name or on any exception.
	 */
	public static byte[] FileRead(String fileName) {
		if (fileName == null)
			return null;
		FileInputStream fis = null;
		byte[] buffer;
		try {
			fis = new FileInputStream(fileName);

			int size = fis.available();
			if(size == 0){
				File file = new File(fileName);
				if(file.exists())
					size = (int)file.length();
			}

			buffer = new byte[size];
			fis.read(buffer);
		} catch (Exception e) {
			if (fis != null)
				try {
					fis.close();
				} catch (IOException e1) {
				}
			return null;
		} finally {
			if (fis != null)
				try {
					fis.close();
				} catch (IOException e1) {
				}
		}
		return buffer;
	}

	/**
	 * Writes the whole buffer and replaces any existing file; a null name or a write failure
	 * surfaces as a new IOException without the original cause.
	 */
	public static void FileWrite(String fileName, byte[] buffer) throws IOException {
		if (fileName == null)
			throw new IOException();
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(fileName);
			fos.write(buffer);
		} catch (IOException e) {
			if (fos != null)
				fos.close();
			throw new IOException();
		}
		fos.close();
	}

	/**
	 * Returns the first token a Scanner reads from the asset, an empty string when there is none,
	 * or null when opening or reading throws IOException.
	 */
	public static String AssetRead(Context context, String filename) {
		String result = null;

		try {
			InputStream is = context.getApplicationContext().getAssets().open(filename);
			if (is == null) {
				Log.e("AssetRead", "asset not found (" + filename + ")");
				return null;
			}
			Scanner dataScanner = new Scanner(is);
			dataScanner.useDelimiter("");
			result = "";
			if (dataScanner.hasNext()) {
				result = dataScanner.next();
			}
			dataScanner.close();
			is.close();
		} catch (IOException error) {
			Log.e("AssetRead", "read failed " + error.getMessage());
		}

		return result;
	}


	/**
	 * Uses `time` milliseconds for both the connect and the read timeout. Returns the body only
	 * for status 200 and null otherwise, including on IOException such as a timeout. Each call
	 * creates its own client, so its connection manager is shut down every time.
	 */
	public static String HttpGetString(String url, int time) {
		BasicHttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, time);
		HttpConnectionParams.setSoTimeout(httpParams, time);
		DefaultHttpClient httpclient = new DefaultHttpClient(httpParams);
		HttpGet httpget = new HttpGet(url);
		String httpGetStr = null;
		try {
			ResponseHandler<String> responseHandler = new ResponseHandler<String>() {
				public String handleResponse(HttpResponse response) throws IOException {
					if (response.getStatusLine().getStatusCode() == 200)
						return EntityUtils.toString(response.getEntity());
					else
						return null;
				}
			};
			httpGetStr = httpclient.execute(httpget, responseHandler);
		} catch (IOException e) {
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
		if (httpGetStr == null)
			return null;
		else
			return httpGetStr;
	}

	/**
	 * Removes / \ : * ? " < > | and then every surrogate char, which drops emoji and other
	 * supplementary characters. It then cuts chars from the end until the UTF-8 size is at most
	 * maxLen. For example, "abcあ" with maxLen 5 is 6 bytes and becomes "abc". Because surrogates
	 * are already gone, the cut never splits a pair.
	 */
	public static String SanitizeFilename(String filename, int maxLen) {
		String replace = filename.replace("/", "").replace("\\", "").replace(":", "").replace("*", "").replace("?", "").replace("\"", "").replace("<", "").replace(">", "")
			.replace("|", "");
		StringBuffer sb = new StringBuffer();
		for(char c : replace.toCharArray()){
			if(Character.UnicodeBlock.of(c) == Character.UnicodeBlock.LOW_SURROGATES 
					|| Character.UnicodeBlock.of(c) == Character.UnicodeBlock.HIGH_SURROGATES)
				continue;
			sb.append(c);
		}
		replace = new String(sb);
		int len = 0;
		try {
			len = replace.getBytes("UTF-8").length;
			while (len > maxLen) {
				replace = replace.substring(0, replace.length() - 1);
				len = replace.getBytes("UTF-8").length;
			}
		} catch (UnsupportedEncodingException e) {
			return replace;
		}
		return replace;
	}

	/**
	 * True if any char is a high or low surrogate, i.e. the string holds a supplementary
	 * character; these are exactly the chars SanitizeFilename strips.
	 */
	public static boolean IsEmojiContain(String str){
		for(char c : str.toCharArray()){
			if(Character.UnicodeBlock.of(c) == Character.UnicodeBlock.LOW_SURROGATES)
				return true;
			if(Character.UnicodeBlock.of(c) == Character.UnicodeBlock.HIGH_SURROGATES)
				return true;
		}
		return false;
	}


	/**
	 * Parses each space-separated token as an integer and rejoins them with a trailing space, so
	 * "007" and "7" hash alike. It then digests that text and folds the first 16 digest bytes into
	 * 4 by XOR. A non-numeric or empty token, as from a double space, or a digest failure returns
	 * an empty string.
	 */
	public static String GetTOCHashFromTOCString_A(String tocline) {
		String[] sl = tocline.split(" ");

		try {
			Integer itemp;
			String strUpdate = "";
			for (String stemp : sl) {
				itemp = Integer.valueOf(stemp);
				strUpdate += String.valueOf(itemp) + " ";
			}
			MessageDigest messageDigest = MessageDigest.getInstance("");
			messageDigest.update(strUpdate.getBytes());
			byte[] digest = messageDigest.digest();

			strUpdate = "";
			byte b;
			for (int i = 0 ; i < 4 ; i++) {
				try {
					// Group i XORs digest[i*4] through digest[i*4+3], so i = 1 combines bytes 4 to
					// 7; an index past the digest's end stops the loop and keeps the groups
					// already built.
					b = (byte)(digest[i*4+0] ^ digest[i*4+1] ^ digest[i*4+2] ^ digest[i*4+3]);
					strUpdate += String.format("", b);
				} catch (Exception e2) {
					// keep what has been built so far
					break;
				}
			}
			return strUpdate;
		} catch (Exception e1) {
		}
		return "";
	}

	/**
	 * Result of saveJacket, called synchronously on the caller's thread: onSuccess receives the
	 * saved file path, onFailed takes no arguments.
	 */
	public interface saveJacketListener {
		void onSuccess(String filename);
		void onFailed();
	}
	/**
	 * Accepts the crop result as an Intent or a Uri, and treats any other type as a failure; the
	 * decode and copy run on the calling thread.
	 */
	public static void saveJacket(Object jacket,Context context,saveJacketListener listener) {
		String filename = saveCropFile(jacket, context);
		if (filename != null)
			listener.onSuccess(filename);
		else
			listener.onFailed();
	}

	/**
	 * Takes the Uri directly, or else from the Intent's data, or else parses the Intent's action
	 * string as a Uri. It copies that file as a square JPEG into files/jacket.jpeg, replacing any
	 * earlier one, then clears the temp folder whether or not the copy worked. Only the Uri's path
	 * is used.
	 */
	private static String saveCropFile(Object jacket, Context context) {
		Uri jacketUri = null;
		Intent data = null;
		if (jacket instanceof Intent) {
			data = (Intent) jacket;
		} else if (jacket instanceof Uri) {
			jacketUri = (Uri) jacket;
		} else {
			return null;
		}
		if (jacketUri == null && data != null) {
			jacketUri = data.getData();
			if (jacketUri == null) {
				String url = data.getAction();
				if (url != null) {
					jacketUri = Uri.parse(url);
				}
			}
			if (jacketUri == null)
				return null;
		} else if (jacketUri == null && data == null)
			return null;
		File file = new File(jacketUri.getPath());
		String outFileName = context.getFilesDir().toString() + "/jacket.jpeg";
		boolean copied = MiscFunc.ResizeCopyFile(file.getPath(), outFileName, context);
		MiscFunc.deleteTempFolderAndFile(context);
		return copied ? outFileName : null;
	}

	/**
	 * True while the Wi-Fi radio is enabled or turning on; this says nothing about whether a
	 * connection exists.
	 */
	public static boolean isWifiEnable(Context context) {
		WifiManager wimanager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		int wstatus = wimanager.getWifiState();
		if (wstatus == WifiManager.WIFI_STATE_ENABLING || wstatus == WifiManager.WIFI_STATE_ENABLED)
			return true;
		return false;
	}

	/**
	 * True when the active network reports itself available and false when there is no active
	 * network; if the lookup throws, it assumes the network is usable and returns true.
	 */
	public static boolean isNetoworkEnable(Context context) {
		try {
			ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = manager.getActiveNetworkInfo();
			if (networkInfo != null) {
				if (networkInfo.isAvailable())
					return true;
				else
					return false;
			} else
				return false;
		} catch (Exception e) {
			return true;
		}
	}
}
