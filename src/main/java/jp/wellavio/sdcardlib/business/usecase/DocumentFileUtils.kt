/*
 * Resolves, creates, copies, moves and deletes entries in a DocumentFile tree by walking
 * slash-separated paths one segment at a time. Lookups match each segment case-insensitively by
 * default, using a name taken from the entry's URI; getDir and createFile also create missing
 * folders along the way. copy streams bytes between two existing files through the ContentResolver
 * of the context given to the constructor, and move is built from copy plus delete. deleteFile
 * removes a whole folder depth-first and asks the media scanner to rescan each removed file's
 * path, while getMimeType maps extensions for createFile and that scan.
 */
package jp.wellavio.sdcardlib.business.usecase

import android.content.Context
import android.media.MediaScannerConnection
import android.os.Build
import androidx.documentfile.provider.DocumentFile
import java.io.File
import java.io.IOException
import timber.log.Timber

class DocumentFileUtils(private val context: Context) {
    /**
     * Takes the URI's last path segment, keeps the text after its last colon and then after the
     * last slash in that remainder. For example "primary:DCIM/Camera" gives "Camera". A segment
     * with no colon is used whole, and an empty result falls back to DocumentFile.name.
     */
    private fun getNameInternal(file: DocumentFile): String {
        val lastPathSegment = file.uri.lastPathSegment!!
        var name = lastPathSegment
        var i = lastPathSegment.lastIndexOf(":")
        if (i != -1) {
            name = name.substring(i + 1)
            i = name.lastIndexOf("/")
            if (i != -1)
                name = name.substring(i + 1)
        }
        if (name.isEmpty())
            name = file.name!!
        return name
    }

    /**
     * Splitting drops only trailing empty parts: "/A/b/" becomes ["", "A", "b"], and the array
     * overload skips the leading empty entry.
     */
    fun findFile(dir: DocumentFile, path: String, insensitive: Boolean = true): DocumentFile? {
        Timber.d("findFile :$path dir:${getNameInternal(dir)}")
        val ss = path.split("/".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        return findFile(dir, ss, insensitive)
    }

    /**
     * Descends one segment per entry and returns null at the first missing one. An empty array, or
     * one holding only empty strings, returns dir itself. The last match may be a file rather than
     * a folder.
     */
    fun findFile(dir: DocumentFile, folderNames: Array<String>, insensitive: Boolean = true): DocumentFile? {
        var baseDir = dir
        for (folderName in folderNames) {
            if (folderName.isNotEmpty()) {
                baseDir = if (insensitive) findFileInsensitive(baseDir, folderName) ?: return null
                else baseDir.findFile(folderName) ?: return null
            }
        }
        return baseDir
    }

    /**
     * Lists the folder on every call, so each path segment costs one full listing. If two children
     * differ only by case, the first one listed wins. Upper-casing uses the default locale.
     */
    private fun findFileInsensitive(baseDir: DocumentFile, fileName: String): DocumentFile? {
        for (file in baseDir.listFiles()) {
            val name = getNameInternal(file)
            if (name.toUpperCase() == fileName.toUpperCase()) {
                return file
            }
        }
        return null
    }

    /**
     * Rebuilds the path using the names as stored, so "/dcim/camera" becomes "/DCIM/Camera" when
     * those folders exist. A segment with no match still appends "/" but leaves baseDir unchanged,
     * so the following segments are searched in the same folder. A path with no segments gives "".
     */
    fun getCorrectPath(dir: DocumentFile, path: String): String {
        var baseDir = dir
        val ss = path.split("/".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        val rs = StringBuilder()
        for (s in ss) {
            if (s.isNotEmpty()) {
                rs.append("/")
                for (file in baseDir.listFiles()) {
                    val name = getNameInternal(file)
                    if (name.toUpperCase() == s.toUpperCase()) {
                        rs.append(name)
                        baseDir = file
                        break
                    }
                }
            }
        }
        return rs.toString()
    }

    /**
     * A null path returns dir unchanged. Otherwise the path is split the same way as in findFile.
     */
    fun getDir(dir: DocumentFile, path: String?, insensitive: Boolean = true): DocumentFile? {
        if (path == null) return dir
        val ss = path.split("/".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        return getDir(dir, ss, insensitive)
    }

    /**
     * Creates each missing segment as a folder. If createDirectory fails, it returns the deepest
     * folder reached so far instead of null, so the result can be shallower than requested. An
     * existing entry with a matching name is used as is, even when it is a file.
     */
    fun getDir(dir: DocumentFile, ss: Array<String>?, insensitive: Boolean = true): DocumentFile {
        if (ss == null) return dir
        var baseDir = dir
        for (s in ss) {
            if (s.isNotEmpty()) {
                val next = if (insensitive) findFileInsensitive(baseDir, s) else baseDir.findFile(s)
                baseDir = next ?: (baseDir.createDirectory(s) ?: return baseDir)
            }
        }
        return baseDir
    }

    /**
     * Both entries must already exist as files. The output stream is opened before the input
     * stream, and both are closed by use even when an exception is thrown.
     */
    fun copy(src: DocumentFile, target: DocumentFile): Boolean {
        if (!src.isFile) {
            Timber.w("src is not file")
            return false
        }
        if (!target.isFile) {
            Timber.w("target is not file")
            return false
        }
        try {
            val outStream = context.contentResolver.openOutputStream(target.uri) ?: return false
            outStream.use {
                val inStream = context.contentResolver.openInputStream(src.uri)
                inStream.use {
                    val buf = ByteArray(1024 * 4)
                    var len: Int
                    assert(inStream != null)
                    assert(outStream != null)
                    // A null input stream makes !! throw NullPointerException, which the catch
                    // below turns into a false result.
                    len = inStream!!.read(buf)
                    while (-1 != len) {
                        outStream.write(buf, 0, len)
                        len = inStream.read(buf)
                    }
                }
            }
        } catch (e: IOException) {
            Timber.w(e)
            return false
        } catch (e: NullPointerException) {
            Timber.w(e)
            return false
        }
        return true
    }

    /**
     * Switches on the running API level: Lollipop (21) and above always copy then delete, while
     * older versions try a plain rename first.
     */
    fun move(src: DocumentFile, target: DocumentFile): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            moveAfterLollipop(src, target)
        } else {
            moveBeforeKitkat(src, target)
        }
    }

    private fun moveAfterLollipop(src: DocumentFile, target: DocumentFile): Boolean {
        return moveActionCopyAndDel(src, target)
    }

    private fun moveActionCopyAndDel(src: DocumentFile, target: DocumentFile): Boolean {
        // Thanks to short-circuit evaluation, src is deleted only after a successful copy. If the
        // delete fails, the result is false even though target already holds the data.
        return copy(src, target) && src.delete()
    }

    /**
     * Treats the URI path as a file-system path, which fits file-scheme entries. When renameTo
     * fails, it falls back to copy and delete.
     */
    private fun moveBeforeKitkat(src: DocumentFile, target: DocumentFile): Boolean {
        val fileSrc = File(src.uri.path!!)
        val fileDst = File(target.uri.path!!)
        return fileSrc.renameTo(fileDst) || moveActionCopyAndDel(src, target)
    }

    /**
     * Returns the file at the relative path, creating it if it doesn't exist
     */
    @JvmOverloads
    fun createFile(baseFolder: DocumentFile, relativePath: String, setMimeType: Boolean = false): DocumentFile? {
        // The last non-empty segment is the file name, and the prefix before it is the folder
        // path: "a/b/c.txt" gives fileName "c.txt" and filePath "a/b/". A path that is empty or
        // made only of slashes leaves no segment, so the index below throws.
        val pathWithoutName = relativePath.split("/".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        val fileName = pathWithoutName[pathWithoutName.size - 1]
        val filePath = relativePath.substring(0, relativePath.length - fileName.length)
        val parent = getDir(baseFolder, filePath)
        if (parent != null) {
            // Matching is case-insensitive, so asking for "A.TXT" returns an existing "a.txt"
            // untouched instead of creating a second file.
            val file = findFileInsensitive(parent, fileName)
            if (file == null) {
                Timber.d("file don't exit")
                return parent.createFile(if (setMimeType) getMimeType(fileName) else "", fileName)
            } else {
                Timber.d("file exist")
                return file
            }
        }
        return null
    }

    /**
     * Recurses into each subfolder, extending folderPath with the child's name and a trailing
     * slash; folderPath is joined to names directly, so it should end with "/". The loop stops at
     * the first failed delete, so deleted reflects only the last action attempted.
     */
    fun deleteFile(folder: DocumentFile, folderPath: String): Boolean {
        val listFile = folder.listFiles()
        var deleted = false
        for (file in listFile) {
            val name = getNameInternal(file)
            if (file.isDirectory) {
                deleted = deleteFile(file, folderPath + name + "/")
            } else {
                val filePaths = arrayOf(folderPath + name)
                val mimeTypes = arrayOf(getMimeType(filePaths[0]))
                deleted = file.delete()
                // The scan is requested whether or not the delete succeeded, with a mime type
                // guessed from the name.
                MediaScannerConnection.scanFile(context, filePaths, mimeTypes, null)
            }
            if (!deleted)
                break
        }
        // The folder itself is removed only if it ended up empty. An empty folder skips the loop
        // and goes straight to deletion, and the result then depends only on that call.
        if (folder.listFiles().isEmpty()) {
            deleted = folder.delete()
        }
        return deleted
    }

    /**
     * Falls back to "text/plain" for any extension not listed, and also when there is none.
     */
    fun getMimeType(path: String): String {
        // The extension is everything after the last dot anywhere in the path, so "photo.JPG"
        // gives "JPG", which matches "jpg" below and returns image/jpeg. By contrast,
        // "dir.v2/file" gives "v2/file". A trailing dot or a path with no dot gives an empty
        // extension.
        val extension = if (path.contains(".") && !path.endsWith(".")) path.substring(path.lastIndexOf(".") + 1) else ""
        return if ("xls".equals(extension, ignoreCase = true)) {
            //MS Excel
            "application/vnd.ms-excel"
        } else if ("xlsx".equals(extension, ignoreCase = true)) {//MS Excel 2007
            "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
        } else if ("pdf".equals(extension, ignoreCase = true)) {//PDF
            "application/pdf"
        } else if ("ppt".equals(extension, ignoreCase = true)) {//Powerpoint
            "application/vnd.ms-powerpoint"
        } else if ("pptx".equals(extension, ignoreCase = true)) {//Powerpoint 2007
            "application/vnd.openxmlformats-officedocument.presentationml.presentation"
        } else if ("doc".equals(extension, ignoreCase = true)) {//Word Documents
            "application/msword"
        } else if ("docx".equals(extension, ignoreCase = true)) {//Word Documents 2007
            "application/vnd.openxmlformats-officedocument.wordprocessingml.document"
        } else if ("csv".equals(extension, ignoreCase = true)) {//CSV
            "text/csv"
        } else if ("rtf".equals(extension, ignoreCase = true)) {//RTF
            "text/rtf"
        } else if ("html".equals(extension, ignoreCase = true) || "htm".equals(extension, ignoreCase = true)) {//HTML
            "text/html"
        } else if ("jpeg".equals(extension, ignoreCase = true) || "jpg".equals(extension, ignoreCase = true)) {//JPEG
            "image/jpeg"
        } else if ("gif".equals(extension, ignoreCase = true)) {//GIF
            "image/gif"
        } else if ("png".equals(extension, ignoreCase = true)) {//PNG
            "image/png"
        } else if ("bmp".equals(extension, ignoreCase = true)) {//BMP
            "image/bmp"
        } else if ("tif".equals(extension, ignoreCase = true) || "tiff".equals(extension, ignoreCase = true)) {//TIFF
            "image/tiff"
        } else if ("3gp".equals(extension, ignoreCase = true)) { //video
            "video/3gpp"
        } else if ("3g2".equals(extension, ignoreCase = true)) {
            "video/3gpp2"
        } else if ("m4v".equals(extension, ignoreCase = true) || "f4v".equals(extension, ignoreCase = true) || "flv".equals(extension, ignoreCase = true) || "mp4".equals(extension, ignoreCase = true) || "vod".equals(extension, ignoreCase = true)) {
            "video/mp4"
        } else if ("mov".equals(extension, ignoreCase = true)) {
            "video/quicktime"
        } else if ("mkv".equals(extension, ignoreCase = true)) {
            "video/x-matroska"
        } else if ("mpeg".equals(extension, ignoreCase = true) || "mpg".equals(extension, ignoreCase = true) || "ts".equals(extension, ignoreCase = true)) {
            "video/mpeg"
        } else if ("webm".equals(extension, ignoreCase = true)) {
            "video/webm"
        } else if ("avi".equals(extension, ignoreCase = true)) {
            "video/avi"
        } else if ("asf".equals(extension, ignoreCase = true)) {
            "video/x-ms-asf"
        } else if ("asx".equals(extension, ignoreCase = true)) {
            "video/x-ms-asx"
        } else if ("xvid".equals(extension, ignoreCase = true)) {
            "video/x-xvid"
        } else if ("wmv".equals(extension, ignoreCase = true)) {
            "video/x-ms-wmv"
        } else if ("mka".equals(extension, ignoreCase = true)) { //audio
            "audio/x-matroska"
        } else if ("m4a".equals(extension, ignoreCase = true) || "m4b".equals(extension, ignoreCase = true)) {
            "audio/mp4"
        } else if ("aac".equals(extension, ignoreCase = true)) {
            "audio/aac"
        } else if ("flac".equals(extension, ignoreCase = true)) {
            "audio/x-flac"
        } else if ("mp3".equals(extension, ignoreCase = true)) {
            "audio/mp3"
        } else if ("wma".equals(extension, ignoreCase = true)) {
            "audio/wma"
        } else if ("mid".equals(extension, ignoreCase = true) || "xmf".equals(extension, ignoreCase = true) || "mxmf".equals(extension, ignoreCase = true) || "rtttl".equals(extension, ignoreCase = true) || "rtx".equals(extension, ignoreCase = true) || "ota".equals(extension, ignoreCase = true)) {
            "audio/midi"
        } else if ("imy".equals(extension, ignoreCase = true)) {
            "audio/imelody"
        } else if ("wav".equals(extension, ignoreCase = true)) {
            "audio/wav"
        } else if ("apk".equals(extension, ignoreCase = true)) {
            "application/vnd.android.package-archive"
        } else {
            "text/plain"
        }
    }
}
