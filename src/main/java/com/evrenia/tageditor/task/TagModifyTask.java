/*
 * Runs off the main thread. doInBackground pairs each edited track with the loaded track at the
 * same list position, decides which files need writing, and writes their tags with jaudiotagger.
 * It then passes the paths of the files committed without error to the media scanner in a single
 * call. Finally onPostExecute tells the listener on the main thread. The two album snapshots are
 * only read, so they should stay unchanged while the task runs.
 */
package com.evrenia.tageditor.task;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;
import android.util.Log;

import com.evrenia.tageditor.source.LocalMusicSource;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.TagOptionSingleton;
import org.jaudiotagger.tag.images.ArtworkFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes the tag editor's changes into the album's music files: album, album artist, compilation
 * and, when one was chosen, the jacket for every track; title, artist, track number, year and
 * genre where the edited track differs from the loaded one. The written files are scanned again,
 * then the listener hears onFinish, also when a file could not be written.
 */
public class TagModifyTask extends AsyncTask<Void, Void, Void> {
    private static final String TAG = "TagModifyTask";

    public interface ITagModifyTaskCallbackListener {
        void onFinish();
    }

    private final Context mContext;
    private final LocalMusicSource.AlbumListData mTarget;
    private final LocalMusicSource.AlbumListData mEdited;
    private final ITagModifyTaskCallbackListener mListener;
    private final String mJacketPath;
    private final String mArtistName;

    public TagModifyTask(List<LocalMusicSource.MusicListData> tracksOfMedia, Context context,
                         LocalMusicSource.AlbumListData target, LocalMusicSource.AlbumListData edited,
                         ITagModifyTaskCallbackListener listener, String jacketPath, String artistName) {
        mContext = context;
        mTarget = target;
        mEdited = edited;
        mListener = listener;
        mJacketPath = jacketPath;
        mArtistName = artistName;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        // Puts jaudiotagger into its Android mode before any file is read.
        TagOptionSingleton.getInstance().setAndroid(true);
        // An album-level change (album, album artist, compilation flag, or a new jacket) has to
        // reach every file, because each file stores these fields itself.
        boolean albumChanged = !eq(mTarget.mAlbum, mEdited.mAlbum) || !eq(mTarget.mArtist, mEdited.mArtist)
                || mTarget.mCompilation != mEdited.mCompilation || (mJacketPath != null && !mJacketPath.isEmpty());
        List<String> written = new ArrayList<>();
        for (int i = 0; i < mEdited.mTrackList.size(); i++) {
            LocalMusicSource.MusicListData t = mEdited.mTrackList.get(i);
            // Tracks are matched by index. An edited track past the end of the loaded list has no
            // counterpart, so it counts as changed.
            LocalMusicSource.MusicListData old = i < mTarget.mTrackList.size() ? mTarget.mTrackList.get(i) : null;
            boolean trackChanged = old == null || !eq(old.Title, t.Title) || !eq(old.Artist, t.Artist)
                    || old.Track != t.Track || !eq(old.Year, t.Year) || !eq(old.Genre, t.Genre);
            // Tracks without a path are skipped. When the album is unchanged, tracks whose own
            // fields are unchanged are skipped too, so their files are never opened.
            if (t.Path == null || !(albumChanged || trackChanged)) continue;
            try {
                AudioFile file = AudioFileIO.read(new File(t.Path));
                Tag tag = file.getTagOrCreateAndSetDefault();
                set(tag, FieldKey.ALBUM, mEdited.mAlbum);
                set(tag, FieldKey.ALBUM_ARTIST, mEdited.mArtist != null && !mEdited.mArtist.isEmpty() ? mEdited.mArtist : mArtistName);
                set(tag, FieldKey.IS_COMPILATION, mEdited.mCompilation ? "1" : "0");
                set(tag, FieldKey.TITLE, t.Title);
                set(tag, FieldKey.ARTIST, t.Artist);
                // A track number of 0 or less leaves the stored track number as it is.
                if (t.Track > 0) set(tag, FieldKey.TRACK, String.valueOf(t.Track));
                set(tag, FieldKey.YEAR, t.Year);
                set(tag, FieldKey.GENRE, t.Genre);
                if (mJacketPath != null && !mJacketPath.isEmpty()) {
                    // The old pictures are removed first, so the chosen jacket replaces them
                    // instead of being added next to them.
                    tag.deleteArtworkField();
                    tag.setField(ArtworkFactory.createArtworkFromFile(new File(mJacketPath)));
                }
                file.commit();
                // A path is added only after commit succeeded, so files that failed are not
                // rescanned.
                written.add(t.Path);
            } catch (Exception e) {
                // A failing file is logged and the loop goes on with the next track.
                Log.e(TAG, "cannot write the tags of " + t.Path + ": " + e);
            }
        }
        if (!written.isEmpty()) {
            // The rescan lets the media store pick up the new tags.
            MediaScannerConnection.scanFile(mContext, written.toArray(new String[0]), null, null);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        // Called whether or not any file was written.
        if (mListener != null) mListener.onFinish();
    }

    /** A null value leaves the field as it is; an empty one clears it. */
    private static void set(Tag tag, FieldKey key, String value) throws Exception {
        if (value == null) {
            return;
        }
        if (value.isEmpty()) {
            tag.deleteField(key);
        } else {
            tag.setField(key, value);
        }
    }

    private static boolean eq(String a, String b) {
        // Null-safe equality: two nulls are equal, and null never equals a string.
        return a == null ? b == null : a.equals(b);
    }
}
