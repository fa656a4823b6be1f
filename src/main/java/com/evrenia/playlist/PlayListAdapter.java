/*
 * A ListView adapter that turns the music library held by NasContentsDB into one flat list of
 * section headers and rows, and draws each position as a track, artist, album, album header or
 * search card view with artwork. Each create method clears and refills three shared lists and sets
 * mType: mSectionList holds header items, mRowList holds per-section row lists, and mIndexPathList
 * maps every visible position to a header or a row. getCount, getItem and getView all read through
 * mIndexPathList, and mType picks the layout binder. Artwork comes from LoadArtworkTask instances
 * on the thread pool, cached by id in an LRU cache and shared by every view showing that id.
 * Clicks go to the SectionAdapterListener with the tracks they concern, and the SectionIndexer
 * methods drive the fast-scroll index for the artist, album and track modes.
 */
package com.evrenia.playlist;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.SearchManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Process;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.evrenia.cdcreater.data.TrackData;
import com.evrenia.cdcreater.data.TrackDataSorter;
import com.evrenia.cdcreater.data.TrackDataSorter.Order;
import com.evrenia.cdcreater.view.ArtworkView;
import com.evrenia.cdreco.MyPreferences;
import com.evrenia.network.NasContentsDB;
import com.evrenia.network.ReloadTask;
import com.evrenia.player.AudioPlayInfo;
import com.evrenia.util.MiscFunc;
import com.evrenia.util.UtilFunc;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.EventListener;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Semaphore;

import jp.wellavio.cdreco.R;

public class PlayListAdapter extends BaseAdapter implements SectionIndexer {
	/**
	 * Display mode set by each create method and read by getView to pick the header and row
	 * binders. With none, header positions use the plain section header and row positions get a
	 * null view.
	 */
	public enum creater_adpter_type {
		none, track, artist, album, albumTrack, searchCard, searchCardTrack, compilation, compicationAlbum
	}

	/**
	 * Address of one list position. For a header, section indexes mSectionList; for a row, section
	 * indexes mRowList and row is the element within that list. createArtist, createAlbum and
	 * createTrack put every row in section 0 with a running row number while their headers get
	 * increasing section numbers, so in those modes a header's section and a row's section count
	 * different things.
	 */
	public class IndexPath {
		IndexPath() {
		} /* section is header if row is -1 */

		IndexPath(int section, int row) {
			this.section = section;
			this.row = row;
		}

		boolean isHeader() {
			return row == -1;
		}

		int section;
		int row;
	}

	/**
	 * The handler is bound to the main looper, so dialogs posted from click handlers or from
	 * background callbacks such as ReloadTask's run on the UI thread.
	 */
	public PlayListAdapter(Context context, SectionAdapterListener listener)
	{
		mContext = context;
		mlistener = listener;
		mInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mResources = mContext.getResources();
		mHandler = new Handler(context.getMainLooper());
		mContentResolver = context.getContentResolver();
		mNasDB = new NasContentsDB(mContext);
		// One permit, so only one LoadArtworkTask at a time runs the decode part of
		// doInBackground, which also keeps the shared mmr and albumArtMap to one user at a time.
		mLoadImageSemaphore = new Semaphore(1);
		mmr = new MediaMetadataRetriever();
        mMyPref = new MyPreferences(mContext);
		// Decodes the placeholder jacket in two passes: the first reads only its size, the second
		// decodes with a sample size chosen from that size. If either pass fails, mArtworkNOJacket
		// stays null and failed artwork loads then return null instead of a placeholder.
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeResource(mResources, R.drawable.nojacket,
					options);
			// Example: a 640-pixel-wide image gives 640 / 160 = 4, and 4 - 1 = 3 becomes the
			// sample size; at 400 pixels, 400 / 160 = 2 and 2 - 1 = 1, so no subsampling.
			int scaleW = (options.outWidth / ARTWORK_SIZE);
			int scaleH = (options.outHeight / ARTWORK_SIZE);
			int scale = Math.max(scaleW - 1, scaleH - 1);
			// A sample size below 1 is not meaningful, so anything up to 1 is clamped to 1, which
			// decodes at full size.
			if (scale <= 1) {
				scale = 1;
			}
			options.inJustDecodeBounds = false;
			options.inSampleSize = scale;
			mArtworkNOJacket = BitmapFactory.decodeResource(
					mContext.getResources(), R.drawable.nojacket, options);
		} catch (Exception e) {
		} catch (OutOfMemoryError e) {
		}
		// Until a create method runs, all three lists are empty and getCount returns 0.
		mSectionList = new ArrayList<TrackData>();
		mRowList = new ArrayList<ArrayList<TrackData>>();
		mIndexPathList = new ArrayList<IndexPath>();
	}

	/**
	 * Counts every header and every row, because each has its own IndexPath.
	 */
	public int getCount() {
		return mIndexPathList.size();
	}

	/**
	 * Resolves a position through its IndexPath: a header returns its TrackData from mSectionList,
	 * a row returns mRowList[section][row], and any index that is out of range returns null.
	 */
	public Object getItem(int position) {
		if (position >= mIndexPathList.size()) {
			return null;
		}
		IndexPath index_path = mIndexPathList.get(position);
		if (index_path.isHeader()) {
			if(!isCompilation){
				if (mSectionList.size() <= index_path.section) {
					return null;
				}
				return mSectionList.get(index_path.section);
			}else{
				return mSectionList.get(index_path.section);
			}
		} else {
			if (mRowList.size() <= index_path.section) {
				return null;
			}
			if (mRowList.get(index_path.section).size() <= index_path.row) {
				return null;
			}
			return mRowList.get(index_path.section).get(index_path.row);
		}
	}

	/**
	 * Here position is a section index into mRowList, not a list position, and the result is that
	 * section's live row list rather than a copy; an index past the end gives null.
	 */
	public ArrayList<TrackData> getSectionItem(int position) {
		if (mRowList.size() <= position) {
			return null;
		} else {
			return mRowList.get(position);
		}
	}

	/**
	 * The id is only the position, so ids change whenever a create method rebuilds the list.
	 */
	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View inflate_view, ViewGroup parent) {
		IndexPath index_path;
		// When isCompilation is set, the size check is skipped and the position must be valid.
		if (!isCompilation && mIndexPathList.size() <= position) {
			return null;
		}
		index_path = mIndexPathList.get(position);
		// Header positions are bound by the binder that matches mType; albumTrack, compilation and
		// compicationAlbum share the album header layout.
		if (index_path.isHeader()) { /* section */
			switch (mType) {
			case none:
			case track:
			case artist:
				inflate_view = getViewOfSectionHeader(position, inflate_view,
						parent, index_path);
				break;
			case album:
				inflate_view = getViewOfSectionHeaderAlbum(position, inflate_view,
						parent, index_path);
				break;

			case searchCardTrack:
				inflate_view = getViewOfSearchCardHeader(position, inflate_view, parent,
						index_path);
				break;
			case searchCard:
				inflate_view = getViewOfPlayListSearchCardHeader(position,
						inflate_view, parent, index_path);
				break;
			case albumTrack:
				inflate_view = getViewOfAlbumHeader(position, inflate_view,
						parent, index_path);
				break;
			case compilation:
				inflate_view = getViewOfAlbumHeader(position, inflate_view,
						parent, index_path);
				break;
			case compicationAlbum:
				inflate_view = getViewOfAlbumHeader(position, inflate_view,
						parent, index_path);
				break;
			}

			return inflate_view;
		}
		// Row positions are dispatched on mType as well; track and albumTrack differ only in the
		// extend flag, which picks the track layout.
		switch (mType) {
		case none:
			inflate_view = null;
			break;
		case track:
			inflate_view = getViewOfTrack(position, inflate_view, parent,
					index_path,  false, false);
			break;				
		case artist:
			inflate_view = getViewOfArtist(position, inflate_view, parent,
					index_path);
			break;
		case album:
			inflate_view = getViewOfAlbum(position, inflate_view, parent,
					index_path);
			break;			
		case searchCardTrack:
			inflate_view = getViewOfPlaylistTrack(position, inflate_view, parent,
					index_path,  false, true);
			break;
		case searchCard:
			inflate_view = getViewOfSearchCard(position, inflate_view, parent,
					index_path);
			break;
		case albumTrack:
			inflate_view = getViewOfTrack(position, inflate_view, parent,
					index_path,  true, false);
			break;
		case compilation:
			inflate_view = getViewOfTrack(position, inflate_view, parent,
					index_path,  true, false);
			break;				
		case compicationAlbum:
			inflate_view = getViewOfAlbum(position, inflate_view, parent,
					index_path);
			break;	
		}

		return inflate_view;
	}

	/**
	 * ListView hands a recycled view only to a position of the same type, so header binders never
	 * receive a row's view. The cast of the view tag to MusicItem in every binder depends on this
	 * split.
	 */
	@Override
	public int getItemViewType(int position) {
		IndexPath index_path = mIndexPathList.get(position);
		if (index_path.isHeader()) {
			return ITEM_VIEW_TYPE_HEADER;
		} else {
			return ITEM_VIEW_TYPE_ROW;
		}
	}

	/**
	 * Must match the number of distinct values getItemViewType can return: header and row.
	 */
	@Override
	public int getViewTypeCount() {
		return 2;
	}

	/**
	 * Headers cannot be selected or clicked; rows fall back to BaseAdapter's default.
	 */
	@Override
	public boolean isEnabled(int position) {
		IndexPath index_path = mIndexPathList.get(position);
		if (index_path.isHeader()) {
			return false;
		} else {
			return super.isEnabled(position);
		}
	}

	/**
	 * Shows the initial that createArtist, createAlbum or createTrack stored in SectionName on the
	 * first item of each group.
	 */
	public View getViewOfSectionHeader(int position, View convert_view,
			ViewGroup parent, IndexPath index_path) {
		MusicItem item = null;
		View view = convert_view;
		if (view == null) {
			view = mInflater
					.inflate(R.layout.list_playlist_section, parent, false);
			item = new MusicItem();
			item.album = (TextView) view.findViewById(R.id.list_section_name);
			view.setTag(item);
		} else {
			item = (MusicItem) view.getTag();
		}

		TrackData track = (TrackData) getItem(position);
		if (track != null) {
			if (item.album != null) {
				item.album.setText(String.valueOf(track.SectionName));
			}
		}

		return view;
	}

	/**
	 * In release-date sort mode createAlbum stores the year label, or "#", in SectionNameStr
	 * instead of an initial in SectionName, so this binder reads whichever field that mode filled.
	 */
	public View getViewOfSectionHeaderAlbum(int position, View convert_view,
			ViewGroup parent, IndexPath index_path) {
		MusicItem item = null;
		View view = convert_view;
		if (view == null) {
			view = mInflater
					.inflate(R.layout.list_playlist_section, parent, false);
			item = new MusicItem();
			item.album = (TextView) view.findViewById(R.id.list_section_name);
			view.setTag(item);
		} else {
			item = (MusicItem) view.getTag();
		}

		TrackData track = (TrackData) getItem(position);
		if (track != null) {
			if (item.album != null) {
			    // 2 is the album sort preference value that createAlbum, createArtistTrack and the
			    // artwork task also treat as release-date order.
			    int albumsortTypeReleaseDate = 2;
				if (mMyPref.getSortAlbum() == albumsortTypeReleaseDate) {
					item.album.setText(track.SectionNameStr);
				} else {
					item.album.setText(String.valueOf(track.SectionName));
				}
			}
		}
		return view;
	}
	
	/**
	 * Binds the single header that createSearchCard adds, which shows the localized list title
	 * stored in SearchCard.
	 */
	public View getViewOfPlayListSearchCardHeader(int position,
			View convert_view, ViewGroup parent, IndexPath index_path) {
		MusicItem item = null;
		View view = convert_view;
		if (view == null) {
			view = mInflater.inflate(R.layout.playlist_searchcard_header,
					parent, false);
			item = new MusicItem();
			item.searchCard = (TextView) view.findViewById(R.id.mylist_searchcard);
			view.setTag(item);
		} else {
			item = (MusicItem) view.getTag();
		}

		TrackData track = (TrackData) getItem(position);
		if (track != null) {
			if (item.searchCard != null) {
				item.searchCard.setText(track.SearchCard);
			}
		}

		return view;
	}

	/**
	 * Header for createSearchCardTrack: the search card itself is the header item, its tracks are
	 * the rows, and a tap on the header passes row list 0 to the listener.
	 */
	public View getViewOfSearchCardHeader(int position, View convert_view,
			ViewGroup parent, IndexPath index_path) {
		MusicItem item = null;
		View view = convert_view;
		if (view == null) {
			view = mInflater.inflate(R.layout.list_playlist_searchcard_header,
					parent, false);
			item = new MusicItem();
			item.searchCard = (TextView) view
					.findViewById(R.id.list_searchcard_name);
			item.artwork = (ArtworkView) view
					.findViewById(R.id.list_searchcard_image);
			item.editButton = (ImageButton) view
					.findViewById(R.id.list_searchcard_edit_button);
			// The listener is attached once, when the view is inflated, and reads the current
			// position from the button tag, which is set on every bind.
			item.editButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mlistener != null) {
						int pos = (Integer) v.getTag();
						IndexPath index_path = mIndexPathList.get(pos);
						// edit_list is a copy of the section's row list. The header track is inserted at
						// its front before it is handed to onEditClick.
						ArrayList<TrackData> edit_list = new ArrayList<TrackData>(mRowList
								.get(index_path.section));
						TrackData track = (TrackData) getItem(position);										
						edit_list.add(0, track);
						mlistener.onEditClick(edit_list);
					}
				}
			});
			view.setTag(item);
		} else {
			item = (MusicItem) view.getTag();
		}

		// setEnabled(true) keeps the header accepting the click listener set below, even though
		// isEnabled reports headers as not selectable.
		view.setEnabled(true);
		TrackData track = (TrackData) getItem(position);
		if (item.editButton != null) {
			item.editButton.setTag(position);
		}
		if (track != null) {
			if (item.searchCard != null) {
				item.searchCard.setText(track.SearchCard);
			}
		}

		// Position 1 is the first track row after the header at position 0, so the header artwork
		// comes from the first track's album; with no tracks getItem returns null and no artwork
		// is requested.
		track = (TrackData) getItem(1);
		if (track != null) {
			if (item.artwork != null) {
				item.artwork.setTag(position);
				getArtwork(item.artwork, track.DBAlbumId, track.DBAlbumId,
						track.AlbumId, track.Artwork, null);
			}
		}

		// The click listener is replaced on every bind; it always passes section 0's row list,
		// which is the only section createSearchCardTrack builds.
		view.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mlistener != null) {
					ArrayList<TrackData> list = mRowList.get(0);
					mlistener.onTitleSearchCardClick(v, list);
				}
			}
		});

		return view;
	}

	/**
	 * Row binder for createSearchCard: each search card shows only its title.
	 */
	public View getViewOfSearchCard(int position, View convert_view,
			ViewGroup parent, IndexPath index_path) {
		MusicItem item = null;
		View view = convert_view;
		if (view == null) {
			view = mInflater.inflate(R.layout.list_searchcard_item, parent,
					false);
			item = new MusicItem();
			item.searchCard = (TextView) view.findViewById(R.id.searchcard_title);
			view.setTag(item);
		} else {
			item = (MusicItem) view.getTag();
		}

		TrackData track = (TrackData) getItem(position);
		if (track != null) {
			if (item.searchCard != null) {
				item.searchCard.setText(track.SearchCard);
			}
		}
		return view;
	}
	
	/**
	 * Header with album title, album artist, track count, total minutes, artwork, and buttons for
	 * adding all tracks, web search and CD info, used by album-track and compilation modes.
	 */
	public View getViewOfAlbumHeader(int position, View convert_view,
			ViewGroup parent, IndexPath index_path) {
		MusicItem item = null;
		View view = convert_view;
		if (view == null) {
			view = mInflater.inflate(R.layout.list_playlist_album_header,
					parent, false);
			item = new MusicItem();
			item.album = (TextView) view.findViewById(R.id.list_album_name);
			item.artist = (TextView) view.findViewById(R.id.list_track_artist);
			item.other = (TextView) view.findViewById(R.id.list_track_other);
			item.artwork = (ArtworkView) view
					.findViewById(R.id.list_track_image);
			item.editButton = (ImageButton) view
					.findViewById(R.id.list_track_all_add_button);
			// Passes the live row list of the tapped header's section to onEditClick, after an
			// optional warning dialog.
			item.editButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mlistener != null) {
						int pos = (Integer) v.getTag();
						IndexPath index_path = mIndexPathList.get(pos);
						final ArrayList<TrackData> edit_list = mRowList
								.get(index_path.section);
						// warn when any track has a source other than 0 or 2
						boolean bDispLocalOnly = false;
						for (TrackData t : edit_list) {
							// The BitSet is cloned so clearing bits 0 and 2 for the test leaves
							// the track's own sources untouched.
							BitSet test = (BitSet) t.sources.clone();
							test.clear(0);
							test.clear(2);
							if (!test.isEmpty()) {
								bDispLocalOnly = true;
								break;
							}
						}
						// When the warning is needed, onEditClick runs only from the dialog's OK
						// button, and the early return below keeps it from also being called
						// directly.
						if (bDispLocalOnly == true) {
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									Builder builder = new AlertDialog.Builder(
											mContext);
									builder.setTitle(R.string.edit_local_only_title);
									builder.setMessage(R.string.edit_local_only);
									builder.setPositiveButton(
											android.R.string.ok,
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													mlistener
															.onEditClick(edit_list);
												}
											});
									builder.show();
								}
							});
							return;
						}
						mlistener.onEditClick(edit_list);
					}
				}
			});
			item.webSearchButton = (ImageButton) view
					.findViewById(R.id.list_web_search_button);
			item.cdInfoButton = (ImageButton) view.findViewById(R.id.cd_info_button);
			// The CD info button is hidden on OEM builds and shown otherwise.
			item.cdInfoButton.setVisibility(UtilFunc.isOEMVersion() ? View.GONE
					: View.VISIBLE);
			item.webSearchButton.setVisibility(View.VISIBLE);
			view.setTag(item);

		} else {
			item = (MusicItem) view.getTag();
		}

		TrackData track = (TrackData) getItem(position);
		String albumData = null;
		String artistData = null;
		if (track != null) {
			if (item.album != null) {
				albumData = track.Album;
				// An empty or null album title, or one equal to the generic unknown string, is
				// shown as the unknown-album text; the other binders apply the same rule to titles
				// and artists.
				if (albumData == null || albumData.isEmpty()
						|| albumData.equals(mContext.getString(R.string.unknown))) {
					albumData = mResources.getString(R.string.unknown_album);
				}
				item.album.setText(albumData);
			}
			if (item.artist != null) {
				// When AlbumArtist is null the artist text is left as it was, so a recycled header
				// can keep the previous album's artist.
				if (track.AlbumArtist != null) {
					artistData = track.AlbumArtist;
					if (artistData.equals("")
							|| artistData.equals(mResources
									.getString(R.string.unknown))) {
						artistData = mResources.getString(R.string.unknown_artist);
					}
					item.artist.setText(artistData);
				}
				
			}
			if (item.other != null) {
				// Minutes round up to the next whole minute: an AlbumDuration of 185000 ms gives
				// 185 s, 185 / 60 = 3, and the 5 leftover seconds add one, so 4 is shown.
				int minutes = (track.AlbumDuration / 1000 / 60);
				if (track.AlbumDuration / 1000 % 60 != 0) {
					minutes++;
				}
				item.other.setText(String.format(
						mContext.getString(R.string.text_display_add_track_time),
						track.AlbumTrackCount, minutes));
			}
			if (item.artwork != null) {
				getArtwork(item.artwork, track.DBAlbumId, track.DBAlbumId,
						track.AlbumId, track.Artwork, null);
			}
			if (item.editButton != null) {
				item.editButton.setTag(position);
			}
			String albumsearch = null;
			String artistSearch = null;

			albumsearch = track.Album;
			// For a compilation the artist search term stays null, and Search then disables the
			// artist entry of its popup.
			if (!track.Compilation) {
				artistSearch = track.Artist;
			}
		
			// Copies into final locals so the click listeners below keep the values from this
			// bind.
			final String mAlbum = albumsearch;
			final String mArtist = artistSearch;
			final View vw_Album = item.album;
			final View vw_Artist = item.artist;
			final View vw_search = item.webSearchButton;
			final TrackData data = track;
			
			View.OnClickListener artistListener = new View.OnClickListener() {
				public void onClick(View v) {
					Search(vw_Artist, mAlbum, mArtist);
				}
			};

			View.OnClickListener albumListener = new View.OnClickListener() {
				public void onClick(View v) {
					Search(vw_Album, mAlbum, mArtist);
				}
			};
			View.OnClickListener webSearchListener = new View.OnClickListener() {
				public void onClick(View v) {
					Search(vw_search, mAlbum, mArtist);
				}
			};
			// All three search listeners and the CD info listener are replaced on every bind, so a
			// recycled header never acts on the previous album.
			item.album.setOnClickListener(albumListener);
			item.artist.setOnClickListener(artistListener);
			item.webSearchButton.setOnClickListener(webSearchListener);
			item.cdInfoButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mlistener != null) {
						// Passes the cached jacket if its task has finished, otherwise null; the
						// cache key is DBAlbumId, the same id this header used in getArtwork.
						LoadArtworkTask artworkTask = mArtworkCache
								.get(data.DBAlbumId);
						Bitmap bitmap = artworkTask != null ? artworkTask.getBitmap() : null;
						mlistener.onCdInfoActionClick(bitmap, data);
					}
				}
			});
		}

		return view;
	}

	/**
	 * Artist row with name, album and track counts, artwork and one source label each for local,
	 * NAS and media.
	 */
	public View getViewOfArtist(int position, View convert_view,
			ViewGroup parent, IndexPath index_path) {
		TrackData track = (TrackData) getItem(position);
		MusicItem item = null;
		View view = convert_view;
		if (view == null) {
			view = mInflater.inflate(R.layout.list_playlist_artist, parent,
					false);

			item = new MusicItem();
			item.artist = (TextView) view.findViewById(R.id.list_track_artist);
			item.other = (TextView) view.findViewById(R.id.list_track_other);
			item.artwork = (ArtworkView) view
					.findViewById(R.id.list_track_image);
			item.label_local = (TextView) view
					.findViewById(R.id.list_label_local);
			item.label_nas = (TextView) view.findViewById(R.id.list_label_nas);
			item.label_media = (TextView) view
					.findViewById(R.id.list_label_media);
			item.menuButton = (ImageButton) view
					.findViewById(R.id.list_menu_button);
			// The shared artist menu listener finds the row through the position stored in the
			// button tag on each bind.
			item.menuButton.setOnClickListener(mArtistMenuListener);

			view.setTag(item);
		} else {
			item = (MusicItem) view.getTag();
		}

		if (track != null) {
			if (item.artist != null) {
				String artistData = track.Artist;
				if (artistData == null || artistData.equals("")
						|| artistData.equals(mResources
								.getString(R.string.unknown))) {
					artistData = mResources.getString(R.string.unknown_artist);
				}
				item.artist.setText(artistData);
			}
			if (item.other != null) {
				item.other.setText(String.format(
						mContext.getString(R.string.text_display_album),
						track.ArtistAlbumCount, track.ArtistTrackCount));
			}

			if (item.menuButton != null) {
				item.menuButton.setTag(position);
			}

			if (item.artwork != null) {
				// The artist id is the cache key while the album id drives loading, so each artist
				// gets its own cache entry even when two artists show the same album jacket.
				getArtwork(item.artwork, track.DBArtistId, track.DBAlbumId,
						track.AlbumId, track.Artwork, null);
			}

			// Each label is colored when its source bit is set and drawn in the off color
			// otherwise; the second argument chooses the label style in setLabelColor.
			if (item.label_local != null) {
				if (track.sources.get(TrackData.SOURCE_LOCAL)) {
					setLabelColor(item.label_local, 0, true);
				} else {
					setLabelColor(item.label_local, 0, false);
				}
			}

			if (item.label_nas != null) {
				if (track.sources.get(TrackData.SOURCE_NAS)) {
					setLabelColor(item.label_nas, 1, true);
				} else {
					setLabelColor(item.label_nas, 1, false);
				}
			}

			if (item.label_media != null) {
				if (track.sources.get(TrackData.SOURCE_MEDIA)) {
					setLabelColor(item.label_media, 2, true);
				} else {
					setLabelColor(item.label_media, 2, false);
				}
			}
		}
		return view;
	}

	/**
	 * Album row with title, artist, track count, minutes, artwork, a menu button and source
	 * labels, used by album and compilation-album modes.
	 */
	public View getViewOfAlbum(int position, View convert_view,
			ViewGroup parent, IndexPath index_path) {
		MusicItem item = null;
		View view = convert_view;
		if (view == null) {
			view = mInflater
					.inflate(R.layout.list_playlist_album, parent, false);
			item = new MusicItem();
			item.album = (TextView) view.findViewById(R.id.list_album_name);
			item.artist = (TextView) view.findViewById(R.id.list_track_artist);
			item.other = (TextView) view.findViewById(R.id.list_track_other);
			item.artwork = (ArtworkView) view
					.findViewById(R.id.list_track_image);
			item.label_local = (TextView) view
					.findViewById(R.id.list_label_local);
			item.label_nas = (TextView) view.findViewById(R.id.list_label_nas);
			item.label_media = (TextView) view
					.findViewById(R.id.list_label_media);
			item.menuButton = (ImageButton) view
					.findViewById(R.id.list_menu_button);
			item.menuButton.setOnClickListener(mAlbumMenuListener);

			view.setTag(item);
		} else {
			item = (MusicItem) view.getTag();
		}
		TrackData track = (TrackData) getItem(position);
		String albumData = null;
		String artistData = null;
		if (track != null) {
			if (item.album != null) {
				albumData = track.Album;
				if (albumData == null || albumData.isEmpty()
						|| albumData.equals(mContext.getString(R.string.unknown))) {
					albumData = mResources.getString(R.string.unknown_album);
				}
				item.album.setText(albumData);
			}
			if (item.artist != null && track.Artist != null) {
				artistData = track.Artist;
				if (artistData.equals("")
						|| artistData.equals(mResources
								.getString(R.string.unknown))) {
					artistData = mResources.getString(R.string.unknown_artist);
				}
				item.artist.setText(artistData);
			}
			
			if (item.other != null) {
				// The division is integer, so Math.ceil gets a whole number and adds nothing; the
				// rounding up comes from the remainder check after it, exactly as in the album
				// header.
				int minutes = (int) Math.ceil((track.AlbumDuration / 1000 / 60));
				if (track.AlbumDuration / 1000 % 60 != 0) {
					minutes++;
				}
				
				String trackCount;
				trackCount = mContext.getString(R.string.text_display_add_track_time);			
				item.other.setText(String.format(trackCount, track.AlbumTrackCount, minutes));
			}
			if (item.menuButton != null) {
				item.menuButton.setTag(position);
			}
			// In compilation mode the menu button is made invisible, but it keeps its layout
			// space.
			if (isCompilation) {
				item.menuButton.setVisibility(View.INVISIBLE);
			}
			if (item.artwork != null) {
				getArtwork(item.artwork, track.DBAlbumId, track.DBAlbumId,
						track.AlbumId, track.Artwork, null);
			}

			if (item.label_local != null) {
				if (track.sources.get(TrackData.SOURCE_LOCAL)) {
					setLabelColor(item.label_local, 0, true);
				} else {
					setLabelColor(item.label_local, 0, false);
				}
			}

			if (item.label_nas != null) {
				if (track.sources.get(TrackData.SOURCE_NAS)) {
					setLabelColor(item.label_nas, 1, true);
				} else {
					setLabelColor(item.label_nas, 1, false);
				}
			}

			if (item.label_media != null) {
				if (track.sources.get(TrackData.SOURCE_MEDIA)) {
					setLabelColor(item.label_media, 2, true);
				} else {
					setLabelColor(item.label_media, 2, false);
				}
			}
		}

		return view;
	}

	/**
	 * Row binder for tracks of a search card; with isCount true, as getView passes, the menu
	 * button is removed from the layout and gets no listener or tag.
	 */
	public View getViewOfPlaylistTrack(int position, View convert_view,
			ViewGroup parent, IndexPath index_path,  boolean extend,
			boolean isCount) {
		TrackData track = (TrackData) getItem(position);
		MusicItem item = null;
		View view = convert_view;
		if (view == null) {
			if (extend) {
				view = mInflater.inflate(R.layout.list_playlist_album_track,
						parent, false);
			} else {
				view = mInflater.inflate(R.layout.playlist_detail_check_item,
						parent, false);
			}
			item = new MusicItem();
			item.trackName = (TextView) view.findViewById(R.id.list_track_name);
			item.album = (TextView) view.findViewById(R.id.list_track_album);
			item.other = (TextView) view.findViewById(R.id.list_track_other);
			item.artist = (TextView) view.findViewById(R.id.list_track_artist);
			item.artwork = (ArtworkView) view
					.findViewById(R.id.list_track_image);
			item.playmark = (ImageView) view
					.findViewById(R.id.list_track_sound_icon);
			item.trackNo = (TextView) view.findViewById(R.id.list_track_no);
			item.label_format = (TextView) view
					.findViewById(R.id.list_label_format);
			item.label_local = (TextView) view
					.findViewById(R.id.list_label_local);
			item.label_nas = (TextView) view.findViewById(R.id.list_label_nas);
			item.label_media = (TextView) view
					.findViewById(R.id.list_label_media);
			item.menuButton = (ImageButton) view
					.findViewById(R.id.list_menu_button);

			// The menu visibility and listener are set only when the view is inflated, so a
			// recycled view keeps whatever isCount chose at inflation.
			if (!isCount) {
				if (item.menuButton.getVisibility() == View.GONE) {
					item.menuButton.setVisibility(View.VISIBLE);
				}
				item.menuButton.setOnClickListener(mTrackMenuListener);
			} else {
				if (item.menuButton.getVisibility() == View.VISIBLE) {
					item.menuButton.setVisibility(View.GONE);
				}
			}

			view.setTag(item);
		} else {
			item = (MusicItem) view.getTag();
		}

		if (track != null) {
			if (item.trackName != null) {
				String title = track.Title;
				if (title == null || title.isEmpty()
						|| title.equals(mContext.getString(R.string.unknown))) {
					title = mResources.getString(R.string.unknown_title);
				}
				// Position 0 is the search card header, so the first track shows as "1.Title", the
				// second as "2.Title", and so on.
				item.trackName.setText(position + "." + title);
			}
			if (item.album != null) {
				String albumsearch = track.Album;
				if (albumsearch == null || albumsearch.isEmpty()
						|| albumsearch.equals(mContext.getString(R.string.unknown))) {
					albumsearch = mResources.getString(R.string.unknown_album);
				}
				item.album.setText(albumsearch);
			}
			if (item.artist != null) {
				String artistData = track.Artist;
				if (artistData == null || artistData.isEmpty()
						|| artistData.equals(mContext.getString(R.string.unknown))) {
					artistData = mResources.getString(R.string.unknown_artist);
				}
				item.artist.setText(artistData);
			}

			if (item.other != null) {
				Locale locale = Locale.getDefault();
				String language = locale.getLanguage();
				// Japanese locales format the duration through a localized template; all others
				// show only the duration string.
				if (language.equals("ja")) {
					item.other.setText(String.format(mContext
							.getString(R.string.text_display_add_track_time3),
							MiscFunc.DurationStrMS(track.Duration)));
				} else {
					item.other.setText(String.format("%1$s", MiscFunc
							.DurationStrMS2(track.Duration)));
				}
			}
			if (item.trackNo != null) {
				item.trackNo.setText(track.TrackNo + ".");
			}
			if (item.artwork != null) {
				getArtwork(item.artwork, track.DBAlbumId, track.DBAlbumId,
						track.AlbumId, track.Artwork, null);
			}

			if (item.menuButton != null && !isCount) {
				item.menuButton.setTag(position);
			}
			if (item.playmark != null) {
				// A row is marked as playing only when the player's playlist title equals the
				// search card title of header 0 and the player's track number equals this row's
				// zero-based index, position - 1.
				boolean pl_play = false;
				if (mCurrentPlayingInfo != null
						&& mCurrentPlayingInfo.mPath != null) {
					TrackData track00 = mSectionList.get(0);
					String title = track00.SearchCard;
					if (mCurrentPlayingInfo.mPlaylistTitle != null
							&& mCurrentPlayingInfo.mPlaylistTitle
									.equals(title)
							&& mCurrentPlayingInfo.mCurTrackNo == (position - 1)) {
						if ((mCurrentPlayingInfo.mPath
								.equals(track.localDirPath + "/"
										+ track.localFilePath))
								|| (mCurrentPlayingInfo.mPath
										.equals(track.mediaDirPath + "/"
												+ track.mediaFilePath))) {
							pl_play = true;
						}
						if (mCurrentPlayingInfo.mPath
								.startsWith("http://127.0.0.1")) {
							if (mCurrentPlayingInfo.mPath
									.contains(track.nasDirPath + "/"
											+ track.nasFilePath)) {
								pl_play = true;
							}
						}
					}
				}
				if (item.playmark != null) {
					if (pl_play) {
						item.playmark.setVisibility(View.VISIBLE);
					} else {
						item.playmark.setVisibility(View.INVISIBLE);
					}
				}
			}
			// Format label: .m4a and .flac on the local path, then on the NAS path, map to the AAC
			// and FLAC strings; otherwise the text after the last dot of the local, else the NAS,
			// path is shown in upper case.
			if (item.label_format != null) {
				if (track.localFilePath != null
						&& track.localFilePath.toLowerCase(Locale.getDefault())
								.endsWith(".m4a")) {

					item.label_format.setText(R.string.format_aac);
				} else if (track.localFilePath != null
						&& track.localFilePath.toLowerCase(Locale.getDefault())
								.endsWith(".flac")) {

					item.label_format.setText(R.string.format_flac);
				} else if (track.nasFilePath != null
						&& track.nasFilePath.toLowerCase(Locale.getDefault())
								.endsWith(".m4a")) {
					item.label_format.setText(R.string.format_aac);
				} else if (track.nasFilePath != null
						&& track.nasFilePath.toLowerCase(Locale.getDefault())
								.endsWith(".flac")) {
					item.label_format.setText(R.string.format_flac);
				} else {
					if (track.localFilePath != null) {
						// split drops trailing empty parts, so a name made only of dots gives an
						// empty array and the label becomes "UNKNOWN"; a name with no dot shows
						// the whole name upper-cased.
						String _path[] = track.localFilePath.split("\\.");
						String _ext = "unknown";
						if (_path.length > 0) {
							_ext = _path[_path.length - 1];
						}
						item.label_format.setText(_ext.toUpperCase(Locale
								.getDefault()));
					} else if (track.nasFilePath != null) {
						String _path[] = track.nasFilePath.split("\\.");
						String _ext = "unknown";
						if (_path.length > 0) {
							_ext = _path[_path.length - 1];
						}
						item.label_format.setText(_ext.toUpperCase(Locale
								.getDefault()));
					}
				}
			}
			if (item.label_local != null) {
				if (track.sources.get(TrackData.SOURCE_LOCAL)) {
					setLabelColor(item.label_local, 0, true);
				} else {
					setLabelColor(item.label_local, 0, false);
				}
			}
			if (item.label_nas != null) {
				if (track.sources.get(TrackData.SOURCE_NAS)) {
					setLabelColor(item.label_nas, 1, true);
				} else {
					setLabelColor(item.label_nas, 1, false);
				}
			}
			if (item.label_media != null) {
				if (track.sources.get(TrackData.SOURCE_MEDIA)) {
					setLabelColor(item.label_media, 2, true);
				} else {
					setLabelColor(item.label_media, 2, false);
				}
			}
		}

		return view;
	}

	/**
	 * Row binder for all track lists except search cards; the extend flag picks the album-track
	 * layout for albumTrack and compilation modes.
	 */
	public View getViewOfTrack(int position, View convert_view,
			ViewGroup parent, IndexPath index_path,  boolean extend,
			boolean isCount) {
		TrackData track = (TrackData) getItem(position);
		MusicItem item = null;
		View view = convert_view;
		if (view == null) {
			if (extend) {
				view = mInflater.inflate(R.layout.list_playlist_album_track,
						parent, false);
			} else {
				view = mInflater.inflate(R.layout.list_playlist_track, parent,
						false);
			}
			item = new MusicItem();
			item.trackName = (TextView) view.findViewById(R.id.list_track_name);
			item.album = (TextView) view.findViewById(R.id.list_track_album);
			item.other = (TextView) view.findViewById(R.id.list_track_other);
			item.artist = (TextView) view.findViewById(R.id.list_track_artist);
			item.artwork = (ArtworkView) view
					.findViewById(R.id.list_track_image);
			item.playmark = (ImageView) view
					.findViewById(R.id.list_track_sound_icon);
			item.trackNo = (TextView) view.findViewById(R.id.list_track_no);
			item.label_format = (TextView) view
					.findViewById(R.id.list_label_format);
			item.label_local = (TextView) view
					.findViewById(R.id.list_label_local);
			item.label_nas = (TextView) view.findViewById(R.id.list_label_nas);
			item.label_media = (TextView) view
					.findViewById(R.id.list_label_media);
			item.menuButton = (ImageButton) view
					.findViewById(R.id.list_menu_button);

			if (!isCount) {
				if (item.menuButton.getVisibility() == View.GONE) {
					item.menuButton.setVisibility(View.VISIBLE);
				}
				item.menuButton.setOnClickListener(mTrackMenuListener);
			} else {
				if (item.menuButton.getVisibility() == View.VISIBLE) {
					item.menuButton.setVisibility(View.GONE);
				}
			}

			view.setTag(item);
		} else {
			item = (MusicItem) view.getTag();
			// Clears the image left from the previous row so it is not shown under the new row's
			// text while the new artwork loads.
			if (item.artwork != null) {
				item.artwork.setImageBitmap(null);
			}
		}

		if (track != null) {
			if (item.trackName != null) {
				String title = track.Title;
				if (title == null || title.isEmpty()
						|| title.equals(mContext.getString(R.string.unknown))) {
					title = mResources.getString(R.string.unknown_title);
				}
				item.trackName.setText(title);
			}
			if (item.album != null) {
				String albumsearch = track.Album;
				if (albumsearch == null || albumsearch.isEmpty()
						|| albumsearch.equals(mContext.getString(R.string.unknown))) {
					albumsearch = mResources.getString(R.string.unknown_album);
				}
				item.album.setText(albumsearch);
			}
			if (item.artist != null) {
				item.artist.setVisibility(View.VISIBLE);
				String artistData = track.Artist;
				if (artistData == null || artistData.isEmpty()
						|| artistData.equals(mContext.getString(R.string.unknown))) {
					artistData = mResources.getString(R.string.unknown_artist);
				}
				item.artist.setText(artistData);
			}

			if (item.other != null) {
				Locale locale = Locale.getDefault();
				String language = locale.getLanguage();
				if (language.equals("ja")) {
					item.other.setText(String.format(mContext
							.getString(R.string.text_display_add_track_time3),
							MiscFunc.DurationStrMS(track.Duration)));
				} else {
					item.other.setText(String.format("%1$s", MiscFunc
							.DurationStrMS2(track.Duration)));
				}
			}
			if (item.trackNo != null) {
				item.trackNo.setText(track.TrackNo + ".");
			}
			if (item.artwork != null) {
				getArtwork(item.artwork, track.DBAlbumId, track.DBAlbumId,
						track.AlbumId, track.Artwork, null);
			}
			if (item.menuButton != null && !isCount) {
				item.menuButton.setTag(position);
			}
			if (item.playmark != null) {
				boolean pl_play = false;
				if (mCurrentPlayingInfo != null
						&& mCurrentPlayingInfo.mPath != null) {
					if ((mCurrentPlayingInfo.mPath.equals(track.localDirPath
							+ "/" + track.localFilePath))
							|| (mCurrentPlayingInfo.mPath
									.equals(track.mediaDirPath + "/"
											+ track.mediaFilePath))) {
						pl_play = true;
					}
					if (mCurrentPlayingInfo.mPath
							.startsWith("http://127.0.0.1")) {
						if (mCurrentPlayingInfo.mPath
								.contains(track.nasDirPath + "/"
										+ track.nasFilePath)) {
							pl_play = true;
						}
					}
				}
				if (item.playmark != null) {
					if (pl_play) {
						item.playmark.setVisibility(View.VISIBLE);
					} else {
						item.playmark.setVisibility(View.INVISIBLE);
					}
				}
			}

			if (item.label_format != null) {
				if (track.localFilePath != null
						&& track.localFilePath.toLowerCase(Locale.getDefault())
								.endsWith(".m4a")) {

					item.label_format.setText(R.string.format_aac);
				} else if (track.localFilePath != null
						&& track.localFilePath.toLowerCase(Locale.getDefault())
								.endsWith(".flac")) {

					item.label_format.setText(R.string.format_flac);
				} else if (track.nasFilePath != null
						&& track.nasFilePath.toLowerCase(Locale.getDefault())
								.endsWith(".m4a")) {
					item.label_format.setText(R.string.format_aac);
				} else if (track.nasFilePath != null
						&& track.nasFilePath.toLowerCase(Locale.getDefault())
								.endsWith(".flac")) {
					item.label_format.setText(R.string.format_flac);
				} else {
					// The fallback tries the local path, then the media path, then the NAS path,
					// and takes the extension of the first that is non-null.
					if (track.localFilePath != null) {
						String _path[] = track.localFilePath.split("\\.");
						String _ext = "unknown";
						if (_path.length > 0) {
							_ext = _path[_path.length - 1];
						}
						item.label_format.setText(_ext.toUpperCase(Locale
								.getDefault()));
					} else if (track.mediaFilePath != null) {
						String _path[] = track.mediaFilePath.split("\\.");
						String _ext = "unknown";
						if (_path.length > 0) {
							_ext = _path[_path.length - 1];
						}
						item.label_format.setText(_ext.toUpperCase(Locale
								.getDefault()));
					} else if (track.nasFilePath != null) {
						String _path[] = track.nasFilePath.split("\\.");
						String _ext = "unknown";
						if (_path.length > 0) {
							_ext = _path[_path.length - 1];
						}
						item.label_format.setText(_ext.toUpperCase(Locale
								.getDefault()));
					}
				}
			}

			if (item.label_local != null) {
				if (track.sources.get(TrackData.SOURCE_LOCAL)) {
					setLabelColor(item.label_local, 0, true);
				} else {
					setLabelColor(item.label_local, 0, false);
				}
			}
			if (item.label_nas != null) {
				if (track.sources.get(TrackData.SOURCE_NAS)) {
					setLabelColor(item.label_nas, 1, true);
				} else {
					setLabelColor(item.label_nas, 1, false);
				}
			}
			if (item.label_media != null) {
				if (track.sources.get(TrackData.SOURCE_MEDIA)) {
					setLabelColor(item.label_media, 2, true);
				} else {
					setLabelColor(item.label_media, 2, false);
				}
			}
		}

		return view;
	}
	
	/**
	 * If no database exists yet, starts a ReloadTask from the main thread and blocks the calling
	 * thread until its callback reports that it has finished. Both paths return true, so callers
	 * always go on to build their list.
	 */
	private boolean checkNeedCreateDB(){
		NasContentsDB contentDB = new NasContentsDB(mContext);
		final Object waitObject = new Object();
		final boolean[] done = new boolean[1];
    	if(contentDB.doesDatabaseExist()){return true;}
    	// The task is created and started through the main-thread handler, while the calling
    	// thread waits below.
    	mHandler.post(new Runnable() {					
			@Override
			public void run() {													
				new ReloadTask(mContext, new ReloadTask.ReloadCallback() {										
					@Override
					public void onFinish(boolean res, boolean succes) {							
						// Signals the waiting thread before the error dialog is posted, so the
						// list build is not held up by the dialog.
						synchronized (waitObject) {
							done[0] = true;
							waitObject.notifyAll();
						}
						// The error dialog appears only when both result flags are false.
						if(!res && !succes) {
							mHandler.post(new Runnable() {																
								@Override
								public void run() {
									Builder builder = new AlertDialog.Builder(mContext);
									builder.setTitle(R.string.dialog_error);
									builder.setMessage(R.string.dialog_db_faild);
									builder.setPositiveButton(R.string.dialog_ok, null);
									builder.show();
								}
							});							
						}
					}
				}).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		});
    	// The loop guards against spurious wakeups; an interrupt ends the wait early and the
    	// method returns anyway.
    	synchronized (waitObject) {
			try {
				while (!done[0]) {
					waitObject.wait();
				}
			} catch (InterruptedException e) {
			}
		}
    	return true;
	}

	/**
	 * Builds a one-section list: a header made from the localized my-list title, followed by one
	 * row per search card read from the database.
	 */
	public void createSearchCard() {
		if(!checkNeedCreateDB()){return;}
		mType = creater_adpter_type.searchCard;
		mIndexPathList = new ArrayList<IndexPath>();
		mRowList = new ArrayList<ArrayList<TrackData>>();
		mSectionList = new ArrayList<TrackData>();
		ArrayList<TrackData> searchcard_list = mNasDB.getSearchCardList(null);

		mIndexPathList.add(new IndexPath(0, -1));
		TrackData data = new TrackData(mContext.getResources().getString(R.string.searchcard_mylist), 0, null, false);
		mSectionList.add(data);
		for(int ii=0; ii<searchcard_list.size(); ii++){
			mIndexPathList.add(new IndexPath(0, ii));
		}
		mRowList.add(searchcard_list);
	}

	/**
	 * The selected search card becomes the only header, and its tracks, looked up by
	 * DBSearchCardId, become the rows of section 0.
	 */
	public void createSearchCardTrack(TrackData track) {
		mType = creater_adpter_type.searchCardTrack;
		mIndexPathList = new ArrayList<IndexPath>();
		mRowList = new ArrayList<ArrayList<TrackData>>();
		mSectionList = new ArrayList<TrackData>();
		mIndexPathList.add(new IndexPath(0, -1));
		ArrayList<TrackData> searchcardTracklist = mNasDB.getPlayTrackListCondition(track.DBSearchCardId);
		mSectionList.add(track);
		for(int ii=0; ii<searchcardTracklist.size(); ii++){
			mIndexPathList.add(new IndexPath(0, ii));
		}
		mRowList.add(searchcardTracklist);
	}

	/**
	 * Builds the artist list with one index header per initial; every artist row lives in
	 * mRowList[0].
	 */
	public void createArtist() {
		if(!checkNeedCreateDB()){return;}
		Log.e("get list artist from db", "start get list");
		mType = creater_adpter_type.artist;
		mRowList  = new ArrayList<ArrayList<TrackData>>();
		mSectionList  = new ArrayList<TrackData>();
		SQLiteDatabase db = mNasDB.getCurrentDatabase();
		ArrayList<TrackData> artistList = mNasDB.getArtistListFromTrackList(db,mMyPref.getSortAlbum());
		db.close();
		// Grouping below compares each artist only with the previous one, so the list must be
		// sorted by the same kana key before the loop.
		TrackDataSorter.sort(artistList, Order.ArtistKana);
		mIndexPathList = new ArrayList<IndexPath>();
		int section = -1;
		char prev = '-';
		int start_index = 0;
		for (TrackData track : artistList) {
			String stoStr = TrackDataSorter.getStringSortByArtistKana(track.CDJorunalArtistKana, track.UserArtistKana, track.Artist);
			char initial = TrackDataSorter.InitialCharacter(stoStr);
			track.SectionName = initial;
			// A new initial opens a new section: its header IndexPath is added and the first
			// artist of the group is stored as the header item that getSections exposes.
			if (prev != initial) {
				section += 1;
				mIndexPathList.add(new IndexPath(section, -1));
				prev = initial;
				mSectionList.add(track);
			}
			 // Rows use section 0 and a running index into the single row list, whatever header
			 // they follow.
			 mIndexPathList.add(new IndexPath(0, start_index));
			 start_index ++;
		}
		mRowList.add(artistList);
	}
	
	/**
	 * Builds the artist list, merging in compilation albums and entries that share a name, then
	 * groups it by initial as createArtist does.
	 */
	public void createArtist2() {
		if (!checkNeedCreateDB()) {
			return;
		}
		Log.e("get list artist from db", "start get list");
		mType = creater_adpter_type.artist;
		mIndexPathList = new ArrayList<IndexPath>();
		mRowList  = new ArrayList<ArrayList<TrackData>>();
		mSectionList  = new ArrayList<TrackData>();
		ArrayList<TrackData> RenewArtistList = new ArrayList<>();
		SQLiteDatabase db = mNasDB.getCurrentDatabase();
		ArrayList<TrackData> artistList = mNasDB.getArtistList(db);	
		ArrayList<TrackData> compilationList = mNasDB.getCompilationAlbum(db);
		// A compilation album whose Artist matches an existing artist adds its track count to that
		// artist; an album matching none is appended as its own entry.
		if(artistList != null && compilationList != null){
			if(compilationList.size() > 0){
				for(TrackData compTrackData : compilationList){
					String artistName = compTrackData.Artist;
					boolean isDuplicatedTrack = false;
					for (TrackData artistTrackData : artistList) {
						String compArtistName = artistTrackData.Artist;
						if (artistName != null && compArtistName != null) {
							if (artistName.equals(compArtistName)) {
								artistTrackData.ArtistTrackCount += compTrackData.AlbumTrackCount;
								isDuplicatedTrack = true;
								break;
							}
						}
					}
					if (!isDuplicatedTrack) {
						artistList.add(compTrackData);
					}
				}
			}
		}
		// For compilation entries, an album-artist edit replaces the shown Artist when both the
		// album title and the album-artist id read from the database match; the first such edit
		// wins.
		if(artistList != null
				&& artistList.size() > 0){
			ArrayList<TrackData> albumArtistList = mNasDB.getListAlbumArtistEdit(db);
			if(albumArtistList != null 
					&& albumArtistList.size() > 0){
				for(TrackData artistData : artistList){
					if(artistData.Compilation){
						for(TrackData albumArstitEdit : albumArtistList){
							if(artistData.Album.equals(albumArstitEdit.Album)){
								String AlbumArtistId = mNasDB.getAlbumArtistId(db, artistData.Album, artistData.DBAlbumId);
								if(albumArstitEdit.AlbumArtistId.equals(AlbumArtistId))
								{
									artistData.Artist = albumArstitEdit.AlbumArtist;
									break;
								}
							}
						}
					}
				}
			}
		}
		// The database is closed only after the last query above that uses it.
		db.close();
		if (artistList != null && artistList.size() > 0) {
			// Entries with the same Artist collapse into the first one seen: source bits are ORed
			// together, track and album counts summed, and every DBArtistId is collected in
			// mListArtistId for later per-artist lookups.
			for (TrackData artistData : artistList) {
				boolean isAdd = false;
				for (TrackData rewArtistData : RenewArtistList) {
					if (artistData != null && artistData.Artist != null) {
						if (artistData.Artist.equals(rewArtistData.Artist)) {
							if(!rewArtistData.sources.get(TrackData.SOURCE_LOCAL) && artistData.sources.get(TrackData.SOURCE_LOCAL)){
								rewArtistData.sources.set(TrackData.SOURCE_LOCAL);
							}
							if(!rewArtistData.sources.get(TrackData.SOURCE_NAS) && artistData.sources.get(TrackData.SOURCE_NAS)){
								rewArtistData.sources.set(TrackData.SOURCE_NAS);
							}
							if(!rewArtistData.sources.get(TrackData.SOURCE_MEDIA) && artistData.sources.get(TrackData.SOURCE_MEDIA)){
								rewArtistData.sources.set(TrackData.SOURCE_MEDIA);
							}
							if(!rewArtistData.sources.get(TrackData.SOURCE_LOCAL_MEDIA) && artistData.sources.get(TrackData.SOURCE_LOCAL_MEDIA)){
								rewArtistData.sources.set(TrackData.SOURCE_LOCAL_MEDIA);
							}
							isAdd = true;
							rewArtistData.ArtistTrackCount += artistData.ArtistTrackCount;
							rewArtistData.ArtistAlbumCount += artistData.ArtistAlbumCount;
							rewArtistData.mListArtistId.add(artistData.DBArtistId);
						}
					}
				}
				// An artist seen for the first time records its own id too, so mListArtistId
				// always holds at least one id per entry that is kept.
				if (!isAdd) {
					artistData.mListArtistId.add(artistData.DBArtistId);
					RenewArtistList.add(artistData);
				}
			}
		}
		TrackDataSorter.sort(RenewArtistList, Order.ArtistKana);
		int section = -1;
		char prev = '-';
		int start_index = 0;
		for (TrackData track : RenewArtistList) {
			String stoStr = TrackDataSorter.getStringSortByArtistKana(track.CDJorunalArtistKana, track.UserArtistKana, track.Artist);
			char initial = TrackDataSorter.InitialCharacter(stoStr);
			track.SectionName = initial;
			if (prev != initial) {
				section += 1;
				mIndexPathList.add(new IndexPath(section, -1));
				prev = initial;
				mSectionList.add(track);
			}
			 mIndexPathList.add(new IndexPath(0, start_index));
			 start_index ++;
		}
		mRowList.add(RenewArtistList);
		Log.e("get list artist from db", "end get list");
	}

	/**
	 * Builds the album list, grouped by release year when the album sort preference is release
	 * date, otherwise by the initial of the kana sort key.
	 */
	public void createAlbum() {
		if(!checkNeedCreateDB()){return;}
		Log.e("get list album from db", "start get list");
		mType = creater_adpter_type.album;
		mIndexPathList = new ArrayList<IndexPath>();
		mRowList = new ArrayList<ArrayList<TrackData>>();
		mSectionList  = new ArrayList<TrackData>();
		ArrayList<TrackData> albumList = mNasDB.getAlbumList(null);
	    int albumsortTypeReleaseDate = 2;
		if(mMyPref.getSortAlbum() == albumsortTypeReleaseDate){
			TrackDataSorter.sortByReleaseDate(albumList);
			String prev ="-";
			int section = -1;
			int start_index = 0;
			for (TrackData track : albumList) {
				StringBuilder sb = new StringBuilder();
				// An empty ReleaseDate, "-1" or "-2" all fall under the "#" section. A date of 4
				// characters or fewer is used as the year as it is; a longer one contributes its first 4
				// characters, so "2003-05-21" gives the label for 2003.
				if(TextUtils.isEmpty(track.ReleaseDate) || track.ReleaseDate.equals("-2") || track.ReleaseDate.equals("-1")){
					sb.append("#");
				} else {
					if(track.ReleaseDate.length() <= 4) {
						sb.append(mContext.getString(R.string.label_year, track.ReleaseDate));	
					} else {
						sb.append(mContext.getString(R.string.label_year, track.ReleaseDate.substring(0, 4)));	
					}
				}
				String stoStr = sb.toString();
				// The year label or "#" is kept in SectionNameStr, which the album section header
				// reads in this mode; a change of label opens a new section.
				track.SectionNameStr = stoStr; 
				if (!prev.equals(stoStr)) {
					section += 1;
					mIndexPathList.add(new IndexPath(section, -1));
					prev = stoStr;
					mSectionList.add(track);
				}
				mIndexPathList.add(new IndexPath(0, start_index));
				start_index ++;
			}
		}else{
			// Kana mode works like createArtist: sort, then open a section each time the initial
			// changes.
			TrackDataSorter.sort(albumList, Order.Kana);
			int section = -1;
			char prev = '-';
			int start_index = 0;
			for (TrackData track : albumList) {
				String stoStr = TrackDataSorter.getStringSortByKana(track.Kana, track.userInputKana, track.Album);
				char initial = TrackDataSorter.InitialCharacter(stoStr);
				track.SectionName = initial;
				if (prev != initial) {
					section += 1;
					mIndexPathList.add(new IndexPath(section, -1));
					prev = initial;
					mSectionList.add(track);
				}
				mIndexPathList.add(new IndexPath(0, start_index));
				start_index ++;
			}
		}
		Log.e("get list album from db", "end get list");
		mRowList.add(albumList);
	}

	/**
	 * Builds the track list grouped by the initial of each title's sort string, with all rows in
	 * mRowList[0].
	 */
	public void createTrack() {
		Log.e("get list track from db", "start get list");
		if(!checkNeedCreateDB()){return;}
		mType = creater_adpter_type.track;
		mIndexPathList = new ArrayList<IndexPath>();
		mRowList = new ArrayList<ArrayList<TrackData>>();
		mSectionList  = new ArrayList<TrackData>();
		ArrayList<TrackData> artistList = mNasDB.getTrackList(null);
		TrackDataSorter.sort(artistList, Order.TitleKana);
		int section = -1;
		char prev = '-';
		int start_index = 0;
		for(TrackData track : artistList)
		{
				// The artist-kana helper is given title fields here, so the journal kana, the user
				// kana and the title are taken in that helper's order of preference.
				String stoStr = TrackDataSorter.getStringSortByArtistKana(track.CDJorunalTitleKana, track.UserTitleKana, track.Title);
				char initial = TrackDataSorter.InitialCharacter(stoStr);
				track.SectionName = initial;
				if(prev != initial)
				{
					section += 1;
					mIndexPathList.add(new IndexPath(section, -1));
					prev = initial;
					mSectionList.add(track);
				}
				mIndexPathList.add(new IndexPath(0, start_index));
				start_index ++;
		}
		Log.e("get list track from db", "end get list");
		mRowList.add(artistList);
	}

	/* show one album. */
	public void createAlbumTrack(TrackData album_track) {
		// One album: the album record, reread by DBAlbumId, is the only header, and its tracks
		// form the rows of section 0.
		mType = creater_adpter_type.albumTrack;
		mIndexPathList = new ArrayList<IndexPath>();
		mRowList  = new ArrayList<ArrayList<TrackData>>();
		mSectionList  = new ArrayList<TrackData>();

		TrackData albumData = mNasDB.getAlbum(null, album_track.DBAlbumId);
		mIndexPathList.add(new IndexPath(0, -1));
		mSectionList.add(albumData);
		ArrayList<TrackData> albumTrack = mNasDB.getAlbumTrack(null, albumData.DBAlbumId);
		for (int j = 0; j < albumTrack.size(); j++) {
			mIndexPathList.add(new IndexPath(0, j));
		}
		mRowList.add(albumTrack);
	}
	
	/* show one album. */
	public void createAlbumTrackForCompilation(TrackData album_track) {
		// Same layout as createAlbumTrack, but mType compilation routes getView through the
		// compilation branches.
		mType = creater_adpter_type.compilation;
		mIndexPathList = new ArrayList<IndexPath>();
		mRowList  = new ArrayList<ArrayList<TrackData>>();
		mSectionList  = new ArrayList<TrackData>();
		
		TrackData albumData = mNasDB.getAlbum(null, album_track.DBAlbumId);
		mIndexPathList.add(new IndexPath(0, -1));
		mSectionList.add(albumData);
		ArrayList<TrackData> albumTrack = mNasDB.getAlbumTrack(null, albumData.DBAlbumId);
		for (int j = 0; j < albumTrack.size(); j++) {
			mIndexPathList.add(new IndexPath(0, j));
		}
		mRowList.add(albumTrack);
	}

	/* show album list for an artist. */
	public void createArtistTrack(TrackData track) {
		// Shows an artist's albums as sections, each album's first track as its header and all its
		// tracks as rows; AlbumArtist takes precedence over Artist as the query name.
		String artist = track.AlbumArtist != null ? track.AlbumArtist : track.Artist;
		mType = creater_adpter_type.albumTrack;
		mIndexPathList = new ArrayList<IndexPath>();
		mRowList  = new ArrayList<ArrayList<TrackData>>();
		mSectionList  = new ArrayList<TrackData>();
		SQLiteDatabase db = mNasDB.getCurrentDatabase();
		HashMap<String, ArrayList<TrackData>> albums = mNasDB.getArtistListTrackFromTrackList(db, artist);
		db.close();
		ArrayList<TrackData> albumlist=null;
		albumlist = new ArrayList<TrackData>();
		for (String album : albums.keySet()) {
			// The first track of each album stands in for the album: it receives the album's track
			// count and the sum of all track durations in milliseconds.
			albums.get(album).get(0).AlbumTrackCount = albums.get(album).size();
			int albumDuration = 0;
			for (TrackData t : albums.get(album)) {
				albumDuration += t.Duration;
			}
			albums.get(album).get(0).AlbumDuration = albumDuration;
			albumlist.add(albums.get(album).get(0));
		}

	    int albumsortTypeReleaseDate = 2;
		if(mMyPref.getSortAlbum() == albumsortTypeReleaseDate){
			TrackDataSorter.sortByReleaseDate(albumlist);
		}else{
			TrackDataSorter.sort(albumlist, Order.Kana);
		}
		int section = 0;

		for (TrackData title : albumlist) {
			mIndexPathList.add(new IndexPath(section, -1));
			mSectionList.add(title);
			int start_index = 0;
			// The map is looked up again by each album's DBAlbumId, so its keys are expected to be
			// those ids.
			for (TrackData t : albums.get(title.DBAlbumId)) {
				mIndexPathList.add(new IndexPath(section, start_index));
				start_index++;
			}
			mRowList.add(albums.get(title.DBAlbumId));
			section ++;
		}
	}

	/* show album list for an artist. */
	public void createArtistTrack2(TrackData track) {
		// Shows an artist's albums by collecting albums for every id in mListArtistId, so an
		// artist merged by createArtist2 covers all its ids.
		String artist = track.AlbumArtist != null ? track.AlbumArtist
				: track.Artist;
		mType = creater_adpter_type.albumTrack;
		mIndexPathList = new ArrayList<IndexPath>();
		mRowList = new ArrayList<ArrayList<TrackData>>();
		mSectionList = new ArrayList<TrackData>();
		ArrayList<TrackData> albums = new ArrayList<>();
		for (String artistId : track.mListArtistId) {
			ArrayList<TrackData> listAlbum = mNasDB
					.getAlbumFromArtistID(null, artistId);
			albums.addAll(listAlbum);
		}

		ArrayList<TrackData> albumlist = new ArrayList<TrackData>();
		for (TrackData album : albums) {
			// Sorting sau khi đọc từ DB nên phải kiểm tra album đã tồn tại hay chưa
			boolean isExist = false;
			for (TrackData t : albumlist) {
				if (album.DBAlbumId.equals(t.DBAlbumId)) {
					isExist = true;
					break;
				}
			}
			if (!isExist) {
				albumlist.add(album);
			}
		}
		int albumsortTypeReleaseDate = 2;
		if (mMyPref.getSortAlbum() == albumsortTypeReleaseDate) {
			TrackDataSorter.sortByReleaseDate(albumlist);
		} else {
			TrackDataSorter.sort(albumlist, Order.Kana);
		}
		int section = 0;

		for (TrackData album : albumlist) {
			// Albums without any tracks are skipped before a header is added, so sections stay
			// numbered without gaps.
			ArrayList<TrackData> albumTracks = mNasDB.getAlbumTrack(null, album.DBAlbumId);
			if (albumTracks.size() == 0) {
				continue;
			}
			// update data for compilation album
			if (album.Compilation && album.DBAlbumArtistId != null
					&& track.DBArtistId != null) {
				// For a compilation the count and duration from the compilation query replace the
				// album's own only when the artist is the album artist and that query found the
				// album.
				TrackData tt = mNasDB.getCompilationAlbumAtAlbumID(null, album.DBAlbumId);
				if (track.Artist.equals(album.AlbumArtist) && tt != null) {
					album.AlbumTrackCount = tt.AlbumTrackCount;
					album.AlbumDuration = tt.AlbumDuration;
				}
			}
			ArrayList<TrackData> arTracks = new ArrayList<>();
			int start_index = 0;
			// Only tracks whose album artist equals the artist's name, or whose artist equals the
			// chosen query name, are kept; the header is added just before the first kept track.
			for (TrackData t : albumTracks) {
				if (t.AlbumArtist.equals(track.Artist)
						|| t.Artist.equals(artist)) {
					if (start_index == 0) {
						mIndexPathList.add(new IndexPath(section, -1));
						mSectionList.add(album);
					}
					mIndexPathList.add(new IndexPath(section, start_index));
					arTracks.add(t);
					start_index++;
				}
			}
			// An album with no kept tracks adds neither header nor rows and does not advance
			// section, so mSectionList and mRowList stay aligned with the section numbers.
			if (arTracks.size() == 0) {
				continue;
			}
			mRowList.add(arTracks);
			section++;
		}
	}

	// create a album list
	public void createCompilationAlbum() {
		// Flat list of compilation albums sorted by album title, with no headers: every position
		// is a row in section 0, and mSectionList stays empty.
		mType = creater_adpter_type.compicationAlbum;
		mIndexPathList = new ArrayList<IndexPath>();
		mRowList  = new ArrayList<ArrayList<TrackData>>();
		mSectionList  = new ArrayList<TrackData>();
		ArrayList<TrackData> compilationAlbumlist = mNasDB.getCompilationAlbum(null);

		// ây là tạo list ở section 0
		// Sort theo tille va set Section
		TrackDataSorter.sort(compilationAlbumlist, Order.Album);
		int start_index = 0;
		for (TrackData t : compilationAlbumlist) {
			// SectionName is filled from the album title even though no header reads it in this
			// mode.
			t.SectionName = TrackDataSorter.InitialCharacter(t.Album);
			mIndexPathList.add(new IndexPath(0, start_index));
			start_index++;
		}
		// Set 0 vi luc nay la tao list o section 0
		mRowList.add(compilationAlbumlist);
	}

	// create a album list
	public void createCompilationTrack() {
		// Every compilation album becomes a section whose header is the album and whose rows are
		// its tracks from the compilation track query.
		mType = creater_adpter_type.albumTrack;
		mIndexPathList = new ArrayList<IndexPath>();
		mRowList = new ArrayList<ArrayList<TrackData>>();
		mSectionList = new ArrayList<TrackData>();
		ArrayList<TrackData> compilationAlbumlist = mNasDB.getCompilationAlbum(null);
		int section = 0;
		for (TrackData album : compilationAlbumlist) {
			mIndexPathList.add(new IndexPath(section, -1));
			mSectionList.add(album);
			ArrayList<TrackData> listTracks = mNasDB.getCompilationtrack(null, album);
			for (int j = 0; j < listTracks.size(); j++) {
				mIndexPathList.add(new IndexPath(section, j));
			}
			mRowList.add(listTracks);
			section ++;
		}
	}

	/* artwork will draw from internal cache. */
	public void getArtwork(ImageView view, String id, String albumDbId,
			long msid, String path, TrackData data) {
		// Shows the artwork cached under id, or starts a load for it. The view tag is set to id
		// first so the task's onPostExecute can tell whether the view still wants this image;
		// exceptions are swallowed and leave the view as it was.
		try {
			view.setTag(id);
			synchronized (mArtworkCache) {
				// A snapshot lets the loop remove entries from the cache while iterating over its
				// contents.
				Map<String, LoadArtworkTask> map = mArtworkCache.snapshot();
				for (Map.Entry<String, LoadArtworkTask> entry : map.entrySet()) {
					LoadArtworkTask task = entry.getValue();
					// A recycled view may still be waiting on another id's task. When removing it
					// leaves that unfinished task with no views, the task is cancelled explicitly,
					// since an explicit remove does not cancel it in entryRemoved.
					if (task.getBitmap() == null) {
						boolean cancel = task.removeView(view);
						if (cancel) {
							task.cancel(true);
							mArtworkCache.remove(entry.getKey());
							break;
						}
					}
				}
				// A finished task shows its bitmap at once; an unfinished one gets the view added
				// and keeps it hidden until onPostExecute.
				LoadArtworkTask cacheTask = mArtworkCache.get(id);
				if (cacheTask != null) {
					Bitmap bitmap = cacheTask.getBitmap();
					if (bitmap != null) {
						view.setImageBitmap(bitmap);
						view.setVisibility(View.VISIBLE);
					} else {
						cacheTask.setView(view);
						view.setVisibility(View.INVISIBLE);
					}
					return;
				}
				// The new task is put in the cache under id so later binds of the same id share it
				// instead of starting another load.
				LoadArtworkTask task = new LoadArtworkTask(id, albumDbId,
						msid, path, data);
				task.setView(view);
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				mArtworkCache.put(id, task);
				view.setVisibility(View.INVISIBLE);
			}

		} catch (Exception e) {
		}
	}

	/**
	 * Converts a list position into an index among rows only by counting the non-header positions
	 * before it; for headers at 0 and 3 and rows at 1, 2 and 4, Position 4 gives 3.
	 */
	public int getPlayIndex(int Position) {
		if (mIndexPathList == null) {
			return Position;
		}
		int index = 0;
		for (int i = 0; i < Position; i++) {
			if (mIndexPathList.size() > i) {
				if (!mIndexPathList.get(i).isHeader()) {
					index++;
				}
			}
		}
		return index;
	}

	/**
	 * target 0, 1 and 2 pick the local, NAS and media border and text color; with flg false
	 * background and text both take the off color, whatever the target.
	 */
	private void setLabelColor(TextView which, int target, boolean flg) {
		if (which == null) {
			return;
		}
		if (flg) {
			if (target == 0) {
				which.setBackgroundResource(R.drawable.border_local);
				which.setTextColor(mResources.getColor(R.color.label_local));
			}
			if (target == 1) {
				which.setBackgroundResource(R.drawable.border_nas);
				which.setTextColor(mResources.getColor(R.color.label_nas));
			}
			if (target == 2) {
				which.setBackgroundResource(R.drawable.border_media);
				which.setTextColor(mResources.getColor(R.color.label_media));
			}
		} else {
			which.setBackgroundColor(mResources.getColor(R.color.label_off));
			which.setTextColor(mResources.getColor(R.color.label_off));
		}
	}

	/**
	 * Drops every list and evicts all artwork tasks, which cancels them and recycles their bitmaps
	 * through entryRemoved.
	 */
	public void removeAll() {
		mSectionList = new ArrayList<TrackData>();
		mRowList = new ArrayList<ArrayList<TrackData>>();
		mIndexPathList = new ArrayList<IndexPath>();
		synchronized (mArtworkCache) {
			try {
				mArtworkCache.evictAll();
			} catch (Exception e) {
			}
		}

		System.gc();
	}

	/**
	 * Concatenates the rows of every section in section order into a new list; headers are not
	 * included.
	 */
	public ArrayList<TrackData> getMusicList() {
		ArrayList<TrackData> smList = new ArrayList<TrackData>();
		if (mRowList != null) {
			for (int i = 0; i < mRowList.size(); i++) {
				smList.addAll(mRowList.get(i));
			}
		}
		return smList;
	}

	/**
	 * The playing info is read by the track binders on their next bind, so the list must be
	 * redrawn to move the play mark.
	 */
	public void setPlayingInfo(AudioPlayInfo info) {
		mCurrentPlayingInfo = info;
	}

	/**
	 * View holder stored as the tag of each inflated view; fields a layout lacks stay null, which
	 * is why the binders check each one.
	 */
	private class MusicItem {
		TextView trackName;
		TextView album;
		TextView artist;
		ImageButton editButton;
		ImageButton cdInfoButton;
		ArtworkView artwork;
		ImageButton menuButton;
		ImageView playmark;
		TextView trackNo;
		TextView other;
		TextView label_format;
		TextView label_local;
		TextView label_nas;
		TextView label_media;
		TextView searchCard;
		ImageButton webSearchButton;
	}
	
	/**
	 * Callbacks for the row menus, the add-all and edit buttons, the CD info button and a tap on a
	 * search card header.
	 */
	public interface SectionAdapterListener extends EventListener {
		public void onActionMenuClick(View view, ArrayList<TrackData> list,
				TrackData track);

		public void onEditClick(ArrayList<TrackData> list);

		public void onCdInfoActionClick(Bitmap bitmap, TrackData track);
		
		public void onTitleSearchCardClick(View view, ArrayList<TrackData> list);
	}
	/**
	 * Matches the row value that IndexPath.isHeader tests for.
	 */
	private final int INDEX_PATH_ROW_HEADER = -1;
	private final int ITEM_VIEW_TYPE_HEADER = 0;
	private final int ITEM_VIEW_TYPE_ROW = 1;
	/**
	 * Target edge length in pixels for both the placeholder subsampling and the scaling in
	 * LoadArtworkTask.
	 */
	private final int ARTWORK_SIZE = 160;
	/**
	 * Number of entries the artwork LRU cache holds, one task per id.
	 */
	private final int ARTWORK_CACHE_NUM = 32;

	private Context mContext = null;
	private Handler mHandler = null;
	private Resources mResources = null;
	private NasContentsDB mNasDB = null;
	private LayoutInflater mInflater = null;
	private ContentResolver mContentResolver = null;
	private SectionAdapterListener mlistener = null;	
	private Bitmap mArtworkNOJacket = null;
	private Semaphore mLoadImageSemaphore = null;
	private creater_adpter_type mType = creater_adpter_type.none;

	private List<TrackData> mSectionList = null;
	private List<ArrayList<TrackData>> mRowList = null;
	/**
	 * One entry per visible position; its order is the order shown by the list.
	 */
	private List<IndexPath> mIndexPathList = null;

	private MyPreferences mMyPref = null;
	private AudioPlayInfo mCurrentPlayingInfo = null;
	/**
	 * Counts completed artwork loads so onPostExecute can call System.gc every tenth one.
	 */
	private int mGcCounter = 0;

	private AlertDialog mDialog = null;
	/**
	 * Public switch that changes bounds checking in getItem and getView and hides the album menu
	 * button.
	 */
	public boolean isCompilation = false;

	/**
	 * Reads the album row through the position stored in the button tag, loads its tracks from a
	 * new NasContentsDB and passes them with the album to the listener.
	 */
	private OnClickListener mAlbumMenuListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			int pos = (Integer) v.getTag();
			TrackData album = (TrackData) getItem(pos);
			NasContentsDB tdb = new NasContentsDB(mContext);
			ArrayList<TrackData> listTracks = tdb.getAlbumTrack(null, album.DBAlbumId);
			if (mlistener != null) {
				mlistener.onActionMenuClick(v, listTracks, album);
			}
		}
	};

	private OnClickListener mArtistMenuListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			int pos = (Integer) v.getTag();
			TrackData track = (TrackData) getItem(pos);
			NasContentsDB tdb = new NasContentsDB(mContext);
			HashMap<String, ArrayList<TrackData>> track_list_map = tdb
					.getArtistListTrackFromTrackList(null, track.Artist);
			ArrayList<TrackData> track_list = new ArrayList<TrackData>();
			// The tracks of all the artist's albums are concatenated in the map's key order, which
			// a HashMap does not fix.
			for (String key : track_list_map.keySet()) {
				track_list.addAll(track_list_map.get(key));
			}
			if (mlistener != null) {
				mlistener.onActionMenuClick(v, track_list, track);
			}
		}
	};

	/**
	 * For a compilation entry, walks every compilation album and, for each id in mListArtistId,
	 * takes the whole album when the album's artist id matches, or only the tracks with that
	 * artist id; other artists get their tracks from the database directly.
	 */
	private OnClickListener mArtistMenuListener2 = new OnClickListener() {
		@Override
		public void onClick(View v) {
			ArrayList<TrackData> artistTracksCompilation = new ArrayList<>();
			int pos = (Integer) v.getTag();
			TrackData trackCompilation = (TrackData) getItem(pos);
			NasContentsDB tdb = new NasContentsDB(mContext);
			if (trackCompilation.Compilation) {
				ArrayList<TrackData> compilationAlbumList = tdb.getCompilationAlbum(null);
				for (TrackData compilation : compilationAlbumList) {
					ArrayList<TrackData> artistCompilationList = tdb.getCompilationtrack(null, compilation);
					ArrayList<String> list_DBArtistID = trackCompilation.mListArtistId;
					for (String id : list_DBArtistID) {
						if (compilation.DBArtistId.equals(id)) {
							artistTracksCompilation.addAll(artistCompilationList);
						} else {
							for (TrackData track : artistCompilationList) {
								if (track.DBArtistId.equals(id)) {
									artistTracksCompilation.add(track);
								}
							}
						}
					}
				}
			} else {
				artistTracksCompilation = tdb.getTrackFromArtistData(null,trackCompilation);
			}
			if (mlistener != null) {
				mlistener.onActionMenuClick(v, artistTracksCompilation, trackCompilation);
			}
		}
	};

	/**
	 * The track menu always receives a list holding just the tapped track.
	 */
	private OnClickListener mTrackMenuListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			ArrayList<TrackData> track_list = new ArrayList<TrackData>();
			int pos = (Integer) v.getTag();
			TrackData track = (TrackData) getItem(pos);
			track_list.add(track);
			if (mlistener != null) {
				mlistener.onActionMenuClick(v, track_list, track);
			}
		}
	};

	/**
	 * LRU cache of artwork tasks keyed by artist, album or search-card id, counted per entry,
	 * holding up to 32 of them.
	 */
	private LruCache<String, LoadArtworkTask> mArtworkCache = new LruCache<String, LoadArtworkTask>(ARTWORK_CACHE_NUM) {
		@Override
		protected void entryRemoved(boolean evicted,
				String key, 
				LoadArtworkTask oldValue,
				LoadArtworkTask newValue) {
			try {
				Bitmap bitmap = oldValue.getBitmap();
				if (bitmap != null) {
					// The shared placeholder is never recycled, since every failed load returns
					// that same bitmap.
					if (bitmap != mArtworkNOJacket) {
						bitmap.recycle();
					}
				}
				// Only capacity evictions and evictAll cancel a pending task; explicit removes
				// leave cancelling to the caller.
				if (evicted) {
					oldValue.cancel(true);
				}
			} catch (Exception e) {
			}
		}
	};

	/**
	 * Loads, scales and delivers one artwork bitmap to every view registered with setView, on the
	 * thread pool.
	 */
	class LoadArtworkTask extends AsyncTask<Void, Void, Bitmap> {
		public LoadArtworkTask(String id, String albumDbId, long msid,
				String path, TrackData trackData) {
			mId = id;
			this.albumDbId = albumDbId;
			mMsid = msid;
			mPath = path;
			mBitmap = null;
			data = trackData;
		}

		public void setView(ImageView view) {
			mViews.add(view);
		}

		/**
		 * Returns true only when the view was registered and it was the last one, which getArtwork
		 * takes as the signal to cancel the task.
		 */
		public boolean removeView(ImageView view) {
			if (mViews.remove(view) && mViews.size() == 0) {
				return true;
			}
			return false;
		}

		public Bitmap getBitmap() {
			if (mBitmap != null) {
				return mBitmap;
			}
			return null;
		}

		/**
		 * Reads MediaStore album art for mMsid from the external album-art content URI, returning
		 * null when the lookup throws.
		 */
		private Bitmap getBitmapByAlbumId(long albumId) {
			Bitmap artworkTemp1 = null;

			try {
				Uri sArtworkUri = Uri
						.parse("content://media/external/audio/albumart");
				Uri smUri4 = ContentUris.withAppendedId(sArtworkUri, mMsid);
				artworkTemp1 = MediaStore.Images.Media
						.getBitmap(mContentResolver, smUri4);
			} catch (Exception ex) {
				artworkTemp1 = null;
				ex.printStackTrace();
			}
			return artworkTemp1;
		}

		/**
		 * Returns the full-size jacket for albumDbId, memoized in albumArtMap, where a Bitmap is a
		 * hit and "" records that none was found. The first track with a local path is tried
		 * first, then the first track with a media source, then the mPath image file.
		 */
		private Bitmap getAlbumJacket() {
			Bitmap jacket = null;
			if (albumArtMap.containsKey(albumDbId)) {
				Object obj = albumArtMap.get(albumDbId);
				if (obj instanceof String) {
					return null;
				}
				return (Bitmap) obj;
			}
			ArrayList<TrackData> listTrack = mNasDB.getAlbumTrack(null, albumDbId);
			for (TrackData t : listTrack) {
				if (t.sources.get(TrackData.SOURCE_LOCAL) && t.localDirPath != null
						&& t.localFilePath != null) {
					byte[] albumArt = null;
					try {
						mmr.setDataSource(t.localDirPath + "/"
								+ t.localFilePath);
						albumArt = mmr.getEmbeddedPicture();
						Log.d("get album art", "1 bitmap is: " + albumArt);
					} catch (Exception e) {
					}

					if (albumArt != null) {
						jacket = BitmapFactory.decodeByteArray(albumArt, 0,
								albumArt.length);
						albumArtMap.put(albumDbId, jacket);
					} else {
						albumArtMap.put(albumDbId, "");
					}
					// Returns after the first track that has a local path, whether or not it held
					// embedded art, so later tracks are never tried.
					return jacket;
				}
			}
			for (TrackData t : listTrack) {
				if(t.sources.get(TrackData.SOURCE_MEDIA)){
					// A media track uses mPath as an image file when that path contains
					// media_jackets; otherwise it reads the embedded picture of the media file.
					if(mPath != null && !mPath.isEmpty() && mPath.contains("media_jackets")){
						jacket = BitmapFactory
								.decodeFile(mPath);
						if(jacket != null){
							albumArtMap.put(albumDbId, jacket);
						}else{
							albumArtMap.put(albumDbId, "");
						}				
					}else if(t.mediaDirPath != null && t.mediaFilePath != null){
						byte[] albumArt = null;
						try {
							mmr.setDataSource(t.mediaDirPath + "/"
									+ t.mediaFilePath);
							albumArt = mmr.getEmbeddedPicture();
							Log.d("get album art", "2 bitmap is: " + albumArt);
						} catch (Exception e) {
						}
						if (albumArt != null) {
							jacket = BitmapFactory.decodeByteArray(albumArt, 0,
								albumArt.length);
							albumArtMap.put(albumDbId, jacket);
						} else {
							albumArtMap.put(albumDbId, "");
						}
					}
					return jacket;
				}
			}
			
			// Reached only when no track had a local path or a media source; mPath is then decoded
			// as an image file if set.
			if (mPath != null && !mPath.isEmpty()) {
				jacket = BitmapFactory.decodeFile(mPath);
			}
			if (jacket != null) {
				albumArtMap.put(albumDbId, jacket);
			} else {
				albumArtMap.put(albumDbId, "");
			}
			return jacket;
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			Bitmap bitmap = null;

			try {
				// A failed acquire cancels the task and returns without releasing, because no
				// permit was taken.
				mLoadImageSemaphore.acquire();
			} catch (Exception e) {
				cancel(true);
				return null;
			}

			// For an artist with more than one album, the jacket of the first album in the
			// preferred sort order is loaded instead; the cache key mId is unchanged.
			if (data != null) {
				if (data.ArtistAlbumCount > 1) {
					ArrayList<TrackData> albums = new ArrayList<>();
					for (String artistId : data.mListArtistId) {
						ArrayList<TrackData> listAlbum = mNasDB
								.getAlbumFromArtistID(null, artistId);
						albums.addAll(listAlbum);
					}

					ArrayList<TrackData> albumlist = new ArrayList<TrackData>();
					for (TrackData album : albums) {
						// Sorting sau khi đọc từ DB nên phải kiểm tra album đã tồn tại hay chưa
						boolean isExist = false;
						for (TrackData t : albumlist) {
							if (album.DBAlbumId.equals(t.DBAlbumId)) {
								isExist = true;
								break;
							}
						}
						if (!isExist) {
							albumlist.add(album);
						}
					}

					if (albumlist.size() > 0) {
						int albumsortTypeReleaseDate = 2;
						if (mMyPref.getSortAlbum() == albumsortTypeReleaseDate) {
							TrackDataSorter.sortByReleaseDate(albumlist);
						} else {
							TrackDataSorter.sort(albumlist, Order.Kana);
						}
						albumDbId = albumlist.get(0).DBAlbumId;
						mPath = albumlist.get(0).Artwork;
					}
				}

			}
			try {
				if (!isCancelled()) {
					if (!isCancelled()) {
						// Lowers the priority of the pool thread doing the decode so it competes
						// less with the UI thread.
						Process.setThreadPriority(Process.THREAD_PRIORITY_LOWEST);

						bitmap = getAlbumJacket();
						if (bitmap == null) {
							if (isCancelled()) {
								throw new Exception();
							}
						}
						if (!isCancelled()) {
							if (bitmap != null) {
								int widthSource = bitmap.getWidth();
								int heightSource = bitmap.getHeight();
								if (widthSource == 0 || heightSource == 0) {
									bitmap = Bitmap.createBitmap(bitmap);
								} else {
									// The scale keeps the aspect ratio, shrinks the longer edge to
									// 160 and never enlarges: a 500 by 400 image gives max(3.125,
									// 2.5, 1) = 3.125 and becomes 160 by 128.
									double scale = Math
											.max(Math.max(widthSource * 1.0
													/ ARTWORK_SIZE,
													heightSource * 1.0
															/ ARTWORK_SIZE),
													1);
									bitmap = Bitmap.createScaledBitmap(bitmap,
											(int) (widthSource / scale),
											(int) (heightSource / scale), true);
								}
								// createScaledBitmap returns the source itself when no scaling is
								// needed; the copy keeps the bitmap held in albumArtMap from being
								// recycled later through the cache.
								if (bitmap == albumArtMap.get(albumDbId)) {
									bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, false);
								}
							}
						} else {
							throw new Exception();
						}

					} else {
						throw new Exception();
					}
				} else {
					throw new Exception();
				}

			} catch (Exception e) {
			} catch (OutOfMemoryError e) {
				System.gc();
			}

			// Cancellation, any exception or an out-of-memory error all end here with the shared
			// placeholder as the result.
			if (bitmap == null) {
				bitmap = mArtworkNOJacket;
			}
			// Released on every path that acquired the permit, so the next waiting task can start
			// decoding.
			mLoadImageSemaphore.release();
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			try {
				synchronized (mArtworkCache) {
					// Set under the cache lock so getArtwork sees either a finished bitmap or a
					// task that will still update the views it adds.
					mBitmap = result;
					int cnt = 0;
					for (ImageView view : mViews) {
						// A view whose tag has changed since it was registered has been rebound to
						// another id and is left alone.
						if (view.getTag().equals(mId)) {

							view.setImageBitmap(result);
							view.setVisibility(View.VISIBLE);
							cnt++;
						}
					}
					// When no view still wants the image, the entry is dropped and entryRemoved
					// recycles its bitmap unless it is the placeholder.
					if (cnt == 0) {
						mArtworkCache.remove(mId);
					}
				}
			} catch (Exception e) {
			}
			try {
				mGcCounter++;
				if (mGcCounter % 10 == 0) {
					System.gc();
				}
			} catch (Exception e) {
			}
		}

		private List<ImageView> mViews = new ArrayList<ImageView>();
		private String mId = null;
		private String albumDbId = null;
		private String mPath = null;
		private long mMsid = -1;
		private Bitmap mBitmap = null;
		private TrackData data = null;
	}

	/**
	 * Memo for getAlbumJacket keyed by album id; values are a Bitmap or "" for no art, so the map
	 * is raw.
	 */
	private Map albumArtMap = new HashMap<String, Bitmap>();
	MediaMetadataRetriever mmr;

	/* shows a popup menu to web-search the album or artist. */
	private void Search(View anchorView, String Album, String Artist) {
		// Builds a popup with album and artist web-search entries; the chosen term is sent as the
		// query of a web-search intent.
		final String mALbum = Album;
		final String mArtist = Artist;

		PopupMenu popup = new PopupMenu(mContext, anchorView);
		MenuInflater inflater = popup.getMenuInflater();
		inflater.inflate(R.menu.wordsearch, popup.getMenu());
		
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem item) {
				String strURL = null;
				Intent intent = null;
				if (item.getItemId() == R.id.action_search_album) {
					strURL = mALbum;
				}
				if (item.getItemId() == R.id.action_search_artist) {
					strURL = mArtist;
				}

				// A menu item other than the two search entries gives no term, so no intent is
				// started.
				if(strURL!=null)
				{   
					intent = new Intent();
					intent.setAction(Intent.ACTION_WEB_SEARCH);
					intent.putExtra(SearchManager.QUERY,strURL);
					mContext.startActivity(intent);
					
				}
				return true;
			}
		});
		// An entry is disabled when its term is null or empty; the artist entry is also disabled
		// for the generic unknown string.
		if(mALbum == null || mALbum.equals("")){
			popup.getMenu().findItem(R.id.action_search_album).setEnabled(false);
		}else
		{
			popup.getMenu().findItem(R.id.action_search_album).setEnabled(true);
		}
		if(mArtist == null || mArtist.equals("") || mArtist.equals(mResources.getString(R.string.unknown))){
			popup.getMenu().findItem(R.id.action_search_artist).setEnabled(false);
		}else
		{
			popup.getMenu().findItem(R.id.action_search_artist).setEnabled(true);
		}
		popup.show();
	}
	
	/**
	 * Returns the position of the header for section in the indexed modes, or the list size when
	 * none matches or an exception is caught. Other modes map section 0 to the top and every other
	 * section to the end.
	 */
	@Override
	public int getPositionForSection(int section) {
		try {
			if (!isDispIndexLabel()) {
				return section != 0 ? mIndexPathList.size() : 0;
			}
			for (int i = 0; i < mIndexPathList.size(); i++) {
				IndexPath indexpath = mIndexPathList.get(i);
				if (indexpath.isHeader() && indexpath.section == section) {
					return i;
				}
			}
		} catch (Exception e) {
		}
		return mIndexPathList.size();
	}

	/**
	 * Returns the section of the last header at or before position; unindexed modes always give 0,
	 * and an out-of-range position gives the last section seen before the loop failed.
	 */
	@Override
	public int getSectionForPosition(int position) {
		int section = 0;
		try {
			if (!isDispIndexLabel()) {
				return 0;
			}
			for (int i = 0; i <= position; i++) {
				IndexPath indexpath = mIndexPathList.get(i);
				if (indexpath.isHeader()) {
					section = indexpath.section;
				}
			}
		} catch (Exception e) {
		}
		return section;
	}

	/**
	 * Indexed modes return the header items as sections, one per initial or year; other modes
	 * return a single empty label.
	 */
	@Override
	public Object[] getSections() {
		if (isDispIndexLabel()) {
			return mSectionList.toArray();
		}
		String sectionsArray[] = new String[1];
		sectionsArray[0] = "";
		return sectionsArray;
	}

	/**
	 * Only artist, album and track lists have headers built per initial or year, so only they
	 * drive the fast-scroll index.
	 */
	private boolean isDispIndexLabel() {
		return (mType == creater_adpter_type.artist
				|| mType == creater_adpter_type.album
				|| mType == creater_adpter_type.track);
	}

	/**
	 * Finds the position of the first row in mRowList[0] whose sort key matches the prefix nm.
	 * Returns -1 for no match, the list size when the row has no IndexPath, and 0 when an
	 * exception is caught.
	 */
	public int prefixSearch(String nm) {
		try {
			Order order = Order.Title;
			order = mType == creater_adpter_type.artist ? Order.Artist : order;
			order = mType == creater_adpter_type.album ? Order.Album : order;
			order = mType == creater_adpter_type.track ? Order.Title : order;
			int row = TrackDataSorter.prefixSearch(mRowList.get(0), nm, order);
			if (row < 0)
				return -1;
			for (int i = 0; i < mIndexPathList.size(); i++) {
				IndexPath indexpath = mIndexPathList.get(i);
				// Only section 0 rows are compared, which matches the single row list built by the
				// artist, album and track modes.
				if (indexpath.row == row && indexpath.section == 0) {
					return i;
				}
			}
			return mIndexPathList.size();
		} catch (Exception e) {
		}
		return 0;
	}
}
