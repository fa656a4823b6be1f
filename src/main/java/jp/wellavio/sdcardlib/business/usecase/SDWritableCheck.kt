/*
 * Runs SDCardUtils checks with a stored Context: it reports whether primary storage is the SD
 * card, shows a request dialog when SD access is still needed, builds a volume access intent, and
 * reads a chosen Uri. Each check goes through checkSDOverLollipop, passing null when only the
 * no-Uri results matter.
 */
package jp.wellavio.sdcardlib.business.usecase

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.storage.StorageManager

import jp.wellavio.sdcardlib.data.storage.SDPreference
import jp.wellavio.sdcardlib.presenters.dialog.SDAccessRequiredAlertDialog
import jp.wellavio.sdcardlib.presenters.dialog.SDCardListener

class SDWritableCheck(private val context: Context) {
    fun checkWritableSD(uri: Uri?): SDCardUtils.SD_WRITE_CHECK {
        return SDCardUtils().checkSDOverLollipop(context, uri)
    }

    fun checkInnerIsSD() : Boolean {
        return (Build.VERSION.SDK_INT >= 21) && (checkWritableSD(null) == SDCardUtils.SD_WRITE_CHECK.inner_is_sd)
    }

    fun requiredWriteSDPermission(
        activity: Activity,
        addMsg: String = "",
        listener: SDCardListener) {

        // The dialog is shown only for allow_request; any other result does nothing here.
        if(checkWritableSD(null) == SDCardUtils.SD_WRITE_CHECK.allow_request) {
            SDAccessRequiredAlertDialog(
                listener)
                .show(activity, addMsg)
        }
    }

    fun getRequiredWriteSDPermissionIntentOverN(sdRootPath: String): Intent? {
        var result: Intent? = null

        val storageManager = context.getSystemService(Context.STORAGE_SERVICE) as StorageManager
        storageManager.storageVolumes.iterator().let {
            while(it.hasNext()) {
                val volume = it.next()
                if (volume != null && volume.uuid != null) {
                    // A volume matches when its UUID appears anywhere in the path.
                    // createAccessIntent(null) asks for the whole volume, and null is returned
                    // when no volume matches.
                    if(sdRootPath.contains(volume.uuid!!)) {
                        result = volume.createAccessIntent(null)
                        break
                    }
                }
            }
        }

        return result
    }


    /* this valuator only use when SDK_INT >= 21 */
    @Throws(java.lang.Exception::class)
    fun isSelectedRoot(uri: Uri): Boolean {
        // Any other result throws, namely inner_is_sd, allow_request or not_mount from an
        // unwritable Uri.
        return when (SDCardUtils().checkSDOverLollipop(context, uri)) {
            SDCardUtils.SD_WRITE_CHECK.enable    -> true
            SDCardUtils.SD_WRITE_CHECK.not_root  -> false
            else -> throw java.lang.Exception("無効なUri")
        }
    }


    fun accessCheck(context: Context) : Boolean {
        val pref = SDPreference(context)

        // False only on API 21 or later when the stored Uri still yields allow_request. The
        // preference is read through the passed context, while the check uses the constructor's.
        return when {
            (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) &&
                    (checkWritableSD(pref.loadUri()) ==
                            SDCardUtils.SD_WRITE_CHECK.allow_request) -> false
            else -> true
        }
    }
}
