/*
 * Shows one artist's profile text and a horizontal list of that artist's albums read from the
 * local database, with a footer that has a reload button and a heart (like) button.
 * onCreateBaseFragment loads the albums, onViewCreatedBaseFragment wires the views and starts the
 * artist request, and doRequestAfterSelectedArtist fills the profile, copies the artist's codes
 * and names into fields and restores the heart state from the stored Iine record. Each heart press
 * updates or inserts that record and replaces currentIine. onStop sends an analytics "action" log
 * built from currentIine, those artist fields and the requested album and artist.
 */
package com.evrenia.playlist.artisttabs.profile;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.evrenia.cdcreater.data.TrackData;
import com.evrenia.cdreco.MyApplication;
import com.evrenia.explanation.ExplanationFooterView;
import com.evrenia.explanation.HeartButtonState;
import com.evrenia.explanation.Iine;
import com.evrenia.explanation.IineHelper;
import com.evrenia.explanation.OnHeartStateChangeListener;
import com.evrenia.explanation.TextViewPinchable;
import com.evrenia.playlist.artisttabs.BaseArtistFragment;
import com.evrenia.playlist.artisttabs.Entity.ArtistProfile;
import com.evrenia.playlist.artisttabs.URLDetectorUtil;
import com.evrenia.util.HorizontalListView;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import jp.wellavio.cdreco.R;

public class ArtistProfileFragment extends BaseArtistFragment implements View.OnClickListener {
	private ArtistHorizontalAdapter mAdapter;
	private ExplanationFooterView mFooterView;
	public ArrayList<TrackData> mAlbumDataList =new ArrayList<TrackData>() ;
	private HorizontalListView mHorizontalListView;
	private TextView mTvNoData;
	private TextViewPinchable mTvProfile;
	private Handler mHandler = new Handler();
	/**
	 * Set only when an artist is selected; null until then.
	 */
	private ArtistProfile currentArtist = null;
	/**
	 * Stored like record for the selected artist; null means no record exists yet, which makes the
	 * next heart press insert instead of update.
	 */
	private Iine currentIine;
	/**
	 * These start as empty strings so onStop has values even if no artist was ever selected;
	 * selection overwrites them and may set them to null.
	 */
	private String awsArtist = "";
	private String awsCode = "";
	private String songnm = "";
	private String albumnm = "";
	@Override
	protected void onCreateBaseFragment(Bundle savedInstanceState){
		// Loaded before the views exist; the adapter created in onViewCreatedBaseFragment wraps
		// this same list.
		mAlbumDataList = mNasDB.getAlbumFromArtistData(null,mArtistData);
	}

	@Override
	public void onStop() {
		super.onStop();
		HashMap<String,String> params = new HashMap<String,String>();
		String album = "";
		String artist = "";
		String title = "";
		int discNo = 0;
		int trackNo = 0;
		int pushCnt = 0;
		if (currentIine != null) {
			album = currentIine.trackAlbum != null ? currentIine.trackAlbum : "";
			artist = currentIine.trackAlbumArtist != null ? currentIine.trackAlbumArtist : "";
			title = currentIine.trackTitle != null ? currentIine.trackTitle : "";
			trackNo = currentIine.trackNo;
			discNo = currentIine.trackDiscNo;
			pushCnt = currentIine.pushCount;
		}

		String a = awsCode != null ? awsCode : "";
		// The record's artist is used only when the selected artist's name was null; before any
		// selection awsArtist is still "" and wins.
		String b = awsArtist != null ? awsArtist : artist;
		String c = albumnm != null ? albumnm : album;
		params.put("flg", "artist");
		params.put("code", a);
		params.put("album", c);
		params.put("artist", b);
		params.put("title", title);
		params.put("info", statusCode);
		// The originally requested album and artist are logged next to the resolved values so the
		// two can be compared.
		params.put("album_req", mArtistData.Album);
		params.put("artist_req", mArtistData.Artist);

		HashMap<String,Double> paramsd =new HashMap<String,Double>();
		paramsd.put("disk", (double) discNo);
		paramsd.put("track", (double) trackNo);
		paramsd.put("cnt", (double) pushCnt);
		((MyApplication) getActivity().getApplication()).analyticsManager.recordLog("action", params, paramsd);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_artist_profile;
	}

	@Override
	protected int getMessageDataNotFound() {
		return R.string.msg_profile_info_not_found;
	}


	@Override
	protected void onViewCreatedBaseFragment(View view, Bundle savedInstanceState) {

		mHorizontalListView = (HorizontalListView) view.findViewById(R.id.horizontalScroll);
		mTvProfile = (TextViewPinchable) view.findViewById(R.id.tv_profile);
		mTvNoData =  (TextView) view.findViewById(R.id.tv_no_data);

		mFooterView = (ExplanationFooterView)view.findViewById(R.id.artist_profile_reload);
		// The heart stays off until an artist is selected, because the press handler keys its
		// record on that artist's code.
		mFooterView.disableLikeButton();
		mFooterView.setReloadClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Turned off again during reload so no press lands between the new request and the
				// next selection.
				mFooterView.disableLikeButton();
				doRequestGetMultipleArtist(mTvNoData);

			}
		});

		mFooterView.setOnHeartStateChangeListener(new OnHeartStateChangeListener() {
			// Shared between this listener and the delayed task, so both touch it only inside
			// synchronized blocks.
			private List<Iine> iineList = new ArrayList<Iine>();
			// Keeps at most one delayed task pending; later presses within the window only add to
			// iineList.
			private boolean needSendLog = false;

			@Override
			public void onHeartStateChanged(HeartButtonState newState) {
				ContentValues cv = new ContentValues();
				// An existing record is updated in place with its count raised by one, so a record
				// at 2 presses becomes 3.
				if(currentIine != null) {
					cv.put(Iine.COL.get(0), currentIine.kind);
					cv.put(Iine.COL.get(1), currentIine.trackTitle);
					cv.put(Iine.COL.get(2), currentIine.trackAlbum);
					cv.put(Iine.COL.get(3), currentIine.trackAlbumArtist);
					cv.put(Iine.COL.get(4), currentIine.trackArtist);
					cv.put(Iine.COL.get(5), currentIine.trackNo);
					cv.put(Iine.COL.get(6), currentIine.trackDiscNo);
					cv.put(Iine.COL.get(7), currentIine.pushCount + 1);
					cv.put(Iine.COL.get(8), (int) (new Date().getTime()) * 1000);
					cv.put(Iine.COL.get(9), currentIine.sendFlg);
					cv.put(Iine.COL.get(10), currentIine.kcd);
					cv.put(Iine.COL.get(11), currentIine.namecd);
					IineHelper.update(getActivity().getApplicationContext(), cv, currentIine.kind, currentIine.namecd);
				} else {
					// With no record yet, a new row is inserted with a push count of 1 and empty
					// track fields.
					cv.put(Iine.COL.get(0), 2);
					cv.put(Iine.COL.get(1), "");
					cv.put(Iine.COL.get(2), "");
					cv.put(Iine.COL.get(3), "");
					cv.put(Iine.COL.get(4), "");
					cv.put(Iine.COL.get(5), 0);
					cv.put(Iine.COL.get(6), 0);
					cv.put(Iine.COL.get(7), 1);
					cv.put(Iine.COL.get(8), (int) (new Date().getTime()) * 1000);
					cv.put(Iine.COL.get(9), 0);
					cv.put(Iine.COL.get(10), "");
					String namecd = null;
					if (currentArtist!= null) {
						namecd = currentArtist.namecd;
					}
					cv.put(Iine.COL.get(11), namecd);
					IineHelper.insert(getActivity().getApplicationContext(), cv);
				}
				// Rebuilding currentIine from the written values makes the next press take the
				// update branch, so presses count 1, 2, 3 and so on.
				currentIine = new Iine(cv);
				synchronized (iineList) {
					iineList.add(currentIine);
				}
				// Collect presses for one second before building the log parameters
				if (!needSendLog) {
					needSendLog = true;
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							synchronized (iineList) {
								HashMap<String, String> params = new HashMap<String, String>();
								String album = "";
								String artist = "";
								String title = "";
								int discNo = 0;
								int trackNo = 0;
								int pushCnt = 0;
								if (currentIine != null) {
									album = currentIine.trackAlbum != null ? currentIine.trackAlbum : "";
									artist = currentIine.trackAlbumArtist != null ? currentIine.trackAlbumArtist : "";
									title = currentIine.trackTitle != null ? currentIine.trackTitle : "";
									discNo = currentIine.trackDiscNo != null ? currentIine.trackDiscNo : 0;
									trackNo = currentIine.trackNo != null ? currentIine.trackNo : 0;
									pushCnt = currentIine.pushCount != null ? currentIine.pushCount : 0;
								}
								String a = awsCode != null ? awsCode : "";
								String b = awsArtist != null ? awsArtist : artist;

								params.put("flg", "artist");
								params.put("code", a);
								params.put("album", album);
								params.put("artist", b);
								params.put("title", title);
								params.put("info", statusCode);
								HashMap<String, Double> paramsd = new HashMap<String, Double>();
								paramsd.put("disk", (double) discNo);
								paramsd.put("track", (double) trackNo);
								paramsd.put("cnt", (double) pushCnt);
								// Emptied after each window so the next window starts with only
								// its own presses.
								iineList.clear();
							}
							// Cleared after the task runs, so the next press opens a new
							// one-second window.
							needSendLog = false;
						}
					}, 1000);
				}

			}
		});
		mAdapter = new ArtistHorizontalAdapter(mPlayListActivity,mAlbumDataList);
		mHorizontalListView.setAdapter(mAdapter);

		// Starts the artist request once the views and adapter are ready; the reload button
		// repeats the same call.
		doRequestGetMultipleArtist(mTvNoData);
	}

	@Override
	protected void doRequestAfterSelectedArtist(ArtistProfile item) {
		// A null item is ignored, leaving the previous profile and heart state on screen.
		if(item!= null) {
			currentArtist = item;
			mFooterView.enableLikeButton();

			String profile = item.getProfile();
			if (TextUtils.isEmpty(profile)) {
				profile = mPlayListActivity.getString(R.string.msg_song_comment_info_empty);
			}
			// The heading string is prefixed to the profile, and URLDetectorUtil turns URLs in the
			// combined text into links.
			mTvProfile.setText(URLDetectorUtil.makeURLLinks(mPlayListActivity.getResources().getString(R.string.artist_profile)+profile));

			if(currentArtist!= null) {
				awsCode = currentArtist.namecd;
				awsArtist = currentArtist.namenm;
				songnm = currentArtist.songnm;
				albumnm = currentArtist.albumnm;

			}
			// Looks up the stored like record for this artist by the artist kind and the artist
			// code.
			currentIine = IineHelper.getIine(mPlayListActivity.getApplicationContext(), IineHelper.ARTIST, item.namecd);
			HeartButtonState state = HeartButtonState.Normal;
			if(currentIine != null) {
				// Maps the stored push count to the heart image; 0 or any unlisted value keeps
				// Normal.
				switch (currentIine.pushCount) {
					case 3:
						state = HeartButtonState.Like3;
						break;
					case 2:
						state = HeartButtonState.Like2;
						break;
					case 1:
						state = HeartButtonState.Like1;
						break;
					case 0:
					default:
						break;
				}
				// Counts above three are capped at the highest state, so 5 presses shows Like3.
				if(currentIine.pushCount > 3) {
					state = HeartButtonState.Like3;
				}
			}
			mFooterView.setRoleState(state);

		}

	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		// Only the artist profile row is handled; it opens an ACTION_VIEW intent for the URL so
		// another app shows it.
		if(id == R.id.ll_artist_profile) {
			Intent intent =new Intent(android.content.Intent.ACTION_VIEW);
			intent.setData(Uri.parse("http://www.google.com"));
			startActivity(intent);
		}
	}


	/**
	 * Serializes the object from createDummyObject with the given Gson, logs the JSON at debug
	 * level and returns it.
	 */
	private   String makeDumyData(Gson gson){
		ArtistProfileResponseEntity entity = createDummyObject();
		String jsonRequestPack = gson.toJson(entity);
		Log.d("Json object",jsonRequestPack);
		return jsonRequestPack;
	}

	/**
	 * Builds a response with status 200 and four ArtistProfile entries, the first holding a URL
	 * followed by text.
	 */
	private static ArtistProfileResponseEntity createDummyObject(){
		ArtistProfileResponseEntity responseEntity = new ArtistProfileResponseEntity();
		responseEntity.setStatus(200);
		List<ArtistProfile> list = new ArrayList<>();
		list.add(new ArtistProfile("1","OName1","JName1","EName1","https://www.google.com 日本の“スーパー戦隊”シリーズを下地に製作された、映画「パワーレンジャー」が2017年7月15日（土）より日本で公開されることが決定。併せてポスター・ヴィジュアルが発表されています。"));
		list.add(new ArtistProfile("2","OName2","JName2","EName2","Profile2"));
		list.add(new ArtistProfile("3","OName3","JName3","EName3","Profile3"));
		list.add(new ArtistProfile("4","OName4","JName4","EName4","Profile4"));
		responseEntity.setData(list);
		return responseEntity;
	}

	@Override
	protected int getTitleDialogMultipleSelection() {
		return R.string.exp_title_multiple_profiles_selection;
	}
}
