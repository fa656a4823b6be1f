/*
 * Decodes a list of audio tracks in the background into a raw image file and a cue file through
 * CddaBuilder, then hands both files to BurnActivity. doInBackground first builds a progress
 * dialog on the main thread and waits for it. It then opens the builder, decodes each track with
 * MediaExtractor and MediaCodec while streaming the PCM into the builder, and runs normalization
 * when the builder reports any before closing it. Every view update is posted through mHandler, so
 * the worker thread never touches views directly. A builder or decoder failure, or a user cancel,
 * ends in onCancelled, which deletes both output files; success ends in onPostExecute; both paths
 * call onFinish.
 */
package com.evrenia.cdcreater.task;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.evrenia.cdreco.MyPreferences;
import com.evrenia.discburner.BurnActivity;
import com.evrenia.oddcore.CddaBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;

import jp.wellavio.cdreco.R;

/**
 * Runs once per instance, as any AsyncTask does; the worker's result value is always 0, and the
 * outcome is signalled by cancellation instead.
 */
public class AuthoringTask
	extends AsyncTask<Void, Integer, Integer>
{
	private static final String TAG = "AuthoringTask";
	private Activity				mActivity;
	private Dialog					mDialog;
	private Handler					mHandler;
	private Resources				mResource;
	/**
	 * Lets the dialog's anonymous listeners cancel this task.
	 */
	private AuthoringTask			mMe;
	private IAuthoringTaskCallbackListener	mCallbackListener;
	/**
	 * Each map supplies a display title under "title" and a source path under "data"; the list is
	 * also passed on to BurnActivity.
	 */
	private ArrayList<HashMap<String, String>>	mTrackList = null;

	// プログレス
	private TextView		mMessage1;
	private TextView		mMessage2;
	private TextView		mMessage3;
	private ProgressBar		mProgress;
	private TextView		mProgress_PerCent;
	private TextView		mProgress_Bytes;
	
	/**
	 * Request code for the burn activity, so the caller's onActivityResult can recognise its
	 * result.
	 */
	public static final int	BURN_REQUESTCODE = 1234;
	private String			mRawFileName;
	private String			mCueFileName;
	private MyPreferences mMyPreferences;

	public interface IAuthoringTaskCallbackListener
	{
		/**
		 * Called on the main thread after both success and cancel or failure, once the dialog is
		 * gone.
		 */
		public void onFinish();
	}
	
	/**
	 * コンストラクタ
	 * @param activity アクティビティ
	 * @param trackList トラック情報
	 * @param callback コールバックリスナー
	 */
	public AuthoringTask(Activity activity, ArrayList<HashMap<String, String>> trackList, IAuthoringTaskCallbackListener callback)
	{
		mMe = this;
		mDialog = null;
		mActivity = null;
		mHandler = null;
		mResource = null;
		mTrackList = null;
		mMessage1 = null;
		mMessage2 = null;
		mMessage3 = null;
		mProgress = null;
		mProgress_PerCent = null;
		mProgress_Bytes = null;
		mCallbackListener = null;
		mRawFileName = null;
		mCueFileName = null;
		
		// Everything below needs a live activity; the handler is bound to the main looper so that
		// runnables posted from the worker thread run on the UI thread.
		mActivity = activity;
		mHandler = new Handler(mActivity.getMainLooper());
		mResource = mActivity.getResources();
		mTrackList = trackList;
		mMyPreferences = new MyPreferences(mActivity);
		
		mCallbackListener = callback;

		// Both outputs go to fixed names in the app-specific external files directory, so each run
		// overwrites the previous image.
		mRawFileName = mActivity.getExternalFilesDir(null).getAbsolutePath() + "/RAW.dat";
		mCueFileName = mActivity.getExternalFilesDir(null).getAbsolutePath() + "/CUE.dat";
	}

	/**
	 * デバイスでMediaExtractor生成
	 * @param filePath コンテントURIやファイルパス
	 */
	private MediaExtractor createMediaExtractor(String filePath) throws Exception 
	{
		// The first attempt passes the string straight to setDataSource; if that throws, the same
		// extractor is retried with a file descriptor.
		MediaExtractor mediaExtractor = new MediaExtractor();
		try {
			mediaExtractor.setDataSource(filePath);
			return mediaExtractor;
		}
		catch(Exception e) {/* ここをスルー */
			Log.i(TAG, "===== retry :" + e.toString() );
		}
	
		// ファイルディスクリプタ経由で再試行
		FileInputStream inputStream = null;
		File file = new File(filePath);
		try {
			inputStream = new FileInputStream(file);
			mediaExtractor.setDataSource(inputStream.getFD());
	
			return mediaExtractor;
		} catch (Exception e) {
			// On the second failure the extractor is released before the exception propagates, so
			// the caller gets either a ready extractor or nothing to release.
			mediaExtractor.release();
			throw e;
		} finally {
			// The stream is closed whether or not the descriptor attempt succeeded.
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	@Override
	protected Integer doInBackground(Void... params)
	{
		// プログレスダイアログ
		final Object waitDialogShowed = new Object();
		// A one-element array so the anonymous Runnable can set a flag the worker thread reads.
		final boolean[] dialogShowed = { false };
		mHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				LayoutInflater inflater = mActivity.getLayoutInflater();
				View layout = inflater.inflate(R.layout.dialog_authoring, (ViewGroup)mActivity.findViewById(R.id.layout_dialog_authoring));

				mMessage1 = (TextView)layout.findViewById(R.id.message);
				mMessage2 = (TextView)layout.findViewById(R.id.message2);
				mMessage3 = (TextView)layout.findViewById(R.id.message3);
				mProgress = (ProgressBar)layout.findViewById(R.id.progressBar);
				mProgress_PerCent = (TextView)layout.findViewById(R.id.progress_percent);
				mProgress_Bytes = (TextView)layout.findViewById(R.id.progress_bytes);
				
				AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
				builder.setView(layout);
				builder.setTitle(R.string.preparing);
				builder.setCancelable(true);

				builder.setNegativeButton(android.R.string.cancel, 
					new DialogInterface.OnClickListener() 
				{
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{
						mMe.cancel(true);
					}
				});
				builder.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						mMe.cancel(true);
					}
				});
				// show() creates and displays the dialog in one call and returns it for later
				// dismissal.
				mDialog = builder.show();
				
				synchronized(waitDialogShowed)
				{
					dialogShowed[0] = true;
					waitDialogShowed.notifyAll();
				}
			}
		});
		// Blocks the worker until the main thread has built the dialog, so the message and
		// progress view fields are assigned before any later runnable or decoding step uses them.
		synchronized(waitDialogShowed)
		{
			try{while(!dialogShowed[0]) waitDialogShowed.wait();}catch(InterruptedException ignored){}
		}
		mHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				if(mDialog != null)
					 mDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		});
		
		// CDDAビルダ表記オープン
		int nCorners = 0;
		CddaBuilder builder = new CddaBuilder();
		// A negative return from OpenDisc marks the run as failed; nCorners is used as a 0 = ok, 1
		// = failed flag from here on.
		nCorners = builder.OpenDisc(mRawFileName, mCueFileName, mMyPreferences.GetNormalize());
		if(nCorners < 0)
			nCorners = 1;
		else
			nCorners = 0;
		
		// すべてのトラックを追加
		for(int i = 0; i < mTrackList.size(); i++)
		{
			HashMap<String, String> hash = mTrackList.get(i);
			final String MusicTitle = hash.get("title");
			String DataPath = hash.get("data");
			
			//　トラックシード生成
			int seed = 0;
			try
			{
				File source = new File(DataPath);
				// The seed is derived from the track's parent directory path, not from the file
				// itself, so tracks in the same folder get the same seed. Bytes 0, 2, 5 and 9 of
				// the MD5 digest are packed from high to low into one int.
				MessageDigest md = MessageDigest.getInstance("MD5");
				md.update(source.getParent().getBytes());
				byte[] value = md.digest();
				seed = 
					((value[ 0] & 0xff) << 24) |
					((value[ 2] & 0xff) << 16) |
					((value[ 5] & 0xff) <<  8) |
					((value[ 9] & 0xff) <<  0);
			}catch(NoSuchAlgorithmException e){}
			
			// Checked after the seed is computed but before StartTrack, so a cancel or an earlier
			// failure stops the loop without opening another track.
			if(isCancelled() == true)
				break;
			if(nCorners != 0)
				break;
			
			builder.StartTrack(seed);
			final int TrackIndex = i + 1;
			
			// デコーダ準備
			MediaExtractor mediaExtractor = null;
			MediaFormat mediaFormat = null;
			MediaCodec mediaCodec = null;
			ByteBuffer[] inputBuffers = null;
			ByteBuffer[] outputBuffers = null;
			
			try 
			{
				mediaExtractor = createMediaExtractor(DataPath);
				// Only the extractor's first track is used, which is assumed to be the audio
				// stream.
				mediaFormat = mediaExtractor.getTrackFormat(0);
			}
			catch (Exception e) 
			{
				e.printStackTrace();
				nCorners = 1;
				break;
			}
			final String mime = mediaFormat.getString(MediaFormat.KEY_MIME);
			Log.d(TAG, String.format("Audio : %s", mediaFormat.toString()));
			try
			{
				mediaCodec = MediaCodec.createDecoderByType(mime);
				mediaCodec.configure(mediaFormat, null, null, 0);
				mediaCodec.start();
			}
			catch(Exception ex)
			{
				if(mediaCodec != null)
					mediaCodec.release();
				mediaExtractor.release();
				nCorners = 1;
				break;
			}
			inputBuffers = mediaCodec.getInputBuffers();
			outputBuffers = mediaCodec.getOutputBuffers();
			
			mediaExtractor.selectTrack(0);
			
			// TITLE登録
			final int totalTime = (int)(mediaFormat.getLong(MediaFormat.KEY_DURATION) / 1000);

			mHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					mMessage1.setText(R.string.decoding);
					mMessage2.setText(String.format("%s", MusicTitle));
					mMessage3.setText(String.format("%d/%d", TrackIndex, mTrackList.size()));
					mProgress.setProgress(0);
					mProgress.setMax(totalTime);
					mProgress_PerCent.setText("0%");
					mProgress_Bytes.setText(String.format("0/%d", totalTime));
				}
			});

			// Initial 4096-byte copy buffer; it is replaced by a larger one whenever a decoded
			// buffer exceeds it, and it never shrinks.
			byte[] pcmdata = new byte[1024 * 4];
			
			boolean isEnd = false;
			int lngRecodedTotalSize = 0;
			int pos = 0;

			int curData = 1024 * 4;

			while(isCancelled() == false)
			{
				if(isEnd == false)
				{
					// Input is fed only until the extractor runs dry; after the end-of-stream
					// buffer is queued, the loop only drains output.
					int index = mediaCodec.dequeueInputBuffer(10);
					if(index >= 0)
					{
						ByteBuffer buffer = inputBuffers[index];
						int sampleSize = mediaExtractor.readSampleData(buffer, 0);
						if(sampleSize < 0)
						{
							mediaCodec.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
							isEnd = true;
						}
						else
						{
							mediaCodec.queueInputBuffer(index, 0, sampleSize, mediaExtractor.getSampleTime(), 0);
							mediaExtractor.advance();
						}
					}
				}

				boolean isOutputEnd = false;

				// 出力バッファを1つ取得(バッファ変更・フォーマット変更時は再取得)
				while(true)
				{
					MediaCodec.BufferInfo outputInfo = new MediaCodec.BufferInfo();
					// The inner loop returns a single output buffer per pass. After a
					// buffers-changed or format-changed notice, or any other negative code except
					// INFO_TRY_AGAIN_LATER, it retries at once; a timeout exits without data.
					int index = mediaCodec.dequeueOutputBuffer(outputInfo, 1000);
					if(index < 0)
					{
						if(index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED)
						{
							outputBuffers = mediaCodec.getOutputBuffers();
							continue;
						}
						if(index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED)
						{
							// Replacing mediaFormat here means the sample rate used for progress
							// comes from the decoder's output format once the decoder reports it.
							mediaFormat = mediaCodec.getOutputFormat();
							continue;
						}
						if(index != MediaCodec.INFO_TRY_AGAIN_LATER)
						{
							continue;
						}
					}
					else
					{
						ByteBuffer buffer = outputBuffers[index];

						if(curData < outputInfo.size)
						{
							curData = outputInfo.size;
							pcmdata = new byte[curData];
						}

						// Copies the PCM out before the buffer goes back to the codec, because the
						// codec may reuse it after releaseOutputBuffer.
						buffer.get(pcmdata, 0, outputInfo.size);
						buffer.clear();
						mediaCodec.releaseOutputBuffer(index, false);
						
						builder.WriteData(pcmdata, outputInfo.size);
						lngRecodedTotalSize += outputInfo.size;

						if((outputInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0)
						{
							Log.d(TAG, "output eos.");
							isOutputEnd = true;
						}
					}
					break;
				}
				
				// Converts decoded bytes to milliseconds, treating each frame as 4 bytes. For
				// example, 176400 bytes at 44100 Hz give 44100 frames, which is 1000 ms.
				int total = (int) (((lngRecodedTotalSize / 4L) * 1000L) / mediaFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE));
				// Throttles UI posts to one per 500 ms of decoded audio. Once input has ended, a
				// post is made on each pass with the position forced to the full duration.
				if(pos + 500 < total || isEnd == true)
				{
					pos = total;
					if(isEnd == true)
						pos = totalTime;
					
					final int finalPos = pos;
					final int finalTotal = totalTime;
					mHandler.post(new Runnable()
					{
						@Override
						public void run()
						{
							mProgress.setProgress(finalPos);
							if(finalTotal != 0)
							{
								// For example, a position of 1500 with a total of 3000 shows 50%;
								// the zero check skips the division for tracks with no duration.
								mProgress_PerCent.setText(String.format("%d%%", ((finalPos * 100L) / finalTotal)));
								mProgress_Bytes.setText(String.format("%d/%d", finalPos, finalTotal));
							}
						}
					});
				}

				if(isOutputEnd == true)
				{
					Log.i(TAG, "====== outputEos=" + isOutputEnd);
					break;
				}
			}


			// デコーダ後始末
			mediaExtractor.release();
			
			mediaCodec.stop();
			mediaCodec.release();
			
			// Each successful track is closed in the builder before the next one starts.
			builder.EndTrack();
		}

		// EndWrite runs even after the loop broke early, so the builder is finished in every case.
		if(builder.EndWrite() < 0)
			nCorners = 1;
		
		// CDDAビルダ表記ノーマライズ
		if(nCorners == 0)
		{
			if(builder.GetNormalizeTotal() > 0)
			{
				mHandler.post(new Runnable()
				{
					@Override
					public void run()
					{
						mMessage1.setText(R.string.normalizing);
						mMessage2.setText("");
						mMessage3.setText("");
					}
				});

				// ExecuteNormalize is called repeatedly; 1 means done, a negative value is a
				// failure, and any other value means more work remains.
				while(true)
				{
					int result = builder.ExecuteNormalize();
					if(result < 0)
					{
						nCorners = 1;
						break;
					}
					if(result == 1)
						break;
				}
			}
		}
		
		// CDDAビルダ表記クローズ
		builder.CloseDisc();

		if(isCancelled() == true)
			return 0;
		
		if(nCorners != 0)
		{
			// Cancelling here routes completion to onCancelled instead of onPostExecute, so the
			// partial output files get deleted.
			cancel(false);
			mHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					Toast.makeText(mActivity, mResource.getText(R.string.decode_error), Toast.LENGTH_LONG).show();
				}
			});
			
			return 0;
		}
		
		if(isCancelled() == false)
		{
			Intent intent = new Intent(mActivity, BurnActivity.class);
			intent.setAction(Intent.ACTION_VIEW);
			// The raw image is passed as a file URI and the cue path as an extra; the extras are
			// read by BurnActivity.
			intent.setData(Uri.parse("file://" + mRawFileName));
			intent.putExtra("audio", true);
			intent.putExtra("cue", mCueFileName);
			intent.putExtra("title", mResource.getString(R.string.make_cd));
			intent.putExtra("TargetIDs_Direct", "USB\\VID_04BB&PID_022D,USB\\VID_04BB&PID_022E,USB\\VID_04BB&PID_0231,USB\\VID_04BB&PID_0232,USB\\VID_04BB&PID_0233,USB\\VID_04BB&PID_0237,USB\\VID_04BB&PID_0230,USB\\VID_04BB&PID_0235,USB\\VID_04BB&PID_0236,USB\\VID_04BB&PID_0239,USB\\VID_04BB&PID_023B,USB\\VID_04BB&PID_023C,USB\\VID_04BB&PID_0241,USB\\VID_18A5&PID_0421");
			intent.putExtra("TargetIDs_Net", "NET\\ID_WLAN ODD\\,NET\\ID_HDL-A*,NET\\ID_HDL2-A*,USB\\VID_04BB&PID_022D,USB\\VID_04BB&PID_022E,USB\\VID_04BB&PID_0231,USB\\VID_04BB&PID_0232,USB\\VID_04BB&PID_0233,USB\\VID_04BB&PID_0237,USB\\VID_04BB&PID_0230,USB\\VID_04BB&PID_0235,USB\\VID_04BB&PID_0236,USB\\VID_04BB&PID_0239,USB\\VID_04BB&PID_023B,USB\\VID_04BB&PID_023C,USB\\VID_04BB&PID_0241,USB\\VID_18A5&PID_0421");
			intent.putExtra("TrackList", mTrackList);
			
			mActivity.startActivityForResult(intent, BURN_REQUESTCODE);
		}
		
		return 0;
	}
	
	@Override
	protected void onProgressUpdate(Integer... values)
	{
		super.onProgressUpdate(values);
	}
	
	@Override
	protected void onPostExecute(Integer result)
	{
		super.onPostExecute(result);
		// The dialog is dismissed only while the activity is still alive, but the reference is
		// cleared in either case.
		if(mDialog != null)
		{
			if(mActivity.isFinishing() == false)
				mDialog.dismiss();
			mDialog = null;
		}
		mCallbackListener.onFinish();
	}
	
	@Override
	protected void onCancelled()
	{
		super.onCancelled();
		if(mDialog != null)
		{
			if(mActivity.isFinishing() == false)
				mDialog.dismiss();
			mDialog = null;
		}
		
		// Removes the partial or unused image and cue files after any cancel or failure.
		new File(mRawFileName).delete();
		new File(mCueFileName).delete();
		
		mCallbackListener.onFinish();
	}
}
