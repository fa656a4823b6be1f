package jp.welmerex.sdk;

import com.valvotia.android.sdk.Song;
import com.valvotia.android.sdk.SongList;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * 検索の結果取得した楽曲群、またはデバイスに保存されている楽曲群のリストを表すクラスです。<br/>
 * SpSongListは{@link com.valvotia.android.sdk.SongList}のラッパークラスです。
 */
public class SpSongList implements SpList<SpSong>
{
    /**
     * The backing list for all List operations. getSongList hands out this same instance, so
     * changes made through it show up here.
     */
    private final List<SpSong> mSongs;

    private String   mName;
    private Calendar mDate;
    private Calendar mStartPeriod;
    private Calendar mEndPeriod;
    private int      mMatchedCount;
    private int      mReturnedCount;
    private String   mCountryCode;

    /**
     * パラメータを持たないコンストラクタです。
     */
    public SpSongList()
    {
        // Starts with capacity 0; the list grows on the first add.
        this(0);
    }

    /**
     * リストの初期サイズを指定するコンストラクタです。
     * @param initialCapacity リストの初期サイズ
     */
    public SpSongList(int initialCapacity)
    {
        mSongs = new ArrayList<SpSong>(initialCapacity);

        // The setters are used to set initial values, so the name becomes "", the three dates null
        // and both counts 0.
        setName("");
        setTimeStamp((Date)null);
        setMatchedCount(0);
        setReturnedCount(0);
        setStartPeriod((Date)null);
        setEndPeriod((Date)null);
    }

    /** 指定されたコレクションの要素を含んだリストを構築します。
     * @param collection 指定するコレクション
     */
    public SpSongList(Collection<? extends SpSong> collection)
    {
        // The elements are copied into a new ArrayList, so later changes to the given collection
        // are not reflected. A null collection throws.
        mSongs = new ArrayList<SpSong>(collection);

        setName("");
        setTimeStamp((Date)null);
        setMatchedCount(0);
        setReturnedCount(0);
        setStartPeriod((Date) null);
        setEndPeriod((Date)null);
    }

    /**
     * Wraps each Song of the SongList in order, then copies its metadata. The country code is not
     * taken from the SongList and stays null.
     */
    public SpSongList(SongList value)
    {
        mSongs = new ArrayList<SpSong>(value.size());
        for(Song song : value) {
            mSongs.add(new SpSong(song));
        }

        setName(value.name);
        // Server times use the pattern yyyy-MM-dd HH:mm:ss. A missing or unparsable value leaves
        // the timestamp null.
        setTimeStamp(value.date != null ? SpUtils.parseServerTime(value.date) : null);
        // Negative counts from the SongList are clamped to 0 by the setters.
        setMatchedCount(value.matchedCount);
        setReturnedCount(value.returnedCount);
        setStartPeriod(value.startDate != null ? SpUtils.parseServerTime(value.startDate) : null);
        setEndPeriod(value.endDate != null ? SpUtils.parseServerTime(value.endDate) : null);
    }

    // このオブジェクトが格納しているもの

    /**
     * 楽曲リストの名前を取得します。
     * @return 楽曲リストの名前
     */
    public String getName()
    {
        return mName;
    }

    /**
     * 楽曲リストの名前を設定します。<br/>
     * @param name 楽曲リストの名前
     */
    public void setName(String name)
    {
        // Null is stored as "", so getName never returns null.
        mName = name != null ? name : "";
    }

    /**
     * この楽曲リスト情報が生成された日時を示す情報を取得します。
     * @return 楽曲リスト情報が生成された日時を示す
     */
    public Calendar getTimeStamp()
    {
        // Returns the stored Calendar itself, not a copy. Changing it changes this list's
        // timestamp, and a later setTimeStamp also changes a Calendar obtained earlier.
        return mDate;
    }

    /**
     * この楽曲リスト情報が生成された日時を示す情報を設定します。
     * @param value 楽曲リスト情報が生成された日時を示す
     */
    public void setTimeStamp(Calendar value)
    {
        if(value == null) {
            mDate = null;
        } else {
            // An existing Calendar is reused, and only the instant of the argument is copied into
            // it. The caller's Calendar is never kept, and its time zone is not carried over.
            if(mDate == null) {
                mDate = Calendar.getInstance();
            }
            mDate.setTimeInMillis(value.getTimeInMillis());
        }
    }

    /**
     * この楽曲リスト情報が生成された日時を示す情報を設定します。
     * @param value 楽曲リスト情報が生成された日時を示す
     */
    public void setTimeStamp(Date value)
    {
        if(value == null) {
            mDate = null;
        } else {
            if(mDate == null) {
                mDate = Calendar.getInstance();
            }
            mDate.setTime(value);
        }
    }

    /**
     * 収録された楽曲が取得可能な期間(開始)を取得します。
     * @return 収録された楽曲が取得可能な期間(開始)
     */
    public Calendar getStartPeriod()
    {
        // Like getTimeStamp, this returns the stored instance. The same applies to getEndPeriod.
        return mStartPeriod;
    }

    /**
     * 収録された楽曲が取得可能な期間(開始)を設定します。
     * @param value 収録された楽曲が取得可能な期間(開始)
     */
    public void setStartPeriod(Calendar value)
    {
        if(value == null) {
            mStartPeriod = null;
        } else {
            if(mStartPeriod == null) {
                mStartPeriod = Calendar.getInstance();
            }
            mStartPeriod.setTimeInMillis(value.getTimeInMillis());
        }
    }

    /**
     * 収録された楽曲が取得可能な期間(開始)を設定します。
     * @param value 収録された楽曲が取得可能な期間(開始)
     */
    public void setStartPeriod(Date value)
    {
        if(value == null) {
            mStartPeriod = null;
        } else {
            if(mStartPeriod == null) {
                mStartPeriod = Calendar.getInstance();
            }
            mStartPeriod.setTime(value);
        }
    }

    /**
     * 収録された楽曲が取得可能な期間(終了)を取得します。
     * @return 収録された楽曲が取得可能な期間(終了)
     */
    public Calendar getEndPeriod()
    {
        return mEndPeriod;
    }

    /**
     * 収録された楽曲が取得可能な期間(終了)を設定します。
     * @param value 収録された楽曲が取得可能な期間(終了)
     */
    public void setEndPeriod(Calendar value)
    {
        if(value == null) {
            mEndPeriod = null;
        } else {
            if(mEndPeriod == null) {
                mEndPeriod = Calendar.getInstance();
            }
            mEndPeriod.setTimeInMillis(value.getTimeInMillis());
        }
    }

    /**
     * 収録された楽曲が取得可能な期間(終了)を設定します。
     * @param value 収録された楽曲が取得可能な期間(終了)
     */
    public void setEndPeriod(Date value)
    {
        if(value == null) {
            mEndPeriod = null;
        } else {
            if(mEndPeriod == null) {
                mEndPeriod = Calendar.getInstance();
            }
            mEndPeriod.setTime(value);
        }
    }

    /**
     * このリストに含まれる楽曲の検索条件に一致した件数を取得します。
     * @return 検索条件に一致した件数
     */
    @Override
    public int getMatchedCount()
    {
        return mMatchedCount;
    }

    /**
     * このリストに含まれる楽曲の検索条件に一致した件数を設定します。
     * @param value 検索条件一致数
     */
    public void setMatchedCount(int value)
    {
        // Negative values are stored as 0, so -1 becomes 0.
        mMatchedCount = value < 0 ? 0 : value;
    }

    /**
     * このリストに含まれる楽曲総数を取得します。
     * @return リストの楽曲総数
     */
    @Override
    public int getReturnedCount()
    {
        return mReturnedCount;
    }

    /**
     * このリストに含まれる楽曲総数を設定します。
     * @param value リストの楽曲総数
     */
    public void setReturnedCount(int value)
    {
        // Negative values are stored as 0. The value is kept apart from size() and is not updated
        // when songs are added or removed.
        mReturnedCount = value < 0 ? 0 : value;
    }

    // このオブジェクトが格納しているもの (リスト) ここまで

    // リスト実装時の補助

    void setCountryCode(String value)
    {
        // Package-private and set by no constructor, so it is null until assigned.
        mCountryCode = value;
    }

    String getCountryCode()
    {
        return mCountryCode;
    }

    // リスト実装時の補助 ここまで

    /**
     * このリスト内部で実装するリストを取得します。
     * @return このリストの実装であるリスト
     */
    public List<SpSong> getSongList()
    {
        return mSongs;
    }

    // このオブジェクトが格納しているもののリスト実装

    /**
     * このリストにインスタンスを追加します。
     * 指定された楽曲がリスト内に存在するか否かにかかわらず
     * インスタンスを常にリストの末尾に追加します。
     * @param song リストに追加するインスタンス
     * @return インスタンスの現在の状態がリストの変更を行った場合に true、そうでない場合は false
     */
    @Override
    public boolean add(SpSong song)
    {
        // Duplicates and null are accepted, because the underlying list is an ArrayList.
        return mSongs.add(song);
    }

    /**
     * このリストに楽曲インスタンスを指定インデックスに追加します。
     * 指定された楽曲がリスト内に存在するか否かにかかわらず
     * インスタンスを指定されたインデックス位置に追加します。
     * 指定されたインデックスに既に要素が存在する場合、そのインデックス以降の楽曲群を1つずつ
     * リストの末尾にずらします。
     * @param index 追加する楽曲が配置されるインデックス
     * @param song リストに追加するインスタンス
     */
    @Override
    public void add(int index, SpSong song)
    {
        mSongs.add(index, song);
    }

    /**
     * このリストに楽曲インスタンスのリストを追加します。
     * @param collection リストに追加する楽曲の列挙
     * @return インスタンスの現在の状態がリストの変更を行った場合に true、そうでない場合は false
     */
    @Override
    public boolean addAll(Collection<? extends SpSong> collection)
    {
        return mSongs.addAll(collection);
    }

    /**
     * このリストに楽曲インスタンスのリストを指定インデックスよりも後ろに追加します。
     * 指定されたインデックスに既に要素が存在する場合、そのインデックス以降の楽曲群を1つずつ
     * リストの末尾にずらします。
     * @param index 追加する楽曲群のうち、最初の要素が配置されるインデックス
     * @param collection リストに追加する楽曲の列挙
     * @return インスタンスの現在の状態がリストの変更を行った場合に true、そうでない場合は false
     */
    @Override
    public boolean addAll(int index, Collection<? extends SpSong> collection)
    {
        return mSongs.addAll(index, collection);
    }

    /**
     * このリストの全ての楽曲を削除します。
     */
    @Override
    public void clear()
    {
        mSongs.clear();
    }

    /**
     * このリストが指定楽曲を含むかどうかを調べます。
     * 指定楽曲の {@link SpSong#equals(Object)} がtrueを返す楽曲を
     * ひとつでも含む場合にtrueを返します。
     * @param object リストに含まれるか否か判定したい楽曲 (またはnull)
     * @return このリストが指定楽曲を1つでも含む場合にtrue
     */
    @Override
    public boolean contains(Object object)
    {
        // Membership is decided by SpSong.equals. SpSong does not override it here, so two
        // wrappers of equal songs do not match.
        return mSongs.contains(object);
    }

    /**
     * このリストが指定コレクション内の全要素を含むかどうかを調べます。
     * 指定コレクション内の1つの楽曲について、その楽曲の {@link SpSong#equals(Object)} が
     * trueを返す楽曲をこのリストが少なくとも1つ以上含む場合に、
     * 対象のオブジェクトに対してtrueを返します。
     * @param collection 比較する対象のコレクション
     * @return このリストがコレクション内の全要素を含む場合にtrue
     */
    @Override
    public boolean containsAll(Collection<?> collection)
    {
        return mSongs.containsAll(collection);
    }

    /**
     * このリストの指定インデックス上にある楽曲を取得します。
     * @param index どの楽曲を取得するか指定するインデックス
     * @return このリストの指定インデックス上にある楽曲
     */
    @Override
    public SpSong get(int index)
    {
        return mSongs.get(index);
    }

    /**
     * このリスト内の指定楽曲と同一楽曲が最初に存在するインデックスを取得します。
     * このリスト内に対象楽曲と {@link SpSong#equals(Object)} がtrueを返す楽曲が存在した場合
     * その最小インデックスを返します。
     * 対象の楽曲がこのリスト内に存在しない場合には-1を返します。
     * @param object このオブジェクトが最初に存在するインデックスを検索する楽曲
     * @return このリスト内の指定楽曲と同一楽曲が最初に存在するインデックス
     */
    @Override
    public int indexOf(Object object)
    {
        return mSongs.indexOf(object);
    }

    /**
     * このリストが空のリストかどうかを取得します。
     * @return このリストが空の場合true
     */
    @Override
    public boolean isEmpty()
    {
        return mSongs.isEmpty();
    }

    /**
     * このリストに対するイテレータを取得します。
     * @return リストに対するイテレータ
     */
    @Override
    public Iterator<SpSong> iterator()
    {
        return mSongs.iterator();
    }

    /**
     * このリスト内の指定楽曲と同一楽曲が最後に存在するインデックスを取得します。
     * 対象の楽曲がこのリスト内に存在しない場合には-1を返します。
     * @param object このオブジェクトが最後に存在するインデックスを検索する楽曲
     * @return このリスト内の指定楽曲と同一楽曲が最後に存在するインデックス
     */
    @Override
    public int lastIndexOf(Object object)
    {
        return mSongs.lastIndexOf(object);
    }

    /**
     * このリストに対するリストイテレータを取得します。
     * @return リストに対するリストイテレータ
     */
    @Override
    public ListIterator<SpSong> listIterator()
    {
        return mSongs.listIterator();
    }

    /**
     * このリストに対するリストイテレータを、指定インデックス上の要素から取得します。
     * @return リストに対するリストイテレータ
     */
    @Override
    public ListIterator<SpSong> listIterator(int index)
    {
        return mSongs.listIterator(index);
    }

    /**
     * このリストに指定楽曲を含む場合、最初に見つかった同一楽曲を削除します。
     * 指定楽曲を削除対象とするか判定は、削除対象拡張楽曲と比較対象楽曲とが
     *  {@link SpSong#equals(Object)} により等しいか否かで判定されます。
     * @param object 削除対象の楽曲の比較対象楽曲
     * @return 削除が行われた場合true、リストに変更が発生しなかった場合false
     */
    @Override
    public boolean remove(Object object)
    {
        return mSongs.remove(object);
    }

    /**
     * このリストの指定インデックス上の楽曲を削除します。
     * @param index 削除したい楽曲が存在するインデックス
     * @return 削除されたインデックス上の楽曲
     */
    @Override
    public SpSong remove(int index)
    {
        return mSongs.remove(index);
    }

    /**
     * このリストの内部から、指定コレクション内の要素のうち1つと 
     * {@link SpSong#equals(Object)} 結果が trueを返す楽曲を削除します。
     * @param collection 削除の比較対象を含むコレクション
     * @return 1つ以上の楽曲を削除した場合true、このリストに変化が無かった場合false
     */
    @Override
    public boolean removeAll(Collection<?> collection)
    {
        return mSongs.removeAll(collection);
    }

    /**
     * このリストの内部から、指定オブジェクトのコレクション内の要素のうち
     * 1つとも {@link SpSong#equals(Object)} 結果が trueを返さない楽曲を全て削除します。
     * @param collection このリストに残したい楽曲を含むコレクション
     * @return 1つ以上の楽曲を削除した場合true、このリストに変化が無かった場合false
     */
    @Override
    public boolean retainAll(Collection<?> collection)
    {
        return mSongs.retainAll(collection);
    }

    /**
     * このリストの指定インデックス上の楽曲を指定の楽曲に置き換えます。
     * @param index 置き換え対象の楽曲が存在するインデックス
     * @param song 置き換えたい楽曲
     * @return 置き換え前の楽曲インスタンス
     */
    @Override
    public SpSong set(int index, SpSong song)
    {
        return mSongs.set(index, song);
    }

    /**
     * このリスト内の楽曲総数を取得します。
     * @return リスト内の楽曲総数
     */
    @Override
    public int size()
    {
        return mSongs.size();
    }

    /**
     * このリスト内の指定されたインデックスの範囲内の
     * 楽曲インスタンスを含むリストを取得します。
     * @param fromIndex 取得したい楽曲が含まれる範囲の最小インデックス
     * @param toIndex 取得したい楽曲が含まれる範囲の最大インデックス
     * @return このリスト内の指定された範囲内の楽曲を含むリスト
     */
    @Override
    public List<SpSong> subList(int fromIndex, int toIndex)
    {
        // The result is a view backed by this list. Structural changes to this list made outside
        // the view invalidate it.
        return mSongs.subList(fromIndex, toIndex);
    }

    /**
     * このリストを配列に変換します。
     * @see Collection#toArray()
     * @return リストのコピーを含む配列
     */
    @Override
    public Object[] toArray()
    {
        // Returns a new array, so changing the array does not affect this list.
        return mSongs.toArray();
    }

    /**
     * このリストを配列に変換します。
     * @see Collection#toArray(Object[])
     * @param array リストのコピーをエレメントとして含む配列
     * @return 指定された配列、またはお指定された配列の配列データ型を有する新しい配列
     */
    @Override
    public <T> T[] toArray(T[] array)
    {
        return mSongs.toArray(array);
    }
}
