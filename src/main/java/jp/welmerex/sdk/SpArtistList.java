package jp.welmerex.sdk;

import com.valvotia.android.sdk.Artist;
import com.valvotia.android.sdk.ArtistList;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * 歌手一覧情報<br>
 * <br>
 * 複数の歌手情報を提供する(歌手一覧)クラス。<br>
 * <br>
 * 歌手一覧としての名称種別等の情報と、
 * 歌手情報({@link jp.welmerex.sdk.SpArtist SpArtist})クラスのリストを持つ。<br>
 * <br>
 * 以下の規則で{@link java.util.List List}を実装する。
 * <ul>
 * <li><code>null</code> の格納を許可する
 * <li>インデックス指定操作は、失敗を示す例外をスローする
 * <li>{@link #clear()} メソッドは、歌手情報リストを空にする
 * <li>{@link #iterator()}, {@link #listIterator()}, {@link #listIterator(int)},
 * {@link #subList(int, int)} で取得したビューは、元のコレクションに対して反映される
 * <li>{@link #contains(Object)}, {@link #containsAll(Collection)},
 * {@link #indexOf(Object)},
 * {@link #lastIndexOf(Object)}, {@link #remove(Object)},
 * {@link #removeAll(Collection)}, {@link #retainAll(Collection)} メソッドは、
 * 指定されたリスト内の要素に対して equals メソッドを呼び出す
 * </ul>
 * 
 */
public class SpArtistList implements SpList<SpArtist> {

	/* ***************************************************

	  リスト全体の情報

	  ***************************************************/

	/** 歌手一覧の名称種別 */
	private String mName;

	/** 歌手一覧の一覧作成日時 */
	private Calendar mDate;

	/** 歌手一覧の集計開始日時 */
	private Calendar mStartPeriod;

	/** 歌手一覧の集計終了日時 */
	private Calendar mEndPeriod;

	/** マッチした件数 */
	private int mMatchedCount;

	/** リスト内の歌手情報件数 */
	private int mReturnedCount;

	/** 歌手リスト情報取得時に設定された地域名 */
	private String mCountryCode;

	/** 歌手情報配列 */
	private final List<SpArtist> mArtists;

	/**
	 * 歌手リストを空で生成。<br>
	 * リスト内歌手名件数は0件となる。
	 */
	public SpArtistList() {
		this(0);
	}

	/**
	 * 容量を指定して歌手リストを空で生成。<br>
	 * <br>
	 * 引数に指定された値をもとに、リスト内部の配列の容量を初期化する。<br>
	 * リスト内歌手情報件数は0件となる。<br>
	 * 
	 * @param initialCapacity リストの初期容量
	 * @throws IllegalArgumentException 引数が不正な場合
	 */
	public SpArtistList(int initialCapacity) {
		// A negative initialCapacity makes ArrayList throw IllegalArgumentException. Metadata
		// starts as name "", dates null and counts 0; the country code stays null.
		this.mArtists = new ArrayList<SpArtist>(initialCapacity);
		setName("");
		setTimeStamp((Date) null);
		setMatchedCount(0);
		setReturnedCount(0);
		setStartPeriod((Date) null);
		setEndPeriod((Date) null);

	}

	/**
	 * 指定された要素を含むリストを作成。<br>
	 * <br>
	 * 引数に指定された Collection内部のイテレータを用い、
	 * 各要素を歌手リストに内部保持する。<br>
	 * 追加される各要素の順序は、引数に指定されたCollection内部のイテレータで返される順序とする。<br>
	 * リストの件数は、引数で指定されるCollectionの要素数となる。
	 * 
	 * @param collection リストに追加する要素を特定するCollection
	 * @throws NullPointerException 指定されたCollectionがnullの場合
	 */
	public SpArtistList(Collection<? extends SpArtist> collection) {
		// The elements are copied into a new list, so later changes to the argument are not seen
		// here. A null argument throws NullPointerException. Both counts are set to 0 whatever the
		// collection size, so returnedCount is not size().
		this.mArtists = new ArrayList<SpArtist>(collection);
		setName("");
		setTimeStamp((Date) null);
		setMatchedCount(0);
		setReturnedCount(0);
		setStartPeriod((Date) null);
		setEndPeriod((Date) null);
	}

	/**
	 * @param list ValvoTia SDK の ArtistList
	 */
	public SpArtistList(ArtistList list) {
		// Each Artist is wrapped in a new SpArtist. A null date field stays null rather than being
		// parsed. Negative counts from the list are stored as 0.
		this.mArtists = new ArrayList<SpArtist>(list.size());
		for (Artist l : list) {
			this.mArtists.add(new SpArtist(l));
		}
		setName(list.name);
		setTimeStamp(list.date != null
				? SpUtils.parseServerTime(list.date)
				: null);
		setMatchedCount(list.matchedCount);
		setReturnedCount(list.returnedCount);
		setStartPeriod(list.startDate != null
				? SpUtils.parseServerTime(list.startDate)
				: null);
		setEndPeriod(list.endDate != null
				? SpUtils.parseServerTime(list.endDate)
				: null);
	}

	/**
	 * 名称種別を取得
	 * 
	 * @return 名称種別文字列。未定義の場合は空文字を返す。
	 */
	public String getName() {
		return mName;
	}

	/**
	 * 名称種別を設定
	 * 
	 * @param name 名称種別。undef の場合は null。
	 */
	public void setName(String name) {
		// Null is stored as "", so getName never returns null.
		if (null == name) {
			this.mName = "";
		} else {
			this.mName = name;
		}
	}

	/**
	 * リストの作成日時を取得。<br>
	 * <br>
	 * 未定義の場合は null を返す。
	 * 
	 * @return リストの作成日時
	 */
	public Calendar getTimeStamp() {
		// Returns the stored Calendar itself, so changes made to it by a caller change this list.
		return this.mDate;
	}

	/**
	 * リストの作成日時を設定
	 * 
	 * @param timeStamp リストの作成日時。undef の場合は null 。
	 */
	public void setTimeStamp(Calendar timeStamp) {
		// Only the instant is copied into a Calendar owned by this list, so later changes to the
		// argument do not show here. The stored Calendar keeps the default time zone, not the
		// argument's. An existing Calendar is reused, not replaced.
		if (null == timeStamp) {
			this.mDate = null;
		} else {
			if (null == this.mDate) {
				this.mDate = Calendar.getInstance();
			}
			this.mDate.setTimeInMillis(timeStamp.getTimeInMillis());
		}
	}

	/**
	 * リストの作成日時を設定
	 * 
	 * @param timeStamp リストの作成日時。undef の場合は null 。
	 */
	public void setTimeStamp(Date timeStamp) {
		// Same rules as the Calendar version; null clears the stored value.
		if (null == timeStamp) {
			this.mDate = null;
		} else {
			if (null == this.mDate) {
				this.mDate = Calendar.getInstance();
			}
			this.mDate.setTime(timeStamp);
		}
	}

	/**
	 * 歌手リスト情報の集計開始日時を取得。<br>
	 * <br>
	 * 未定義の場合は null を返す。
	 * 
	 * @return 歌手リスト情報の集計開始日時
	 */
	public Calendar getStartPeriod() {
		return this.mStartPeriod;
	}

	/**
	 * 歌手リスト情報の集計開始日時を設定
	 * 
	 * @param date 歌手リスト情報の集計開始日時。undef の場合は null 。
	 */
	public void setStartPeriod(Calendar date) {
		// Same copying rules as setTimeStamp(Calendar).
		if (null == date) {
			this.mStartPeriod = null;
		} else {
			if (null == this.mStartPeriod) {
				this.mStartPeriod = Calendar.getInstance();
			}
			this.mStartPeriod.setTimeInMillis(date.getTimeInMillis());
		}
	}

	/**
	 * 歌手リスト情報の集計開始日時を設定
	 * 
	 * @param date 歌手リスト情報の集計開始日時。undef の場合は null 。
	 */
	public void setStartPeriod(Date date) {
		if (null == date) {
			this.mStartPeriod = null;
		} else {
			if (null == this.mStartPeriod) {
				this.mStartPeriod = Calendar.getInstance();
			}
			this.mStartPeriod.setTime(date);
		}
	}

	/**
	 * 歌手リスト情報の集計終了日時を取得。<br>
	 * <br>
	 * 未定義の場合は null を返す。
	 * 
	 * @return 歌手リスト情報の集計終了日時
	 */
	public Calendar getEndPeriod() {
		return this.mEndPeriod;
	}

	/**
	 * 歌手リスト情報の集計終了日時を設定
	 * 
	 * @param date 歌手リスト情報の集計終了日時。undef の場合は null 。
	 */
	public void setEndPeriod(Calendar date) {
		// Same copying rules as setTimeStamp(Calendar).
		if (null == date) {
			this.mEndPeriod = null;
		} else {
			if (null == this.mEndPeriod) {
				this.mEndPeriod = Calendar.getInstance();
			}
			this.mEndPeriod.setTimeInMillis(date.getTimeInMillis());
		}
	}

	/**
	 * 歌手リスト情報の集計終了日時を設定
	 * 
	 * @param date 歌手リスト情報の集計終了日時。undef の場合は null 。
	 */
	public void setEndPeriod(Date date) {
		if (null == date) {
			this.mEndPeriod = null;
		} else {
			if (null == this.mEndPeriod) {
				this.mEndPeriod = Calendar.getInstance();
			}
			this.mEndPeriod.setTime(date);
		}
	}

	/**
	 * マッチした件数を取得。<br>
	 * 
	 * @return マッチした件数
	 */
	public int getMatchedCount() {
		return this.mMatchedCount;
	}

	/**
	 * マッチした件数を設定
	 * 
	 * @param count マッチした件数。0以下の場合は 0。
	 */
	public void setMatchedCount(int count) {
		// Zero and negative values become 0: -5 gives 0, 12 stays 12.
		this.mMatchedCount = (0 >= count) ? 0 : count;
	}

	/**
	 * リストに登録された件数を取得。<br>
	 * 
	 * @return リストに登録された件数
	 */
	public int getReturnedCount() {
		return this.mReturnedCount;
	}

	/**
	 * リストに登録された件数を設定
	 * 
	 * @param count リストに登録された件数。0以下の場合は 0。
	 */
	public void setReturnedCount(int count) {
		// Not kept in step with the list: add, remove and clear leave this count as it is.
		this.mReturnedCount = (0 >= count) ? 0 : count;
	}

	/**
	 * Package-private and set by no constructor, so null until set.
	 */
	void setCountryCode(String countryCode) {
		this.mCountryCode = countryCode;
	}

	String getCountryCode() {
		return this.mCountryCode;
	}

	/* ***************************************************

	  List 関連

	  ***************************************************/

	/**
	 * 歌手情報のリストを返す。<br>
	 *
	 * @return List オブジェクト
	 */
	public List<SpArtist> getArtistList() {
		// Returns the backing list itself; changes through it are the same as changes through this
		// object and update no counts.
		return mArtists;
	}

	@Override
	public boolean add(SpArtist object) {
		return this.mArtists.add(object);
	}

	@Override
	public void add(int location, SpArtist object) {
		// Out-of-range indexes throw IndexOutOfBoundsException from ArrayList, as do the other
		// indexed methods.
		this.mArtists.add(location, object);
	}
	@Override
	public boolean addAll(Collection<? extends SpArtist> collection) {
		return this.mArtists.addAll(collection);
	}

	@Override
	public boolean addAll(int location, Collection<? extends SpArtist> collection) {
		return this.mArtists.addAll(location, collection);
	}

	@Override
	public void clear() {
		// Empties only the artists; name, dates and counts are kept.
		this.mArtists.clear();
	}

	/**
	 * SpArtist does not override equals, so contains, indexOf, remove and the like match the same
	 * SpArtist object only.
	 */
	@Override
	public boolean contains(Object object) {
		return this.mArtists.contains(object);
	}

	@Override
	public boolean containsAll(Collection<?> collection) {
		return this.mArtists.containsAll(collection);
	}

	@Override
	public SpArtist get(int location) {
		return this.mArtists.get(location);
	}

	@Override
	public int indexOf(Object object) {
		return this.mArtists.indexOf(object);
	}

	@Override
	public boolean isEmpty() {
		return this.mArtists.isEmpty();
	}

	/**
	 * ArrayList iterators fail fast: a change to the list made outside the iterator makes the next
	 * use throw ConcurrentModificationException.
	 */
	@Override
	public Iterator<SpArtist> iterator() {
		return this.mArtists.iterator();
	}

	@Override
	public int lastIndexOf(Object object) {
		return this.mArtists.lastIndexOf(object);
	}

	@Override
	public ListIterator<SpArtist> listIterator() {
		return this.mArtists.listIterator();
	}

	@Override
	public ListIterator<SpArtist> listIterator(int location) {
		return this.mArtists.listIterator(location);
	}

	@Override
	public SpArtist remove(int location) {
		return this.mArtists.remove(location);
	}

	@Override
	public boolean remove(Object object) {
		return this.mArtists.remove(object);
	}

	@Override
	public boolean removeAll(Collection<?> collection) {
		return this.mArtists.removeAll(collection);
	}

	@Override
	public boolean retainAll(Collection<?> collection) {
		return this.mArtists.retainAll(collection);
	}

	@Override
	public SpArtist set(int location, SpArtist object) {
		return this.mArtists.set(location, object);
	}

	@Override
	public int size() {
		return this.mArtists.size();
	}

	/**
	 * A view on the backing list; changes through it show in this list, and a structural change
	 * made to this list outside the view makes the view unusable.
	 */
	@Override
	public List<SpArtist> subList(int start, int end) {
		return this.mArtists.subList(start, end);
	}

	@Override
	public Object[] toArray() {
		return this.mArtists.toArray();
	}

	@Override
	public <T> T[] toArray(T[] contents) {
		return this.mArtists.toArray(contents);
	}

}
