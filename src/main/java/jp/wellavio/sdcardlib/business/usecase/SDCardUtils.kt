/*
 * Finds removable storage roots and decides whether a storage-access Uri can be written on one of
 * them. Mount points come either from parsing the output of the mount command or from matching
 * those mount names against the app's external files directories. Document Uris are mapped back to
 * filesystem paths by splitting their document id. checkSDOverLollipop ties these together: it
 * resolves the Uri to a path and compares it with the roots, or, when there is no writable Uri,
 * uses the roots alone to pick an SD_WRITE_CHECK value.
 */
package jp.wellavio.sdcardlib.business.usecase

import android.content.Context
import android.net.Uri
import android.os.Environment
import android.provider.DocumentsContract

import androidx.documentfile.provider.DocumentFile

import java.io.File
import java.io.InputStream
import java.util.Locale

import timber.log.Timber

/**
 * SDCardaccess managing utility KOTLIN version.
 */

class SDCardUtils {
    /**
     * Result of checkSDOverLollipop; enable and not_root come from a writable Uri, the other three
     * from a null or unwritable one.
     */
    enum class SD_WRITE_CHECK {
        enable,          // allow write
        not_mount,       // can't detect SDCard.
        allow_request,   // required SD access allowance request
        inner_is_sd,     // Inner updir is SDCard
        not_root,        // Uri is not app's SD request dif.
    }

    /**
     * Turns an empty mount list into null, so callers get either null or a list with at least one
     * mount point.
     */
    fun getSdRootDir(): ArrayList<String>? {
        var result = getExternalMounts()

        return if (result.isEmpty()) null else result
    }

    // parses the output of the "mount" command to find removable storage mount points
    fun getExternalMounts(): ArrayList<String> {
        val allMounts = ArrayList<String>()
        var buf = ""
        try {
            val process = ProcessBuilder().command("mount")
                .redirectErrorStream(true).start()
            val inputStream: InputStream = process.inputStream
            val buffer = ByteArray(1024)

            var count: Int
            while (inputStream.read(buffer).also { count = it } != -1) {
                buf += String(buffer, 0, count)
            }

            inputStream.close()
            process.waitFor()
        } catch (e: Exception) {
        }

        // Any failure running mount is swallowed above, leaving buf empty, so no mount lines are
        // found and the method returns an empty list.
        val lines = buf.split("\n".toRegex()).dropLastWhile { it.isEmpty() }
            .toTypedArray()


        // search for android 6 system
        for (line in lines) {
            val parts: List<String> =
                line.split(" ")
            // The first pass keeps lines whose device is a vold block device containing 179 and
            // skips asec lines. It takes the first later token that starts with "/" as the mount
            // point, so "/dev/block/vold/179:65 /storage/1234-ABCD vfat rw" gives
            // "/storage/1234-ABCD".
            if (parts[0].toLowerCase(Locale.US).startsWith("/dev/block/vold") && parts[0].contains("179")) {
                if (!line.toLowerCase(Locale.US).contains("asec")) {
                    for (part in parts) {
                        if (!part.startsWith("/dev/block/vold") && part.startsWith("/")) {
                            allMounts.add(part)
                            break
                        }
                    }
                }
            }
        }

        // The second pass runs only when the first found nothing. It ignores emulated storage and
        // accepts lines that mention storage, sdcardfs and rw in that order, ignoring case.
        if (allMounts.size == 0) {
            for (line in lines) {
                if (line.toLowerCase(Locale.US).contains("emulated")) {
                    continue
                }

                val SDCARDFS_RW =
                    "(?i).*storage.*sdcardfs.*rw.*"

                // android 6 for Removable Device
                if (line.matches(SDCARDFS_RW.toRegex())) {
                    val parts =
                        line.split(" ".toRegex())
                            .dropLastWhile { it.isEmpty() }
                            .toTypedArray()
                    for (part in parts) {
                        if (part.startsWith("/") && part.toLowerCase(Locale.US).contains("storage")) {
                            // A token already collected is passed over, and scanning goes on to
                            // the next token of the same line.
                            if (!allMounts.contains(part)) {
                                allMounts.add(part)
                                Timber.d(part + ", " + line)
                                break
                            }
                        }
                    }
                }
            }
        }

        return allMounts
    }

    @JvmOverloads
    fun checkSDOverLollipop(
        context: Context,
        uri: Uri?,
        pathInRoot: String = ""
    ): SD_WRITE_CHECK {
        // With no Uri, or a tree Uri that cannot be written, the answer depends on where the
        // public Downloads folder lives. Under an SD root means primary storage is itself the SD
        // card, any other root means access must still be requested, and no root means no card is
        // mounted.
        if (uri == null || !(DocumentFile.fromTreeUri(context, uri))?.canWrite()!!) {
            val sdPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).path
            val rootList = getSDRootDirOverLollipop(context)

            if (rootList.isNotEmpty()) {
                for(item in rootList) {
                    if(sdPath.startsWith(item))
                        return SD_WRITE_CHECK.inner_is_sd
                }

                return SD_WRITE_CHECK.allow_request
            } else
                return SD_WRITE_CHECK.not_mount
        }
        var uriPath: String? = getSDPathFromUri(context, uri)
        Timber.d("checkSDOverLollipop uriPath :" + uriPath)

        val sdRootDirList = getSDRootDirOverLollipop(context)
        for (sdRoot in sdRootDirList) {
            // Keeps the last path segment with its leading slash, so "/storage/1234-ABCD" gives
            // "/1234-ABCD". The Uri selects that root when its resolved path contains this name.
            var rootDirName = sdRoot.substring(sdRoot.lastIndexOf("/"))
            if (rootDirName.isEmpty()) {
                rootDirName = sdRoot.substring(sdRoot.length - 1).lastIndexOf("/").let {
                    sdRoot.substring(
                        it
                    )
                }
            }
            if (uriPath?.contains(rootDirName) == true) {
                return SD_WRITE_CHECK.enable
            }
        }

        return SD_WRITE_CHECK.not_root
    }


    /**
     * The document id is split at ":" into a volume part and a path relative to that volume.
     */
    fun getSDPathFromUri(context: Context, uri: Uri): String? {
        val idText = if (DocumentsContract.isDocumentUri(context, uri))
            DocumentsContract.getDocumentId(uri) else DocumentsContract.getTreeDocumentId(uri)
        val split = idText.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        // For the primary volume, the relative path is added to the primary external storage
        // directory, or only a trailing slash when there is none.
        if ("primary".equals(split[0], ignoreCase = true)) {
            if (split.size > 1) {
                return Environment.getExternalStorageDirectory().toString() + "/" + split[1]
            } else {
                return Environment.getExternalStorageDirectory().toString() + "/"
            }
        } else {

            val externalDir = Environment.getExternalStorageDirectory()
            val mainDirPath = externalDir.absolutePath
            val externalDirs = context.getExternalFilesDirs(null)
            val countDir = externalDirs?.size ?: 0
            val sb = StringBuilder()
            for (i in 0 until countDir) {
                Timber.d("getSDPathFromUri $i")
                val dir = externalDirs!![i]
                val dirPath = dir?.absolutePath
                // Skipping directories under primary storage leaves only secondary volumes.
                if (dirPath == null || dirPath.startsWith(mainDirPath)) continue
                val parts = dirPath!!.split("/".toRegex()).dropLastWhile { it.isEmpty() }
                    .toTypedArray()
                val partsSize = parts?.size ?: 0
                if (parts == null || partsSize <= 1) {
                    // bogus
                    continue
                }
                // Rebuilds the volume root by copying segments up to Android:
                // "/storage/1234-ABCD/Android/data/pkg/files" gives "/storage/1234-ABCD". A path
                // without an Android segment is skipped.
                if ("storage".equals(parts[1], ignoreCase = true)) {
                    sb.setLength(0)
                    sb.append('/')
                    sb.append(parts[1])
                    var j = 2
                    while (j < partsSize && !"Android".equals(
                            parts[j],
                            ignoreCase = true
                        )
                    ) {
                        sb.append('/')
                        sb.append(parts[j])
                        j++
                    }

                    // make sure we found the /Android directory
                    if (j >= partsSize) {
                        // didn't find the /Android directory, bail
                        continue
                    }

                    var subPath: String? = null
                    if (split.size > 1) subPath = split[1]
                    // found what we need, check if accessible
                    var path = File(sb.toString())
                    if (subPath != null) {
                        path = File(path, subPath)
                    }
                    // Returns the first candidate that exists on disk; null means no secondary
                    // volume gave an existing path.
                    if (path.exists()) {
                        return path.absolutePath
                    }
                }
            }
        }
        return null
    }

    /**
     * Takes each mount point's last non-blank segment, so "/storage/1234-ABCD/" gives 1234-ABCD.
     * Any app directory containing that name, such as "/storage/1234-ABCD/Android/data/pkg/files",
     * is cut just after it to "/storage/1234-ABCD".
     */
    fun getSDRootDirOverLollipop(context: Context): ArrayList<String> {
        Timber.d("externalMounts")
        val sdDirs = ArrayList<String>()
        val storages = context.getExternalFilesDirs(null)
        for (mount in getExternalMounts()) {
            val regexMount = mount.split("/")
            val compareDir = if (regexMount[regexMount.size - 1].isNullOrBlank())
                regexMount[regexMount.size - 2] else regexMount[regexMount.size - 1]

            for(file in storages) {
                file?.path?.let { innerPath ->
                    if (innerPath.contains(compareDir)) {
                        val resultName = innerPath.substring(
                            0,
                            innerPath.indexOf(compareDir) + compareDir.length
                        )
                        sdDirs.add(resultName)
                    }
                }
            }
        }
        return sdDirs
    }
}
