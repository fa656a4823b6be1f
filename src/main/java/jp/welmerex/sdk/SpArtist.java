package jp.welmerex.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import com.valvotia.android.sdk.Artist;

/**
 * 歌手情報<br>
 * <br>
 * 歌手の、ID, 名前の情報を提供するクラス。<br>
 * 
 */
public class SpArtist implements Parcelable {
	/**
	 * The parcel holds only the wrapped Artist, written by writeToParcel and read back by the
	 * protected constructor.
	 */
	public static final Creator<SpArtist> CREATOR = new Creator<SpArtist>() {
		public SpArtist createFromParcel(Parcel in) {
			return new SpArtist(in);
		}
		public SpArtist[] newArray(int size) {
			return new SpArtist[size];
		}
	};

	private Artist artist;

	/**
	 * デフォルトコンストラクタ。未定義の値(null)で初期化。
	 */
	public SpArtist() {
		// Built with no fields set; the getters turn null fields into empty strings.
		artist = new Artist.Builder().build();
	}

	/**
	 * @param artist ValvoTia SDK の Artist
	 */
	public SpArtist(Artist artist) {
		this.artist = artist;
	}

	/**
	 * @param parcel パーセル
	 */
	protected SpArtist(Parcel parcel) {
		// Artist's class loader is needed so readParcelable can find its creator; the read order
		// must match writeToParcel.
		artist = (Artist) parcel.readParcelable(Artist.class.getClassLoader());
	}

	/* (非 Javadoc)
	 * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(artist, flags);
	}

	/**
	 * @return ValvoTia SDK の Artist
	 */
	public Artist getArtist() {
		return artist;
	}

	/**
	 * 歌手IDを取得(PETiTLYRiCSの歌手ID)。<br>
	 * 未定義の場合(null)は空文字を返す。
	 * 
	 * @return 歌手ID
	 */
	public String getId() {
		return emptyIfNull(artist.artistId);
	}

	/**
	 * 歌手IDを設定(PETiTLYRiCSの歌手ID)。
	 * 
	 * @param artistId 歌手ID
	 */
	public void setId(String artistId) {
		// The builder starts from the current Artist so its other fields are kept; the field is
		// then reassigned to the built object.
		this.artist = new Artist.Builder(this.artist).setArtistId(artistId)
				.build();
	}

	/**
	 * 歌手名を取得。<br>
	 * 未定義の場合(null)は空文字を返す。
	 * 
	 * @return 歌手名
	 */
	public String getName() {
		return emptyIfNull(artist.artistName);
	}

	/**
	 * 歌手名を設定。
	 * 
	 * @param artistName 歌手名
	 */
	public void setName(String artistName) {
		this.artist = new Artist.Builder(this.artist)
				.setArtistName(artistName).build();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * 順序を取得。
	 * 
	 * @return 無効なインデックスを表す負数( -1 )
	 */
	public int getOrder() {
		// Order is not stored: this always returns -1 and setOrder ignores its argument.
		return -1;
	}

	/**
	 * 順序を設定
	 * 
	 * @param order 順序
	 */
	public void setOrder(int order) {
		// nothing.
	}

	/**
	 * Example: null gives "", "abc" stays "abc".
	 */
	private static String emptyIfNull(String input) {
		return input == null ? "" : input;
	}
}
