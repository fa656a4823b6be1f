/*
 * Wraps a Song from the com.valvotia SDK so it can be passed as a Parcelable and read or changed
 * through getters and setters. Each setter seeds a Song.Builder from the current song, changes one
 * field, builds, and stores the result back in the wrapped field. Getters adapt the stored values:
 * null strings become "", date strings are parsed by SpUtils into Calendar values, and the
 * kashiMesse string becomes a boolean. Parceling writes and reads the wrapped song and nothing
 * else.
 */
package jp.welmerex.sdk;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.valvotia.android.sdk.Song;

import java.util.Calendar;
import java.util.Date;

/**
 * 歌詞の配信契約を行い、歌詞データの検索およびダウンロードに成功した楽曲を表すクラスです。<br/>
 * SpSongは{@link com.valvotia.android.sdk.Song}のラッパークラスです。
 */
public class SpSong implements Parcelable
{
    /**
     * Reassigned by every setter to a freshly built Song, so the getters always read the latest
     * builder result.
     */
    private Song song;

    public SpSong(Song song)
    {
        this.song = song;
    }
    public SpSong()
    {
        // Fields start with whatever defaults Song.Builder gives when nothing is set.
        this(new Song.Builder().build());
    }

    /**
     * Parcelのコンストラクター
     * @param source パーセルのインスタンス、デシリアライズされる
     */
    protected SpSong(Parcel source)
    {
        // Must mirror writeToParcel: a single Parcelable read with Song's class loader, so the SDK
        // class can be found when unparceling.
        this.song = (Song)source.readParcelable(Song.class.getClassLoader());
    }

    /**
     * Parcelableの実装
     */
    @Override
    public int describeContents()
    {
        // 0 means the parcel carries no special objects such as file descriptors.
        return 0;
    }

    /**
     * Parcelableの実装
     * @param dest パーセルのインスタンス、シリアライズされる
     * @param flags パーセルのフラグ
     */
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // The wrapped song is the only thing written; any new field on SpSong must be written here
        // and read in the Parcel constructor in the same order.
        dest.writeParcelable(this.song, flags);
    }

    // static final  Parcelable クラスの静的な汎用のファクトリを通してデサリアライズ
    public static final Creator<SpSong> CREATOR = new Creator<SpSong>()
    {
        @Override
        public SpSong createFromParcel(Parcel source)
        {
            // Delegates to the protected Parcel constructor, which reads the song back.
            return new SpSong(source);
        }

        @Override
        public SpSong[] newArray(int size)
        {
            return new SpSong[size];
        }
    };

    /**
     * 楽曲本体を取得します。
     * @return 楽曲本体
     */
    public Song getSong()
    {
        return song;
    }

    // 末尾には互換用のゲッター・セッターを用意します

    /**
     * 楽曲のグループに含まれるインデックスを取得します。(互換用)
     * @return 楽曲のインデックス
     */
    public int getOrder()
    {
        return this.song.order;
    }

    /**
     * 楽曲のグループに含まれるインデックスを設定します。(互換用)
     * @param value 楽曲のインデックス
     */
    public void setOrder(int value)
    {
        // Same pattern as every setter: copy the current song into a builder, replace one field,
        // build, and reassign.
        this.song = new Song.Builder(this.song).setOrder(value).build();
    }

    /**
     * 楽曲のIDを取得します。(互換用)
     * @return 楽曲のID
     */
    public String getLyricsId()
    {
        // emptyIfNull lets callers get "" rather than null when the ID was never set.
        return emptyIfNull(this.song.lyricsId);
    }

    /**
     * 楽曲のIDを設定します。(互換用)
     * @param value 楽曲のID
     */
    public void setLyricsId(String value)
    {
        this.song = new Song.Builder(this.song).setLyricsId(value).build();
    }

    /**
     * 楽曲のタイトルを取得します。(互換用)
     * @return 楽曲のタイトル
     */
    public String getTitle()
    {
        return emptyIfNull(this.song.title);
    }

    /**
     * 楽曲のタイトルを設定します。(互換用)
     * @param value 楽曲のタイトル
     */
    public void setTitle(String value)
    {
        this.song = new Song.Builder(this.song).setTitle(value).build();
    }

    /**
     * 歌手名を取得します。(互換用)
     * @return 歌手名
     */
    public String getArtist()
    {
        return emptyIfNull(this.song.artist);
    }

    /**
     * 歌手名を設定します。(互換用)
     * @param value 歌手名
     */
    public void setArtist(String value)
    {
        this.song = new Song.Builder(this.song).setArtist(value).build();
    }

    /**
     * 歌手のIDを取得します。(互換用)
     * @return 歌手のID
     */
    public String getArtistId()
    {
        return emptyIfNull(this.song.artistId);
    }

    /**
     * 歌手のIDを設定します。(互換用)
     * @param value 歌手のID
     */
    public void setArtistId(String value)
    {
        this.song = new Song.Builder(this.song).setArtistId(value).build();
    }

    /**
     * アルバム名を取得します。(互換用)
     * @return アルバム名
     */
    public String getAlbum()
    {
        return emptyIfNull(this.song.album);
    }

    /**
     * アルバム名を設定します。(互換用)
     * @param value アルバム名
     */
    public void setAlbum(String value)
    {
        this.song = new Song.Builder(this.song).setAlbum(value).build();
    }

    /**
     * 曲の再生時間を取得します。(互換用)
     * @return 再生時間
     */
    public int getDuration()
    {
        // The cast keeps only an int; a duration stored in a wider type is narrowed here.
        return (int)this.song.duration;
    }

    /**
     * 曲の再生時間を設定します。(互換用)
     * @param value 再生時間
     */
    public void setDuration(int value)
    {
        this.song = new Song.Builder(this.song).setDuration(value).build();
    }

    /**
     * 曲のリリース日を取得します。(互換用)
     * @return リリース日
     */
    public Calendar getReleaseDate()
    {
        // Starts from the current time, so a null releaseDate, or a string that does not parse as
        // yyyy-MM-dd, returns "now" instead of null.
        Calendar value = Calendar.getInstance();
        if(this.song.releaseDate != null) {
            Date date = SpUtils.parseDate(this.song.releaseDate);
            if(date != null) {
                value.setTime(date);
            }
        }
        return value;
    }

    /**
     * 曲のリリース日を設定します。(互換用)
     * @param value リリース日
     */
    public void setReleaseDate(Calendar value)
    {
        // A null Calendar is passed on as a null Date, which clears the stored release date.
        setReleaseDate(value == null ? null : value.getTime());
    }

    /**
     * 曲のリリース日を設定します。(互換用)
     * @param value リリース日
     */
    public void setReleaseDate(Date value)
    {
        // Stored through formatDate as yyyy-MM-dd, so any time of day is dropped and reads back as
        // the start of that day in the default time zone.
        this.song = new Song.Builder(this.song).setReleaseDate(value == null ? null : SpUtils.formatDate(value)).build();
    }

    private static boolean isInvalidDate(Calendar value)
    {
        int year  = value.get(Calendar.YEAR);
        int month = value.get(Calendar.MONTH) + 1;
        int date  = value.get(Calendar.DATE);

        return year == 2999 && month == 12 && date == 31;
    }

    /**
     * 曲の作曲者名を取得します。(互換用)
     * @return 作曲者名
     */
    public String getComposer()
    {
        return emptyIfNull(this.song.composer);
    }

    /**
     * 曲の作曲者名を設定します。(互換用)
     * @param value 作曲者名
     */
    public void setComposer(String value)
    {
        this.song = new Song.Builder(this.song).setComposer(value).build();
    }

    /**
     * 曲の作詞者名を取得します。(互換用)
     * @return 作詞者名
     */
    public String getWriter()
    {
        return emptyIfNull(this.song.writer);
    }

    /**
     * 曲の作詞者名を設定します。(互換用、値は反映されません)
     * @param value 作詞者名
     */
    public void setWriter(String value)
    {
        this.song = new Song.Builder(this.song).build();
    }

    /**
     * 楽曲のJANコードを取得します。(互換用)
     * @return JANコード
     */
    public String getJancode()
    {
        return emptyIfNull(this.song.jancode);
    }

    /**
     * 楽曲のJANコードを設定します。(互換用)
     * @param value JANコード
     */
    public void setJancode(String value)
    {
        this.song = new Song.Builder(this.song).setJancode(value).build();
    }

    /**
     * 歌詞の入稿者IDを取得します。(互換用)
     * @return 入稿者ID
     */
    public String getPostUserId()
    {
        // Unlike the other string getters, this returns the raw value and can return null.
        return this.song.postUserId;
    }

    /**
     * 歌詞の入稿者IDを設定します。(互換用)
     * @param value 入稿者ID
     */
    public void setPostUserId(String value)
    {
        this.song = new Song.Builder(this.song).setPostUserId(value).build();
    }

    /**
     * 歌詞の入稿者名を取得します。(互換用)
     * @return 入稿者名
     */
    public String getPostUserName()
    {
        return emptyIfNull(this.song.postUserName);
    }

    /**
     * 歌詞の入稿者名を設定します。(互換用)
     * @param value 入稿者名
     */
    public void setPostUserName(String value)
    {
        this.song = new Song.Builder(this.song).setPostUserName(value).build();
    }

    /**
     * 歌詞の入稿日時を取得します。(互換用)
     * @return 入稿日時
     */
    public Calendar getPostDate()
    {
        // Same fallback as getReleaseDate: a missing or unparsable uploadDate yields the current
        // time.
        Calendar value = Calendar.getInstance();
        if(this.song.uploadDate != null) {
            Date date = SpUtils.parseDate(this.song.uploadDate);
            if(date != null) {
                value.setTime(date);
            }
        }
        return value;
    }

    /**
     * 歌詞の入稿日時を設定します。(互換用)
     * @param value 入稿日時
     */
    public void setPostDate(Calendar value)
    {
        setPostDate(value == null ? null : value.getTime());
    }

    /**
     * 歌詞の入稿日時を設定します。(互換用)
     * @param value 入稿日時
     */
    public void setPostDate(Date value)
    {
        // uploadDate uses the date-only format, so the hour and minute of the post are lost on
        // write.
        this.song = new Song.Builder(this.song).setUploadDate(value == null ? null : SpUtils.formatDate(value)).build();
    }

    /**
     * 楽曲の歌詞提供元を取得します。(互換用)
     * @return 歌詞提供元
     */
    public boolean hasKashimesse()
    {
        // Only the exact string "0" gives false; null or any other value, for example "1" or "2",
        // gives true.
        return !"0".equals(this.song.kashiMesse);
    }

    /**
     * 楽曲の歌詞提供元を設定します。(互換用)
     * @param value 歌詞提供元
     */
    public void setKashimesseFlag(boolean value)
    {
        // Writes "1" or "0", which hasKashimesse reads back as true or false.
        this.song = new Song.Builder(this.song).setKashiMesse(value ? "1" : "0").build();
    }

    /**
     * 当日累計再生数を取得します。(互換用)
     * @return 当日累計再生数
     */
    public int getDailyCount()
    {
        return this.song.viewCount;
    }

    /**
     * 当日累計再生数を設定します。(互換用)
     * @param value 当日累計再生数
     */
    public void setDailyCount(int value)
    {
        // Negative counts are clamped, so -5 is stored as 0.
        this.song = new Song.Builder(this.song).setViewCount(Math.max(value, 0)).build();
    }

    /**
     * 利用可能な歌詞の種類を取得します。(互換用)
     * @return 利用可能な歌詞の種類
     */
    public SpLyricsType getAvailableLyricsType()
    {
        return SpLyricsType.getInstance(this.song.availableLyricsType);
    }

    /**
     * 利用可能な歌詞の種類を設定します。(互換用)
     * @param value 利用可能な歌詞の種類
     */
    public void setAvailableLyricsType(SpLyricsType value)
    {
        // A null type clears the field; otherwise the type's getValue result is stored.
        this.song = new Song.Builder(this.song).setAvailableLyricsType(value == null ? null : value.getValue()).build();
    }

    /**
     * 歌詞に付与されている制限情報を取得します。(互換用)
     * @return 歌詞に付与されている制限
     */
    public SpLyricsRestriction getLyricsRestriction()
    {
        return SpLyricsRestriction.getInstance(this.song.copyright);
    }

    /**
     * 歌詞に付与されている制限情報を設定します。(互換用、何も行いません)
     * @param value 歌詞に付与されている制限
     */
    public void setLyricsRestriction(SpLyricsRestriction value)
    {
    }

    /**
     * カラオケシステムに送信するデータを取得します。(互換用)
     * @param context Context
     * @return カラオケシステムに送信するデータ
     */
    public String getPreSingData(Context context)
    {
        // Returns the stored preSingData as is, which can be null.
        return this.song.preSingData;
    }

    private static String emptyIfNull(String value)
    {
        return value == null ? "" : value;
    }
}
