package jp.wellavio.cdreco.device;

import android.content.Context;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.net.Uri;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The stand-in device's media framework: its media store (DeviceMediaStore), the media scanner
 * that reads new files into it, MediaMetadataRetriever over a file's tags, and MediaPlayer, which
 * plays a file, a media store row or an http stream for the length the music has; MediaExtractor
 * and MediaCodec decode a music file to PCM at its own rate and channels (Debian's ffmpeg decodes
 * it, the extractor hands the PCM on in samples and the decoder passes them out).
 */
public final class DeviceMedia {
    private static final ExecutorService SCANNER = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "MediaScanner");
        t.setDaemon(true);
        return t;
    });

    private DeviceMedia() {
    }

    /** Puts the device's media store in place and lets MediaPlayer read what it is handed. */
    public static DeviceMediaStore install() {
        if (!(ShadowContentResolver.getProvider(Uri.parse("content://media/external")) instanceof DeviceMediaStore)) {
            Robolectric.buildContentProvider(DeviceMediaStore.class).create("media");
        }
        ShadowMediaPlayer.setMediaInfoProvider(DeviceMedia::mediaInfo);
        PLAYERS.clear();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> PLAYERS.add(shadow));
        for (String mime : MIMES.values()) {
            org.robolectric.shadows.ShadowMediaCodec.addDecoder(mime, new org.robolectric.shadows.ShadowMediaCodec.CodecConfig(16384, 16384, (in, out) -> out.put(in)));
        }
        return DeviceMediaStore.get();
    }

    private static final Map<String, String> MIMES = Map.of("flac", "audio/flac", "m4a", "audio/mp4a-latm", "mp3", "audio/mpeg",
            "wav", "audio/raw", "ogg", "audio/vorbis");

    /** MediaExtractor over a music file: one track, the file's own format, its PCM as samples. */
    @Implements(android.media.MediaExtractor.class)
    public static class Extractor extends org.robolectric.shadows.ShadowMediaExtractor {
        @Implementation
        @Override
        protected void setDataSource(String path) {
            try {
                decode(path);
            } catch (java.io.IOException e) {
                throw new IllegalArgumentException(e.getMessage(), e);
            }
            super.setDataSource(path);
        }

        private static void decode(String path) throws java.io.IOException {
            File file = new File(path);
            String name = file.getName(), mime = MIMES.get(name.substring(name.lastIndexOf('.') + 1).toLowerCase());
            String[] probe = run("ffprobe", "-v", "error", "-select_streams", "a:0", "-show_entries", "stream=sample_rate,channels",
                    "-of", "csv=p=0", file.getPath()).trim().split(",");
            if (mime == null || probe.length < 2) throw new java.io.IOException("no audio in " + path);
            byte[] pcm = runBytes("ffmpeg", "-v", "error", "-i", file.getPath(), "-f", "s16le", "-acodec", "pcm_s16le", "-");
            int rate = Integer.parseInt(probe[0].trim()), channels = Integer.parseInt(probe[1].trim());
            android.media.MediaFormat format = android.media.MediaFormat.createAudioFormat(mime, rate, channels);
            format.setLong(android.media.MediaFormat.KEY_DURATION, pcm.length / (2L * channels) * 1000000L / rate);
            try {
                // the file is read afresh each time it is opened
                java.lang.reflect.Field tracks = org.robolectric.shadows.ShadowMediaExtractor.class.getDeclaredField("tracksMap");
                tracks.setAccessible(true);
                ((Map<?, ?>) tracks.get(null)).remove(DataSource.toDataSource(path));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            addTrack(DataSource.toDataSource(path), format, pcm);
        }
    }

    /**
     * The speaker behind AudioTrack: a stream written to it plays in real time, so a write waits
     * while more than the track's buffer is still to be heard.
     */
    @Implements(android.media.AudioTrack.class)
    public static class Speaker extends org.robolectric.shadows.ShadowAudioTrack {
        @org.robolectric.annotation.RealObject
        private android.media.AudioTrack mTrack;
        private long mHeardUntil, mWritten;

        @Implementation
        @Override
        protected int native_write_byte(byte[] data, int offset, int size, int format, boolean blocking) {
            SPEAKERS.add(this);
            int frame = Math.max(1, mTrack.getChannelCount() * 2);
            long now = System.nanoTime(), length = size / frame * 1_000_000_000L / Math.max(1, mTrack.getSampleRate());
            long buffer = mTrack.getBufferSizeInFrames() * 1_000_000_000L / Math.max(1, mTrack.getSampleRate());
            mHeardUntil = Math.max(mHeardUntil, now) + length;
            mWritten += size / frame;
            long ahead = mHeardUntil - now - buffer;
            if (blocking && ahead > 0) {
                try {
                    Thread.sleep(ahead / 1_000_000, (int) (ahead % 1_000_000));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            return super.native_write_byte(data, offset, size, format, blocking);
        }

        /** As on a phone, a stopped track's head goes back to zero. */
        @Implementation
        protected void native_stop() {
            flush();
            mWritten = 0;
            mHeardUntil = 0;
        }

        String sound() {
            boolean heard = mTrack.getPlayState() == android.media.AudioTrack.PLAYSTATE_PLAYING && mHeardUntil > System.nanoTime();
            return heard ? "playing " + mTrack.getSampleRate() + " Hz PCM at " + mWritten * 1000 / Math.max(1, mTrack.getSampleRate()) + " ms" : null;
        }
    }

    private static final java.util.Set<Speaker> SPEAKERS = java.util.Collections.newSetFromMap(new java.util.WeakHashMap<>());

    private static String run(String... command) throws java.io.IOException {
        return new String(runBytes(command), java.nio.charset.StandardCharsets.UTF_8);
    }

    private static byte[] runBytes(String... command) throws java.io.IOException {
        Process p = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        try (InputStream in = p.getInputStream()) {
            byte[] out = in.readAllBytes();
            if (p.waitFor() != 0) throw new java.io.IOException(command[0] + " failed");
            return out;
        } catch (InterruptedException e) {
            throw new java.io.IOException(e);
        }
    }

    private static final java.util.List<ShadowMediaPlayer> PLAYERS = new java.util.concurrent.CopyOnWriteArrayList<>();

    /** What the device's speaker plays: each player that has a source, with its state and place. */
    static java.util.List<String> sounds() {
        java.util.List<String> list = new java.util.ArrayList<>();
        for (ShadowMediaPlayer p : PLAYERS) {
            ShadowMediaPlayer.State state = p.getState();
            if (state == ShadowMediaPlayer.State.END) PLAYERS.remove(p);
            if (state != ShadowMediaPlayer.State.STARTED && state != ShadowMediaPlayer.State.PAUSED) continue;
            list.add(state.name().toLowerCase() + " " + sourceOf(p.getDataSource()) + " at " + p.getCurrentPositionRaw() + " of " + p.getDurationRaw() + " ms");
        }
        synchronized (SPEAKERS) {
            for (Speaker s : SPEAKERS.toArray(new Speaker[0])) {
                if (s.sound() != null) list.add(s.sound());
            }
        }
        return list;
    }

    /** Music given to the device: each file of dir goes to the same place in the shared storage. */
    public static void addMusic(File dir) throws java.io.IOException {
        copyInto(dir, DeviceMediaStore.root());
    }

    private static void copyInto(File from, File to) throws java.io.IOException {
        File[] files = from.listFiles();
        if (files == null) return;
        java.util.Arrays.sort(files);
        for (File f : files) {
            File target = new File(to, f.getName());
            if (f.isDirectory()) {
                copyInto(f, target);
            } else {
                to.mkdirs();
                java.nio.file.Files.copy(f.toPath(), target.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                DeviceMediaStore.get().scan(target.getPath());
            }
        }
    }

    /** The file behind a data source: a path, a media store row, or an http stream fetched once. */
    static File fileOf(String source) {
        if (source.startsWith("file://")) return new File(Uri.parse(source).getPath());
        if (source.startsWith("content://media/")) {
            try (Cursor c = DeviceMediaStore.get().query(Uri.parse(source), new String[]{"_data"}, null, null, null)) {
                return c.moveToFirst() ? new File(c.getString(0)) : null;
            } catch (RuntimeException e) {
                return null;
            }
        }
        if (source.startsWith("http://") || source.startsWith("https://")) {
            try {
                HttpURLConnection http = (HttpURLConnection) new URL(source).openConnection();
                http.setConnectTimeout(5000);
                http.setReadTimeout(10000);
                if (http.getResponseCode() != 200) return null;
                String name = Uri.parse(source).getLastPathSegment();
                String ext = name != null && name.contains(".") ? name.substring(name.lastIndexOf('.')) : ".m4a";
                File tmp = File.createTempFile("stream", ext);
                tmp.deleteOnExit();
                try (InputStream in = http.getInputStream(); FileOutputStream out = new FileOutputStream(tmp)) {
                    byte[] buf = new byte[65536];
                    for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
                }
                return tmp;
            } catch (Exception e) {
                return null;
            }
        }
        return new File(source);
    }

    private static String sourceOf(DataSource ds) {
        try {
            java.lang.reflect.Field f = DataSource.class.getDeclaredField("dataSource");
            f.setAccessible(true);
            return (String) f.get(ds);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** What MediaPlayer learns of a source: its length; null (refused) when it is no music. */
    private static ShadowMediaPlayer.MediaInfo mediaInfo(DataSource ds) {
        File file = fileOf(sourceOf(ds));
        long ms = file == null ? -1 : DeviceTags.duration(file);
        return ms < 0 ? null : new ShadowMediaPlayer.MediaInfo((int) ms, 0);
    }

    /** The media scanner: reads each path into the media store on its own thread, then calls back. */
    @Implements(MediaScannerConnection.class)
    public static class Scanner {
        @Implementation
        protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                                       MediaScannerConnection.OnScanCompletedListener callback) {
            DeviceMediaStore store = DeviceMediaStore.get();
            SCANNER.execute(() -> {
                for (String path : paths) {
                    Uri uri = store.scan(path);
                    if (callback != null) callback.onScanCompleted(path, uri);
                }
            });
        }
    }

    /** MediaMetadataRetriever over the tags of the file (or stream) it is given. */
    @Implements(MediaMetadataRetriever.class)
    public static class Retriever extends ShadowMediaMetadataRetriever {
        private File mFile;

        private void read(String source) {
            mFile = fileOf(source);
            if (mFile == null) throw new IllegalArgumentException("cannot read " + source);
            for (Map.Entry<Integer, String> e : DeviceTags.metadata(mFile).entrySet()) {
                addMetadata(source, e.getKey(), e.getValue());
            }
        }

        @Implementation
        @Override
        protected void setDataSource(String path) {
            read(path);
            super.setDataSource(path);
        }

        @Implementation
        @Override
        protected void setDataSource(String uri, Map<String, String> headers) {
            read(uri);
            super.setDataSource(uri, headers);
        }

        @Implementation
        @Override
        protected void setDataSource(Context context, Uri uri) {
            read(uri.toString());
            setDataSource(DataSource.toDataSource(uri.toString()));
        }

        @Implementation
        protected byte[] getEmbeddedPicture() {
            return mFile == null ? null : DeviceTags.artwork(mFile);
        }
    }
}
