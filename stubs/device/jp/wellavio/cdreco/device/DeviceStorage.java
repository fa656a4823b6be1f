package jp.wellavio.cdreco.device;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.Environment;
import android.os.StatFs;
import android.os.UserHandle;
import android.os.storage.DiskInfo;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.os.storage.VolumeInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowStorageManager;
import org.robolectric.shadows.StorageVolumeBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The stand-in device's storage: its shared storage (a primary, emulated volume that is always
 * mounted), an SD card (--sd DIR) and a USB memory (--usb DIR) when they are given, as
 * StorageManager's volumes (the public ones and the hidden VolumeInfo list the app reads), the
 * app's folders on them, and StatFs with the real free space of the folder behind a path.
 */
@Implements(StorageManager.class)
public class DeviceStorage extends ShadowStorageManager {
    static final String SD_UUID = "1A2B-3C4D";
    static File sSdCard;
    static File sUsbMemory;

    /**
     * Mounts an SD card (sd) or a USB memory at a folder of this machine; null unmounts it. As on a
     * phone, the SD card stands at /storage/UUID (a link to the folder) where this machine allows it.
     */
    public static void mount(boolean sd, File dir) {
        if (dir != null) dir.mkdirs();
        if (sd && dir != null) {
            java.nio.file.Path link = java.nio.file.Paths.get("/storage", SD_UUID);
            try {
                java.nio.file.Files.createDirectories(link.getParent());
                java.nio.file.Files.deleteIfExists(link);
                dir = java.nio.file.Files.createSymbolicLink(link, dir.getAbsoluteFile().toPath()).toFile();
            } catch (IOException | RuntimeException e) {
                // the folder itself then
            }
        }
        if (sd) sSdCard = dir;
        else sUsbMemory = dir;
    }

    static boolean under(File file, File dir) {
        return dir != null && file != null && (file.getAbsolutePath() + "/").startsWith(dir.getAbsolutePath() + "/");
    }

    @Implementation
    protected List<VolumeInfo> getVolumes() {
        List<VolumeInfo> list = new ArrayList<>();
        VolumeInfo primary = new VolumeInfo("emulated;0", VolumeInfo.TYPE_EMULATED, null, null);
        primary.state = VolumeInfo.STATE_MOUNTED;
        primary.path = DeviceMediaStore.root().getAbsolutePath();
        list.add(primary);
        if (sSdCard != null) list.add(volumeInfo("public:179,1", new DiskInfo("disk:179,0", DiskInfo.FLAG_SD), sSdCard, SD_UUID));
        if (sUsbMemory != null) list.add(volumeInfo("public:8,1", new DiskInfo("disk:8,0", DiskInfo.FLAG_USB), sUsbMemory, ""));
        return list;
    }

    private static VolumeInfo volumeInfo(String id, DiskInfo disk, File dir, String fsUuid) {
        VolumeInfo v = new VolumeInfo(id, VolumeInfo.TYPE_PUBLIC, disk, null);
        v.state = VolumeInfo.STATE_MOUNTED;
        v.path = dir.getAbsolutePath();
        v.fsUuid = fsUuid;
        v.fsType = "vfat";
        return v;
    }

    @Implementation
    @Override
    protected List<StorageVolume> getStorageVolumes() {
        List<StorageVolume> list = new ArrayList<>();
        list.add(new StorageVolumeBuilder("emulated;0", DeviceMediaStore.root(), "Internal shared storage", UserHandle.SYSTEM, Environment.MEDIA_MOUNTED)
                .setIsPrimary(true).setIsEmulated(true).build());
        if (sSdCard != null) list.add(new StorageVolumeBuilder("public:179,1", sSdCard, "SD card", UserHandle.SYSTEM, Environment.MEDIA_MOUNTED)
                .setIsRemovable(true).setFsUuid(SD_UUID).build());
        if (sUsbMemory != null) list.add(new StorageVolumeBuilder("public:8,1", sUsbMemory, "USB drive", UserHandle.SYSTEM, Environment.MEDIA_MOUNTED)
                .setIsRemovable(true).build());
        return list;
    }

    @Implementation
    @Override
    public StorageVolume[] getVolumeList() {
        return getStorageVolumes().toArray(new StorageVolume[0]);
    }

    @Implementation
    @Override
    public StorageVolume getStorageVolume(File file) {
        StorageVolume found = null;
        for (StorageVolume v : getStorageVolumes()) {
            if (under(file, v.getPathFile()) && (found == null || v.getPath().length() > found.getPath().length())) found = v;
        }
        return found;
    }

    /** The device's shared storage is mounted, and a folder on an SD card or USB memory is removable. */
    @Implements(Environment.class)
    public static class DeviceEnvironment extends ShadowEnvironment {
        @Implementation
        protected static File getExternalStorageDirectory() {
            return getExternalStoragePublicDirectory("");
        }

        @Implementation
        protected static String getExternalStorageState() {
            return Environment.MEDIA_MOUNTED;
        }

        @Implementation
        protected static String getExternalStorageState(File path) {
            // Any path counts as mounted here, even one on no volume, and so does the primary
            // storage above; Android reports the holding volume's own state, and MEDIA_UNKNOWN for
            // a path on no volume.
            return Environment.MEDIA_MOUNTED;
        }

        @Implementation
        protected static boolean isExternalStorageRemovable(File path) {
            // A path on no volume gives false here, while Android throws IllegalArgumentException
            // for it.
            return under(path, sSdCard) || under(path, sUsbMemory);
        }

        @Implementation
        protected static boolean isExternalStorageEmulated(File path) {
            // A path on no volume gives true here, while Android throws IllegalArgumentException
            // for it.
            return !isExternalStorageRemovable(path);
        }
    }

    /** The app's folders: on the shared storage, then on the SD card. */
    @Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
    public static class DeviceContext extends ShadowContextImpl {
        @RealObject
        private Context mContext;

        @Implementation
        @Override
        protected File[] getExternalFilesDirs(String type) {
            File own = getExternalFilesDir(type);
            if (sSdCard == null) return new File[]{own};
            File sd = new File(sSdCard, "Android/data/" + mContext.getPackageName() + (type == null ? "" : "/" + type));
            sd.mkdirs();
            return new File[]{own, sd};
        }

        /** As a phone does, a new receiver gets a sticky broadcast later, on the main thread, not inside this call. */
        @Implementation
        @Override
        protected Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
            if (receiver == null) return super.registerReceiver(null, filter);
            Map<String, Intent> sticky = ReflectionHelpers.getField(Shadow.extract(ShadowInstrumentation.getInstrumentation()), "stickyIntents");
            Map<String, Intent> held = new LinkedHashMap<>(sticky);
            sticky.clear();
            try {
                super.registerReceiver(receiver, filter);
            } finally {
                sticky.putAll(held);
            }
            Intent first = null;
            for (Intent intent : held.values()) {
                if (!filter.matchAction(intent.getAction())) continue;
                if (first == null) first = intent;
                new Handler(Looper.getMainLooper()).post(() -> receiver.onReceive(mContext, intent));
            }
            return first;
        }
    }

    /** A volume's state by name, as a phone prints it. */
    @Implements(VolumeInfo.class)
    public static class DeviceVolumeInfo {
        @RealObject
        private VolumeInfo mVolume;

        @Implementation
        public String toString() {
            return "VolumeInfo{" + mVolume.id + "}: type=" + (mVolume.type == VolumeInfo.TYPE_PUBLIC ? "PUBLIC" : "EMULATED")
                    + " diskId=" + mVolume.getDiskId() + " state=" + (mVolume.state == VolumeInfo.STATE_MOUNTED ? "MOUNTED" : "UNMOUNTED")
                    + " fsType=" + mVolume.fsType + " fsUuid=" + mVolume.fsUuid + " path=" + mVolume.path;
        }
    }

    /** StatFs of the folder behind a path (its nearest existing folder), with this machine's real sizes. */
    @Implements(StatFs.class)
    public static class DeviceStatFs {
        /**
         * A fixed 4096-byte block for every path, where Android's StatFs reports the file system's
         * own block size, so each size here is this machine's bytes rounded down to whole
         * 4096-byte blocks.
         */
        private static final int BLOCK = 4096;
        private File mDir;

        @Implementation
        protected void __constructor__(String path) {
            restat(path);
        }

        @Implementation
        protected void restat(String path) {
            // the device's own folders (/data ...) stand on this machine's disk
            File dir = new File(path).getAbsoluteFile();
            while (!dir.exists() && dir.getParentFile() != null) dir = dir.getParentFile();
            // A path that does not exist is measured at its nearest existing parent, while
            // Android's StatFs throws IllegalArgumentException when it cannot stat the path.
            mDir = dir;
        }

        @Implementation
        protected int getBlockSize() {
            return BLOCK;
        }

        @Implementation
        protected long getBlockSizeLong() {
            return BLOCK;
        }

        @Implementation
        protected int getBlockCount() {
            // This and the other int getters clamp at Integer.MAX_VALUE, while Android casts the
            // long count to int, which wraps on very large disks.
            return (int) Math.min(Integer.MAX_VALUE, getBlockCountLong());
        }

        @Implementation
        protected long getBlockCountLong() {
            return mDir.getTotalSpace() / BLOCK;
        }

        @Implementation
        protected int getFreeBlocks() {
            return (int) Math.min(Integer.MAX_VALUE, getFreeBlocksLong());
        }

        @Implementation
        protected long getFreeBlocksLong() {
            return mDir.getFreeSpace() / BLOCK;
        }

        @Implementation
        protected int getAvailableBlocks() {
            return (int) Math.min(Integer.MAX_VALUE, getAvailableBlocksLong());
        }

        @Implementation
        protected long getAvailableBlocksLong() {
            return mDir.getUsableSpace() / BLOCK;
        }

        @Implementation
        protected long getFreeBytes() {
            return getFreeBlocksLong() * BLOCK;
        }

        @Implementation
        protected long getAvailableBytes() {
            return getAvailableBlocksLong() * BLOCK;
        }

        @Implementation
        protected long getTotalBytes() {
            return getBlockCountLong() * BLOCK;
        }
    }
}
