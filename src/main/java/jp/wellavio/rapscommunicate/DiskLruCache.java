package jp.wellavio.rapscommunicate;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * ディスクLruCache
 */
public abstract class DiskLruCache {
    private static final String TAG = "DiskLruCache";

    /** Maximum number of cache items */
    private final int maxCacheItemSize = 64;

    /** Maximum size of disk cache in bytes */
    private long maxCacheByteSize = 1024 * 1024 * 5; // 5MB

    /** Initial capacity of the cache list */
    private static final int INITIAL_CAPACITY = 32;

    /** Load factor of the cache list */
    private static final float LOAD_FACTOR = 0.75f;

    /** Maximum number of removals per cleanup. */
    private static final int MAX_REMOVALS = 4;

    /**
     * ディレクトリFILE
     */
    private final File mCacheDir;

    /**
     * キャッシュファイルの先頭
     */
    private static final String CACHE_FILENAME_PREFIX = "cache_";

    private static final int IO_BUFFER_SIZE = 1024;

    /** Compression settings when writing images to disk cache */
    private Bitmap.CompressFormat mCompressFormat = Bitmap.CompressFormat.JPEG;

    /** Compression quality **/
    private int mCompressQuality = 70;

    /**
     * キャッシュリスト
     */
    private final Map<String, String> mLinkedHashMap = Collections
            .synchronizedMap(new LinkedHashMap<String, String>(INITIAL_CAPACITY, LOAD_FACTOR, true));

    /** キャッシュ件数 */
    private int cacheSize = 0;

    /** キャッシュサイズ */
    private int cacheByteSize = 0;

    /**
     * ファイルフィルターのキャッシュファイル
     */
    private static final FilenameFilter cacheFileFilter = new FilenameFilter() {
        @Override
        public boolean accept( final File dir , final String filename ) {
            return filename.startsWith( CACHE_FILENAME_PREFIX );
        }
    };

    /**
     * DiskLruCacheのインスタンスを作成する。
     *
     * @param context
     *            The context to use
     * @param cacheDir
     *            キャッシュディレクトリ
     * @param maxByteSize
     *            キャッシュの最大バイト数
     * @return キャッシュインスタンス、作成できない場合はnull
     */
    public static DiskLruCache openCache( final Context context , final File cacheDir , final long maxByteSize ) {
        // mkdir creates only the last path level. If the parent is missing, the directory check
        // below fails and null is returned.
        if ( !cacheDir.exists() ) {
            cacheDir.mkdir();
        }

        // The usable space must be strictly greater than maxByteSize when the cache is opened,
        // otherwise the caller gets null.
        if ( cacheDir.isDirectory() && cacheDir.canWrite()
                && DiskLruCache.getUsableSpace( cacheDir ) > maxByteSize ) {
            return new DiskLruCachePostEclair( cacheDir , maxByteSize );
        }

        return null;
    }

    /**
     * @param dir
     *            ストレージの場所を取得すること
     * @return ストレージの利用可能なバイト
     */
    protected static long getUsableSpace( final File dir ) {
        return DiskLruCachePostEclair.getUsableSpace( dir );
    }

    /**
     * An LRU Bitmap cache
     * 
     * @param cacheDir
     *            Directory to store LRUCache
     * @param maxByteSize
     *            Max size for disk cache
     */
    private DiskLruCache( final File cacheDir , final long maxByteSize ) {
        mCacheDir = cacheDir;
        // This overwrites the 5MB field initializer, so the limit always comes from the caller.
        // The 64-item limit stays fixed.
        maxCacheByteSize = maxByteSize;
    }

    /**
     * リストにBitmapを追加する。
     * 
     * @param key
     *            追加するためのキー
     * @param bitmap
     *            リストに追加するBitmap
     */
    public void put( final String key , final Bitmap bitmap ) {
        // ファイルにビットマップを書き込み、ファイルがリストに追加される。

        synchronized ( mLinkedHashMap ) {
            // A key that is already present is never overwritten, and its old file is kept.
            // Because the map uses access order, this get also marks the key as most recently
            // used.
            if ( mLinkedHashMap.get( key ) == null ) {
                try {
                    // The key is used verbatim as part of the file name, so it must not contain
                    // path separators.
                    final String file = createFilePath( mCacheDir , key );
                    if ( writeBitmapToFile( bitmap , file ) ) {
                        put( key , file );
                        // Eviction runs only after a successful write, while the map lock is still
                        // held.
                        flushCache();
                    }
                }
                catch ( final FileNotFoundException e ) {
                    Log.e( TAG , "Error in put: " + e.getMessage() ); //$NON-NLS-1$
                }
                catch ( final IOException e ) {
                    Log.e( TAG , "Error in put: " + e.getMessage() ); //$NON-NLS-1$
                }
            }
        }
    }

    /**
     * キャッシュに、キーと値の追加を追加します。
     * 
     * @param key
     *            キャッシュにキー
     * @param file
     *            Flie
     */
    private void put( final String key , final String file ) {
        mLinkedHashMap.put( key , file );
        // The item count is read back from the map, but the byte count only accumulates file
        // lengths.
        cacheSize = mLinkedHashMap.size();
        cacheByteSize += new File( file ).length();
    }

    /**
     * ディスク上でキャッシュの合計容量が最大容量に達した場合、キャッシュをフラッシュする必要がある
     * これはbyteとアイテム数によって決定される。
     */
    private void flushCache() {
        Map.Entry<String , String> eldestEntry;
        long eldestFileSize;
        int count = 0;

        // At most MAX_REMOVALS (4) entries are evicted per call, so a cache far over its limits
        // shrinks over several puts.
        while ( count < MAX_REMOVALS && ( cacheSize > maxCacheItemSize || cacheByteSize > maxCacheByteSize ) ) {
            // In access order, the first entry is the least recently used one. Iterating a
            // synchronized map needs the map lock, which the caller put(key, bitmap) holds.
            eldestEntry = mLinkedHashMap.entrySet().iterator().next();
            // The length is read before the delete, because a deleted file reports length 0.
            eldestFileSize = new File( eldestEntry.getValue() ).length();
            mLinkedHashMap.remove( eldestEntry.getKey() );

            // Delete File
            new File( eldestEntry.getValue() ).delete();

            // Update cache size.
            cacheSize = mLinkedHashMap.size();
            cacheByteSize -= eldestFileSize;
            if ( mLinkedHashMap.isEmpty() ) {
                cacheByteSize = 0;
            }

            count++;
        }
    }

    /**
     * メモリ（リスト）をキャッシュ、又は、キャッシュからファイル参照を取得
     *
     * @param key する鍵
     * @return Bitmap or null
     *
     */
    public Bitmap get( final String key ) {
        synchronized ( mLinkedHashMap ) {
            try {
                // This lookup also refreshes the key's recency in the access-ordered map.
                final String file = mLinkedHashMap.get( key );

                if ( file != null ) {
                    // BitmapFactory.decodeFile returns null if the file can no longer be decoded,
                    // even though the map entry remains.
                    return BitmapFactory.decodeFile( file );
                }
                else {
                    // ファイルはキャッシュされている場合
                    final String existingFile = createFilePath( mCacheDir , key );

                    // Cache files left from an earlier run are added to the map on first lookup.
                    // They count toward the limits, but no eviction runs here.
                    if ( new File( existingFile ).exists() ) {
                        put( key , existingFile );
                        return BitmapFactory.decodeFile( existingFile );
                    }
                }
                // キャッシュに無い場合
                return null;
            }
            catch ( final OutOfMemoryError e ) {
                // An OutOfMemoryError while decoding is swallowed, so the caller sees null, the
                // same as a cache miss.
                e.printStackTrace();
                System.gc();
                return null;
            }

        }
    }

    /** キャッシュのキーが存在するかを返します。 
     *
     * @param key 確認するためのキー
     * @return キーまたはファイルが存在する場合は、true
     */
    public boolean containsKey( final String key ) {

        synchronized ( mLinkedHashMap ) {
            // LinkedHashMapで存在するかチェック
            if ( mLinkedHashMap.containsKey( key ) ) {
                return true;
            }

            // As in get, a matching file on disk is added to the map without running eviction.
            String existingFile = createFilePath( mCacheDir , key );
            // ファイルの存在チェック
            if ( new File( existingFile ).exists() ) {
                put( key , existingFile );
                return true;
            }

            // キャッシュファイルが無い場合
            return false;
        }
    }

    /**
     * Lruキャッシュをクリアします。
     */
    public void clearCache() {
        synchronized ( mLinkedHashMap ) {
            mLinkedHashMap.clear();
            cacheSize = 0;
            cacheByteSize = 0;
            clearCache( mCacheDir );
        }
    }

    /**
     * 指定されたキャッシュディレクトリのキャッシュをクリアします。
     * 
     * @param context
     *            現在の環境を取得する
     * @param cacheName
     *            キャッシュを識別し、クリアする
     */
    public static void clearCache( final Context context , final String cacheName ) {
        clearCache( getDiskCacheDir( context , cacheName ) );
    }

    /**
     * ディスクキャッシュディレクトリ内のキャッシュファイルを全て削除する。
     * 
     * @param cacheDir 清掃する必要があるディレクトリ
     */
    private static void clearCache( final File cacheDir ) {
        // Only files starting with "cache_" are deleted, and other files in the directory are
        // kept. listFiles returns null when cacheDir is not an existing directory.
        final File[] files = cacheDir.listFiles( cacheFileFilter );
        if ( files == null ) {
            return;
        }
        for ( int i = 0; i < files.length; i++ ) {
            files[ i ].delete();
        }
    }

    /**
     * 外部または内部のキャッシュディレクトリを取得する。
     * 
     * @param context
     *            現在の環境を取得する
     * @param uniqueName
     *            キャッシュディレクトリ名
     * @return キャッシュディレクトリ
     */
    public static File getDiskCacheDir( final Context context , final String uniqueName ) {

        // 外部ストレージがマウントされておらず、かつ取り外し可能な場合は内部キャッシュを使用する
        final String cachePath = !Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() )
                && isExternalStorageRemovable()
                        ? context.getCacheDir().getPath()
                        : getExternalCacheDir( context ).getPath();

        // The internal cache is used only when external storage is both unmounted and removable.
        // Otherwise the external cache directory is used.
        return new File( cachePath + File.separator + uniqueName );
    }

    /**
     * 可能な場合、外部ストレージは、削除可能メディアに代表された場合trueを返します。場合は
     * false、外部ストレージ固定メモリです。
     * 
     * @return true if external storage is removable (Such as an SD card),
     *         otherwise false.
     */
    protected static boolean isExternalStorageRemovable() {
        return DiskLruCachePostEclair.isExternalStorageRemovable();
    }

    /**
     * 外部ストレージに、アプリケーション固有のキャッシュディレクトリを取得します。
     * 
     * @param context アプリケーションコンテキストの取得
     * @return アプリケーションのキャッシュディレクトリ外部ストレージに
     */
    protected static File getExternalCacheDir( final Context context ) {
        return DiskLruCachePostEclair.getExternalCacheDir( context );
    }

    /**
     * 指定されたキーのキャッシュファイルのファイルパスを作成します。
     *
     * @param cacheDir キャッシュsdcardファイルの場所
     * @param key ハッシュは、ファイル名をキャッシュするために使用される
     * @return A file path
     */
    public static String createFilePath( final File cacheDir , final String key ) {
        // Example: directory /x and key "abc" give /x/cache_abc.
        return cacheDir.getAbsolutePath() + File.separator + CACHE_FILENAME_PREFIX + key;
    }

    /**
     * 各ビットマップがキャッシュに書き込まれる際の圧縮設定。デフォルト設定は
     * Bitmap.CompressFormat.JPEGと品質70である。
     * 
     * @param compressFormat JPEGやPNGのような画像フォーマットを圧縮するために
     * @param quality Integer between 0-100
     */
    public void setCompressParams( final Bitmap.CompressFormat compressFormat , final int quality ) {
        mCompressFormat = compressFormat;
        // Bitmap.compress throws IllegalArgumentException for a quality outside 0-100, and this
        // setter does not check the value.
        mCompressQuality = quality;
    }

    /**
     * ファイルにビットマップを書き込む。
     * 
     * @param bitmap 保存するビットマップ
     * @param file ビットマップを書き込むファイル
     * @return 書き込みに成功した場合はtrue
     * @throws FileNotFoundException
     *             問題をコピーします。
     * @throws IOException
     *             問題をコピーします。
     */
    private boolean writeBitmapToFile( final Bitmap bitmap , final String file )
            throws IOException , FileNotFoundException {

        OutputStream out = null;

        try {
            // FileOutputStream creates or truncates the file before compress runs. A null bitmap
            // therefore returns false but leaves an empty file at that path.
            out = new BufferedOutputStream( new FileOutputStream( file ) , IO_BUFFER_SIZE );
            if ( bitmap != null && bitmap.compress( mCompressFormat , mCompressQuality , out ) ) {
                return true;
            }
            return false;
        }
        finally {
            if ( out != null ) {
                // Closing in finally releases the stream even when compress throws. An IOException
                // from close propagates to put.
                out.close();
            }
        }
    }

    /**
     * DiskLruCacheの実装クラス。
     */
    public static class DiskLruCachePostEclair extends DiskLruCache {

        /**
         * An LRU cache abstraction
         * 
         * @param cacheDir
         *            Directory to store LRUCache
         * @param maxByteSize
         *            Max size for disk cache to grow
         */
        public DiskLruCachePostEclair( final File cacheDir , long maxByteSize ) {
            super( cacheDir , maxByteSize );
        }

        /**
         * @param dir
         *            ストレージの場所を取得すること
         * @return ストレージの利用可能なバイト
         */
        protected static long getUsableSpace( final File dir ) {
            // File.getUsableSpace returns 0 for a path that does not name a partition, which makes
            // openCache return null.
            return dir.getUsableSpace();
        }

        /**
         * 可能な場合、外部ストレージは、削除可能メディアに代表された場合trueを返します。場合は
         * false、外部ストレージ固定メモリです。
         * 
         * @return true if external storage is removable (Such as an SD card),
         *         otherwise false.
         */
        protected static boolean isExternalStorageRemovable() {
            if ( Utils.hasGingerbread() ) {
                return Environment.isExternalStorageRemovable();
            }
            // When Utils.hasGingerbread() is false, external storage is treated as removable.
            return true;
        }

        /**
         * 外部ストレージに、アプリケーション固有のキャッシュディレクトリを取得します。
         * 
         * @param context アプリケーションコンテキストの取得
         * @return アプリケーションのキャッシュディレクトリ外部ストレージに
         */
        protected static File getExternalCacheDir( final Context context ) {
            if ( Utils.hasFroyo() ) {
                final File tempfile = context.getExternalCacheDir();
                // getExternalCacheDir can return null when external storage is unavailable, so
                // this falls through to the constructed path.
                if ( tempfile != null ) {
                    return tempfile;
                }
            }

            // Before Froyo we need to construct the external cache dir ourselves
            final String cacheDir = "/Android/data/" + context.getPackageName() + "/cache/";
            return new File( Environment.getExternalStorageDirectory().getPath() + cacheDir );
        }
    }
}
