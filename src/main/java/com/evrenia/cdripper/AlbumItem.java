/*
 * Holds the editable album metadata and the per-track list for one disc, built from the disc's
 * table of contents. The constructor makes one TrackItem per first-session track, fills in
 * placeholder names through SetDefaultData, then preselects tracks for ripping. It leaves out data
 * tracks and, when saving locally, tracks whose files already exist. setCddbData later overwrites
 * the placeholders with lookup results, and mDefaultSetting records whether the names are still
 * placeholders. The album length is summed from the tracks' frame counts.
 */
package com.evrenia.cdripper;

import android.content.Context;

import com.evrenia.cddb.CddbAlbumInfo;
import com.evrenia.cdreco.MyPreferences;
import com.evrenia.oddcore.CddaInfo;
import com.evrenia.util.MiscFunc;

import java.io.File;
import java.io.FilenameFilter;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jp.wellavio.cdreco.R;

public class AlbumItem implements Serializable {
    public String mAlbumName;
    public String mArtistName;
    public boolean mCompilation;
    public int mDiscTotal;
    public int mDiscNo;
    public boolean mJacket;
    public List<TrackItem> mTrackItemList;
    public boolean mDefaultSetting;
    /**
     * Position in mTrackItemList of the track being played; -1 marks none and matches no list row.
     */
    public int mPlayingTrack = -1;
    public boolean isInputDB = false;

    public String mCDJorunalAlbumNameKana;
    public String mUserAlbumNameKana;
    public String mKcd;
    public String mCDJorunalArtistKana;
    public String mUserArtistKana;
    public String mCDJorunalReleaseDate;
    public String mUserReleaseDate;

    public AlbumItem() {
    }

    /**
     * Builds the track list in disc order, so list position i corresponds to cddaInfo.tracks[i]
     * for first-session tracks.
     */
    public AlbumItem(Context context, CddaInfo cddaInfo) {
        MyPreferences pref = new MyPreferences(context);
        int tracks = cddaInfo.numSession1Track();
        this.mTrackItemList = new ArrayList<TrackItem>();
        for (int i = 0; i < tracks; i++) {
            TrackItem trackItem = new TrackItem(cddaInfo.tracks[i]);
            this.mTrackItemList.add(trackItem);
        }

        // Must run after the list exists, since it loops over mTrackItemList to name each track.
        SetDefaultData(context);

        String path;
        if (pref.isSaveToSDCard()) {
            path = pref.getMusicSDCardRootPath() + "/cdreco";
        } else {
            path = pref.GetMusicRootPath() + "/cdreco";
        }

        File rootPath = new File(path);
        for (int i = 0; i < tracks; i++) {
            TrackItem trackItem = this.mTrackItemList.get(i);
            trackItem.mDownloadCheck = true;

            if (trackItem.mDataTrack) {
                trackItem.mDownloadCheck = false;
            } else if (pref.GetSaveDevice() == MyPreferences.SaveDevice.SaveDevice_Local) {
                // Looks for directories under the cdreco root whose names begin with the disc's
                // TOC hash; File.listFiles returns null when the root is not a directory or cannot
                // be read, hence the null check.
                File[] dirs = rootPath.listFiles(getFileRegexFilter(String.format("^%s.*$", cddaInfo.GetTOCHash())));
                if (dirs != null) {
                    for (File dir : dirs) {
                        if (dir.isDirectory()) {
                            // A track counts as already ripped if one of those directories holds a
                            // file that starts with its two-digit number and ends in .m4a or
                            // .flac; for track 3 the pattern is ^03.*\.(m4a|flac)$, which matches
                            // 03 Title.flac but not 3 Title.flac.
                            File[] files = dir.listFiles(getFileRegexFilter(String.format("^%02d.*\\.(m4a|flac)$", trackItem.mTrackNo)));
                            if (files != null && files.length != 0) {
                                // One match is enough to clear the check, so the search over
                                // directories stops.
                                trackItem.mDownloadCheck = false;
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    /** Fills the album from a disc lookup's answer, over the placeholders; null keeps them. */
    public void setCddbData(Context context, CddbAlbumInfo albumInfo) {

        // タイトルなどの処理
        SetDefaultData(context);
        // With no lookup result the placeholders from SetDefaultData remain and mDefaultSetting
        // stays true.
        if (albumInfo != null) {
            // アルバムタイトル
            this.mAlbumName = albumInfo.title;
            // Multi-disc sets get the disc position appended: title Best, discNo 2 and discTotal 3
            // give Best (2/3).
            if(albumInfo.discTotal >= 2)
                this.mAlbumName = this.mAlbumName + " (" + albumInfo.discNo + "/" + albumInfo.discTotal + ")";
            // アーティスト名
            this.mArtistName = albumInfo.artist;
            // 複数アーティスト
            this.mCompilation = albumInfo.compilation;
            // ディスク枚数
            this.mDiscTotal = 1;
            // Disc number and total are reset to 1 here, so the disc position survives only in the
            // album name.
            this.mDiscNo = 1;

            // ジャケット取得
            this.mJacket = albumInfo.jacket;

            for (TrackItem trackItem : this.mTrackItemList) {
                // Tracks are matched to lookup entries by mIndex, not by list position; a track
                // past the lookup's track count gets empty strings instead of its placeholder
                // name.
                int index = trackItem.mIndex;
                if (index < albumInfo.numTrack()) {
                    // トラックの曲タイトル
                    trackItem.mTitle = albumInfo.tracks[index].title;
                    // トラックのアーティスト名
                    trackItem.mArtist = albumInfo.tracks[index].artist;
                    // ジャンル名
                    trackItem.mGenre = albumInfo.tracks[index].genre;
                    // 西暦
                    trackItem.mYear = albumInfo.tracks[index].year;
                    // GN生成ID
                    trackItem.mGnid = albumInfo.tracks[index].gnid;
                    //GN Audio ID
                    trackItem.mGnxd = albumInfo.tracks[index].gnxd;
                    //ISRC
                    trackItem.mIsrc = albumInfo.tracks[index].isrc;
                } else {
                    // トラックの曲タイトル
                    trackItem.mTitle = "";
                    // トラックのアーティスト名
                    trackItem.mArtist = "";
                    // ジャンル名
                    trackItem.mGenre = "";
                    // 西暦
                    trackItem.mYear = "";
                    // GN生成ID
                    trackItem.mGnid = "";
                    //GN Audio ID
                    trackItem.mGnxd = "";
                    //ISRC
                    trackItem.mIsrc = "";
                }
            }

            this.mDefaultSetting = false;
        }
    }

    /**
     * The placeholder album name is the current time in the default locale, so calls a minute
     * apart give different names. Each track becomes the localized track string plus its number.
     */
    public void SetDefaultData(Context context) {
        // アルバム名は日時
        SimpleDateFormat f = new SimpleDateFormat("yyyy.MM.dd HH:mm", Locale.getDefault());
        this.mAlbumName = f.format(new Date());
        this.mArtistName = "";
        this.mCompilation = false;
        this.mDiscTotal = 1;
        this.mDiscNo = 1;
        this.mJacket = false;
        for (TrackItem trackItem : this.mTrackItemList) {
            trackItem.mTitle = context.getString(R.string.track) + " " + trackItem.mTrackNo;
            trackItem.mArtist = "";
            trackItem.mGenre = "";
            trackItem.mYear = "";
            trackItem.mGnid = "";
            trackItem.mGnxd = "";
        }
        this.mDefaultSetting = true;
    }

    /**
     * Adds the frame counts of audio tracks only, so data tracks add nothing to the album length.
     */
    public int getTotalTime() {
        int time = 0;
        for (TrackItem trackItem : this.mTrackItemList) {
            if (!trackItem.mDataTrack) {
                time += trackItem.mTime;
            }
        }
        return time;
    }

    public String DurationStr() {
        return MiscFunc.DurationStr(getTotalTime());
    }


    public int getTrackCount() {
        return this.mTrackItemList.size();
    }

    /**
     * String.matches needs the whole file name to match the pattern, not just part of it.
     */
    private static FilenameFilter getFileRegexFilter(final String regex) {
        return new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                return filename.matches(regex);
            }
        };
    }
}
