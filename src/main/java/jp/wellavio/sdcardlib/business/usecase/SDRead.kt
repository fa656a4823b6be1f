/*
 * Chooses the SD root lookup by API level. Level 19 and above matches mount names against app
 * storage directories, and older levels use mount parsing alone, which yields null when nothing is
 * found.
 */
package jp.wellavio.sdcardlib.business.usecase

import android.content.Context
import android.os.Build

class SDRead {
    fun getSDMountDirs(context: Context): ArrayList<String>? {
        return  if(Build.VERSION.SDK_INT >= 19)
                    SDCardUtils().getSDRootDirOverLollipop(context = context)
                else
                    SDCardUtils().getSdRootDir()
    }

    @Deprecated("replace with getSDCountDirs", ReplaceWith("SDRead.getSDCountDirs(context)",
        "jp.wellavio.sdcardlib.business.usecase.SDRead"))
    fun getSDMountDir(context: Context):String? {
        val dirs = getSDMountDirs(context)

        return if(dirs != null && dirs.size > 0) dirs[0] else null
    }
}
