/*
 * Performs file operations (existence check, directory creation, copy, rename, delete, move and
 * URI lookup) on paths that may lie in shared or app-internal storage or on a removable SD card.
 * Each operation first classifies the path with isPrimaryStorage. Primary paths are handled with
 * java.io.File. SD paths are resolved through the Storage Access Framework: the tree URI given at
 * construction is combined with the path after the SD root is stripped, and DocumentFileUtils does
 * the lookup. Names written to the SD card are sanitized by transferSDString and transferSDPath,
 * and a successful copy, rename or move triggers a media scan of the resulting path.
 */
package jp.wellavio.sdcardlib.business.usecase

import android.content.Context
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.storage.StorageManager

import androidx.core.content.FileProvider
import androidx.documentfile.provider.DocumentFile

import java.io.File
import java.io.IOException
import java.util.ArrayList
import java.util.regex.Pattern

import jp.wellavio.sdcardlib.data.storage.SDPreference

import kotlin.io.FileAlreadyExistsException

import timber.log.Timber

/**
 * SDカード操作クラス
 */
class SDWrite(private val context: Context, private val uri: Uri? = null) {

    /**
     * Each entry of CAN_NOT_USE_STRING_IN_SD is an already escaped regex fragment, so
     * transferSDString can join them all inside one character class and can also use each one
     * alone as a replacement pattern.
     */
    private companion object {

        /**
         * Says whether the source and target of a move are on primary (inner) storage or on the SD
         * card; patternSrcTgrStorage chooses the value and move switches on it.
         */
        enum class pattern {
            srcInner_tgrInner, srcSD_tgrSD, srcInner_tgrSD, srcSD_tgrInner;
        }

        /**
         * SDカードに使えない文字
         */
        val CAN_NOT_USE_STRING_IN_SD = arrayOf("\\?", "\\\"", ":", "<", ">", "\\|", "\\\\", "\\*")
    }

    private val documentUtil: DocumentFileUtils = DocumentFileUtils(context)
    /**
     * Used only by the pre-N fallback of getSdRootPath as the index where the search for the next
     * slash starts; for "/storage/ABCD-1234/DCIM" the search finds the slash at 18, so the root is
     * "/storage/ABCD-1234".
     */
    private val idStart: Int = 9

    /**
     * マウントしたSDストレージのuuidをすべて取得する
     * @return uuid
     */
    private fun getSDuuid(): ArrayList<String> {
        // Volumes whose uuid is null are skipped, so the list holds only volumes that report a
        // uuid.
        val paths = ArrayList<String>()
        val sm = this.context.getSystemService(Context.STORAGE_SERVICE) as StorageManager
        for (volume in sm.storageVolumes) {
            if (volume.uuid == null) {
                continue
            }
            paths.add(volume.uuid!!)
        }
        return paths
    }

    /**
     * パスからSDのルートパスを割り出して文字列で返す
     * @return path
     */
    fun getSdRootPath(path: String): String? {
        // On N and later the root is the path up to and including the first volume uuid it
        // contains, so "/storage/ABCD-1234/DCIM/a.jpg" with uuid "ABCD-1234" gives
        // "/storage/ABCD-1234". Null means no uuid matched, and callers treat that as a non-SD
        // path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            getSDuuid().forEach {
                if (path.contains(it)) {
                    return path.substring(0, path.indexOf(it) + it.length)
                }
            }
            return null
        }
        //旧型式
        val end = path.indexOf("/", idStart)
        // If no slash follows idStart, the whole path is taken as the root.
        return path.substring(0, if (end == -1) path.length else end)
    }

    /**
     * SDカードのルートのパスを返す
     * @return sd root path
     */
    fun getSdRootPath(): String? {
        // Above KitKat the root comes from the constructor URI, or is null when there is none.
        // Otherwise it is the first mount directory reported by SDRead, which may itself be null.
        return if (Build.VERSION_CODES.KITKAT < Build.VERSION.SDK_INT) {
            if (null != this.uri) {
                SDCardUtils().getSDPathFromUri(context, this.uri)
            } else {
                null
            }
        } else {
            SDRead().getSDMountDirs(context)?.get(0)
        }
    }

    /**
     * フルパスからSDカードの部分を取り除いたパスを返す
     * @return path
     */
    private fun getRemoveSdRootPath(path: String): String {
        //sdを除いたpath
        return if (path.length > getSdRootPath(path)?.length ?: path.length) {
            // Drops the root and the slash after it, so "/storage/ABCD-1234/DCIM/a.jpg" becomes
            // "DCIM/a.jpg". A null root falls back to the path's own length, which makes the
            // comparison false and yields "", so the !! is reached only with a root present.
            path.substring((getSdRootPath(path)!!.length) + 1)
        } else {
            ""
        }
    }

    /**
     * 正常なパスにして返す
     * 現状uri変更のみ
     */
    private fun getCorrectPath(path: String): String {
        // The path is rewritten only when a URI is set and an SD root is found: the root is kept
        // and the relative part is replaced by what documentUtil.getCorrectPath returns for the
        // tree. Otherwise the path comes back unchanged; copy and move use the result as the
        // media-scan path.
        return uri?.takeIf { null != getSdRootPath(path) }?.let {
            val root = DocumentFile.fromTreeUri(context, it)
            val correctPath = getRemoveSdRootPath(path)
            getSdRootPath(path) + documentUtil.getCorrectPath(root!!, correctPath)
        } ?: path
    }

    private fun isOverLollipop(): Boolean {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
    }

    @Throws(IllegalStateException::class, IllegalAccessException::class)
    fun getDocumentFile(path: String): DocumentFile? {
        Timber.d("path:$path uri:$uri")
        // When the writability check reports inner_is_sd, the SD card is accessed as plain files
        // instead of through the tree URI.
        val isSDWsetting = if (Build.VERSION_CODES.LOLLIPOP <= Build.VERSION.SDK_INT) {
            SDWritableCheck(context).checkWritableSD(null) == SDCardUtils.SD_WRITE_CHECK.inner_is_sd
        } else {
            false
        }
        // A File-backed document is returned below Lollipop, for primary storage, or under that
        // setting. Every other path needs the tree URI, and a missing URI throws
        // IllegalAccessException.
        return if (!isOverLollipop() || isPrimaryStorage(path) || isSDWsetting) {
            DocumentFile.fromFile(File(path))
        } else {
            if (null == uri) {
                throw IllegalAccessException("uri is null")
            }
            val root = DocumentFile.fromTreeUri(context, uri!!)
            //sdを除いたpath
            val correctPath = getRemoveSdRootPath(path)
            // Existence is checked with java.io.File before the SAF lookup, so a missing SD path
            // throws instead of returning null. exists() turns that exception into false.
            if (!File(path).exists()) {
                Timber.w("file is not exist :$path")
                throw IllegalAccessException("file is not exist :$path")
            }
            // Directories are resolved with getDir and files with findFile; an
            // IllegalStateException from findFile is logged and rethrown to the caller.
            if (File(path).isDirectory) {
                documentUtil.getDir(root!!, correctPath, true)
            } else {
                try {
                    documentUtil.findFile(root!!, correctPath, true)
                } catch (e: IllegalStateException) {
                    Timber.w(e)
                    throw e
                }
            }

        }
    }

    private fun isPrimaryStorage(path: String): Boolean {
        // A path under shared storage, the cache dir or the files dir counts as primary when no SD
        // mount dir prefixes it, or when checkInnerIsSD is true. Any other path is primary only
        // when checkInnerIsSD is true.
        val sdRootPath: String? = SDRead().getSDMountDirs(context)?.firstOrNull { path.startsWith(it) }
        val isPrimary: Boolean
        if (path.startsWith(Environment.getExternalStorageDirectory().path)
            || path.startsWith(context.cacheDir.path)
            || path.startsWith(context.filesDir.path)
        ) {
            isPrimary = sdRootPath == null || SDWritableCheck(context).checkInnerIsSD()
        } else {
            isPrimary = SDWritableCheck(context).checkInnerIsSD()
        }
        return isPrimary
    }

    /**
     * 内部と外部ストレージのどちらのパスかを判別し、パスのルートを返す
     */
    private fun getRootPath(path: String): String? {
        // The SD root is tested first, so a path that matches it and another root is treated as an
        // SD path. Unrecognized paths give null, which makes createFile return null.
        return when {
            getSdRootPath(path) != null && path.startsWith(getSdRootPath(path)!!) -> //SDカードのパス
                getSdRootPath(path)
            path.startsWith(Environment.getExternalStorageDirectory().path) -> //内部ストレージ(シェアードストレージ)
                Environment.getExternalStorageDirectory().path
            path.startsWith(context.cacheDir.path) -> //Androidアプリ内部ストレージ(キャッシュ)
                context.cacheDir.path
            path.startsWith(context.filesDir.path) -> //Androidアプリ内部ストレージ(ファイル)
                context.filesDir.path
            else -> null
        }
    }

    /**
     * Any IllegalAccessException or IllegalStateException from resolving the document, including a
     * missing SD file, is reported as false.
     */
    fun exists(path: String): Boolean {
        var isExist = false
        try {
            isExist = getDocumentFile(path)?.exists() ?: false
        } catch (e: IllegalAccessException) {
            Timber.w(e)
        } catch (e: IllegalStateException) {
            Timber.w(e)
        }
        return isExist
    }

    fun mkdirs(path: String): Boolean {
        var isSuccess = false
        // On the SD card the root document is resolved first, then the relative path. Success
        // requires that nothing exists there yet and that getDir returns a directory, so, as with
        // File.mkdirs, an existing target gives false.
        if (!isPrimaryStorage(path)) {
            val filePath = getSdRootPath(path) + "/"
            try {
                getDocumentFile(filePath)?.let {
                    var isExist = false
                    val correctPath = getRemoveSdRootPath(path)
                    if (null != documentUtil.findFile(it, correctPath, true)) {
                        isExist = true
                    }
                    if ((!isExist && documentUtil.getDir(it, correctPath, true) != null)) {
                        isSuccess = true
                    }
                }
            } catch (e: IllegalStateException) {
                Timber.w(e)
            } catch (e: IllegalAccessException) {
                Timber.w(e)
            }

        } else {
            isSuccess = File(path).mkdirs()
        }
        return isSuccess
    }

    /**
     * The branch is chosen by the target only. A primary target is copied with File.copyTo, and an
     * existing target with isOverWrite false raises FileAlreadyExistsException, which gives false.
     * An SD target gets a sanitized name, is created with createFile and is filled by
     * documentUtil.copy.
     */
    fun copy(srcPath: String, tgrPath: String, isOverWrite: Boolean): Boolean {
        try {
            var correctPath: String = tgrPath
            var isSuccess = false
            if (isPrimaryStorage(tgrPath)) {
                //内部ストレージ
                isSuccess = try {
                    File(srcPath).copyTo(File(tgrPath), isOverWrite).exists()
                } catch (e: FileAlreadyExistsException) {
                    Timber.w(e)
                    false
                } catch (e: IOException) {
                    Timber.w(e)
                    false
                }

            } else {
                val correctTgrPath = transferSDPath(tgrPath)
                //Lolipop以上であればSAF使用
                getDocumentFile(srcPath)?.let {
                    createFile(correctTgrPath, isOverWrite)?.let { tgrDocument ->
                        val res = documentUtil.copy(it, tgrDocument)
                        // createFile has already made the target document, so a failed copy
                        // deletes it rather than leaving an empty file behind.
                        if (false == res) {
                            //前コピーに失敗してたらファイルを削除(コピーファイルがあって無視するようにしてても作成しちゃう)
                            tgrDocument.delete()
                        }
                        // Assigned even when the copy failed, but read only when isSuccess is
                        // true.
                        correctPath = getCorrectPath(correctTgrPath)
                        isSuccess = res
                    } ?: let {
                        Timber.w("tgrDocument create fail")
                    }
                } ?: let {
                    Timber.w("srcPath getDocumentFile fail")
                }
            }
            if (isSuccess) {
                mediaScan(correctPath)
            }
            return isSuccess
        } catch (e: IllegalStateException) {
            Timber.w(e)
            return false
        } catch (e: IllegalAccessException) {
            Timber.w(e)
            return false
        }

    }

    /**
     * On the SD card the new name is sanitized first, so "a:b." becomes "a_b". The rename runs
     * only when no sibling with that name exists, and the scan targets the new path.
     */
    fun rename(path: String, name: String): Boolean {
        var correctName: String = name
        var isSuccess = false
        try {
            if (!isPrimaryStorage(path)) {
                correctName = transferSDString(name)
            }
            // Keeps the trailing slash; for a path with no slash, lastIndexOf gives -1, so dirPath
            // is "".
            val dirPath = path.substring(0, path.lastIndexOf("/") + 1)
            //すでに同じ名前のファイルがないかチェック
            if (!exists(dirPath + correctName)) {
                getDocumentFile(path)?.let {
                    isSuccess = it.renameTo(correctName)
                }
                if (isSuccess) {
                    mediaScan(File(path).parentFile.path + "/" + correctName)
                }
            } else {
                Timber.w("file already exist")
            }
        } catch (e: IllegalAccessException) {
            Timber.w(e)
        } catch (e: IllegalStateException) {
            Timber.w(e)
        }

        return isSuccess
    }

    fun delete(path: String): Boolean {
        var isSuccess = false
        try {
            getDocumentFile(path)?.let {
                // Routed through getDocumentFile, so a missing SD file or a missing URI makes the
                // result false.
                isSuccess = documentUtil.deleteFile(it, "")
            }
        } catch (e: IllegalAccessException) {
            Timber.w(e)
        } catch (e: IllegalStateException) {
            Timber.w(e)
        }
        return isSuccess
    }

    /**
     * Inner to inner: an existing target is deleted only when isOverWrite is true, otherwise the
     * move returns false. File.renameTo is tried first, and copyAndDelete is the fallback. Every
     * other pattern goes straight to copyAndDelete, and SD targets are scanned under their
     * sanitized, corrected path.
     */
    fun move(srcPath: String, tgrPath: String, isOverWrite: Boolean): Boolean {
        var isSuccess: Boolean
        var correctPath = tgrPath

        //srcPathがSDカードか判別して変数に入れる
        val typeSD = patternSrcTgrStorage(srcPath, tgrPath)
        when (typeSD) {
            pattern.srcInner_tgrInner -> {
                //インナーストレージからインナーストレージへ
                val tgrFile = File(tgrPath)
                if (tgrFile.exists()) {
                    if (isOverWrite) {
                        if (false == tgrFile.delete()) {
                            //失敗なら削除出来ないので
                            return false
                        }
                    } else {
                        //上書きしない
                        return false
                    }
                }

                isSuccess = File(srcPath).renameTo(tgrFile)
                if (false == isSuccess) {
                    isSuccess = copyAndDelete(srcPath, tgrPath, isOverWrite)
                    // Set whether or not the fallback succeeded; it is used only on success.
                    correctPath = getCorrectPath(tgrPath)
                }
            }
            pattern.srcInner_tgrSD -> {
                //インナーストレージからSDストレージへの移動
                isSuccess = copyAndDelete(srcPath, tgrPath, isOverWrite)
                if (isSuccess) {
                    correctPath = getCorrectPath(transferSDPath(tgrPath))
                }
            }
            pattern.srcSD_tgrInner -> {
                //SDストレージから内部ストレージへの移動
                isSuccess = copyAndDelete(srcPath, tgrPath, isOverWrite)
                if (isSuccess) {
                    correctPath = getCorrectPath(tgrPath)
                }
            }
            pattern.srcSD_tgrSD -> {
                //SDストレージからSDストレージへの移動
                isSuccess = copyAndDelete(srcPath, tgrPath, isOverWrite)
                if (isSuccess) {
                    correctPath = getCorrectPath(transferSDPath(tgrPath))
                }
            }
        }

        if (isSuccess) {
            mediaScan(correctPath)
        }
        return isSuccess
    }

    //SDストレージ対応用
    private fun copyAndDelete(srcPath: String, tgrPath: String, isOverWrite: Boolean): Boolean {
        // The target name is sanitized, the target is created (or replaced when isOverWrite is
        // true), and documentUtil.move does the transfer. A false result deletes the created
        // target. An unresolved source or a target that cannot be created falls through to false.
        val correctTgrPath = transferSDPath(tgrPath)
        // Exceptions thrown while resolving the source, creating the target and moving are logged
        // here.
        try {
            getDocumentFile(srcPath)?.let { srcDoc ->
                createFile(correctTgrPath, isOverWrite)?.let {
                    val res = documentUtil.move(srcDoc, it)
                    if (false == res) {
                        //前コピーに失敗してたらファイルを削除(コピーファイルがあって無視するようにしてても作成しちゃう)
                        it.delete()
                    }
                    return res
                }
            }
        } catch (e: IllegalAccessException) {
            Timber.w(e)
        } catch (e: IllegalStateException) {
            Timber.w(e)
        }
        return false
    }

    private fun patternSrcTgrStorage(srcPath: String, tgrPath: String): pattern {
        // Each of the four combinations of the two classifications maps to one pattern;
        // isPrimaryStorage is evaluated again in every condition.
        return if (isPrimaryStorage(tgrPath) && isPrimaryStorage(srcPath)) {
            pattern.srcInner_tgrInner
        } else if (isPrimaryStorage(tgrPath) && !isPrimaryStorage(srcPath)) {
            pattern.srcSD_tgrInner
        } else if (!isPrimaryStorage(tgrPath) && isPrimaryStorage(srcPath)) {
            pattern.srcInner_tgrSD
        } else if (!isPrimaryStorage(tgrPath) && !isPrimaryStorage(srcPath)) {
            pattern.srcSD_tgrSD
        } else {
            pattern.srcSD_tgrSD
        }
    }

    /**
     * Splits the path into root plus "/" and the remainder, which keeps its leading slash:
     * "/storage/ABCD-1234/DCIM/a.jpg" becomes "/storage/ABCD-1234/" and "/DCIM/a.jpg". Null when
     * getRootPath knows no root for the path.
     */
    private fun createFile(path: String, isOverWrite: Boolean): DocumentFile? {
        getRootPath(path)?.let {
            val correctRoot: String = it + "/"
            val correctFilePath = path.substring(it.length)
            return createFile(correctRoot, correctFilePath, isOverWrite)
        }
        return null
    }

    /**
     * SDストレージ対応
     *
     * @param correctPath   rootPath
     * @param correctString path
     * @return documentFile
     */
    private fun createFile(correctPath: String, correctString: String, isOverWrite: Boolean): DocumentFile? {
        Timber.d("root:$correctPath file path:$correctString")
        try {
            // An existing file is deleted when isOverWrite is true. Otherwise null is returned, so
            // the calling copy or move fails and leaves that file untouched.
            getDocumentFile(correctPath)?.let {
                documentUtil.findFile(it, correctString, true)?.let {
                    if (isOverWrite) {
                        //上書き
                        it.delete()
                    } else {
                        return null
                    }
                }
                return documentUtil.createFile(it, correctString)
            }
        } catch (e: IllegalStateException) {
            Timber.w(e)
        } catch (e: IllegalAccessException) {
            Timber.w(e)
        }
        return null
    }

    /**
     * The MIME type comes from documentUtil. The completion callback is null, so the outcome of
     * the scan is not observed.
     */
    private fun mediaScan(path: String) {
        //メディアスキャン
        MediaScannerConnection.scanFile(context, arrayOf(path), arrayOf(documentUtil.getMimeType(path)), null)
    }

    fun transferSDString(strSrc: String): String {
        var str = strSrc
        //使えない文字の変換
        val cantUseString = CAN_NOT_USE_STRING_IN_SD.fold("", {acc, s -> "$acc$s" })
        if (Pattern.compile(".*[$cantUseString].*").matcher(str).matches()) {
            CAN_NOT_USE_STRING_IN_SD.forEach { str = Pattern.compile(it).matcher(str).replaceAll("_") }
        }
        //末尾ピリオドは削除
        if (str.endsWith(".")) {
            // Only one trailing period is removed, so "a.." becomes "a.".
            str = str.substring(0, str.length - 1)
        }
        return str
    }

    fun transferSDPath(path: String): String {
        //SDストレージに保存出来ない文字列を変換
        return if (!isPrimaryStorage(path)) {
            // Only the last path component is sanitized. Afterwards every "./" is replaced by "/",
            // so "/x/dir./f" becomes "/x/dir/f", which also changes parent directory names.
            var filename: String = File(path).name
            filename = transferSDString(filename)
            val correctPath: String = File(path).parentFile.path + "/" + filename
            if (correctPath.contains("./")) {
                correctPath.replace("./", "/")
            } else {
                correctPath
            }
        } else {
            path
        }
    }

    /**
     * Uri取得
     * @return Uri
     */
    fun getUri(path: String): Uri? {
        // Primary or pre-Lollipop paths get a FileProvider URI with the authority packageName +
        // ".fileprovider". SD paths are looked up under the tree URI stored in SDPreference, not
        // the constructor URI, and give null when no mount dir prefixes the path or the file is
        // not found.
        return if (isPrimaryStorage(path) || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            val file = File(path)
            FileProvider.getUriForFile(context, context.packageName + ".fileprovider", file)
        } else {
            val sp = SDPreference(context)
            val sdRootPath: String? = SDRead().getSDMountDirs(context)?.firstOrNull { path.startsWith(it) }
            sdRootPath?.let {
                val subPath = path.substring(it.length)
                DocumentFile.fromTreeUri(context, sp.loadUri()!!)!!.let { root ->
                    val utils = DocumentFileUtils(context)
                    utils.findFile(root, subPath)?.let { subRoot ->
                        return subRoot.uri
                    }
                }
            }
            null
        }
    }
}
