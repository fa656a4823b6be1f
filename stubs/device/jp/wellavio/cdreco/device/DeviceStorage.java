package jp.wellavio.cdreco.device;

import android.os.storage.StorageManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowStorageManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The stand-in device's storage: no SD card and no USB memory is mounted, so the volume list the
 * app reads (StorageManager.getVolumes, a hidden call that Robolectric leaves unwired) is empty.
 */
@Implements(StorageManager.class)
public class DeviceStorage extends ShadowStorageManager {
    @Implementation
    protected List<Object> getVolumes() {
        return new ArrayList<>();
    }
}
