/*
 * Stores SD card tree URIs as strings in a private preferences file, one entry per distinct URI;
 * loadUri returns the first stored one that can still be written, and clear removes all entries.
 */
package jp.wellavio.sdcardlib.data.storage

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import androidx.documentfile.provider.DocumentFile

/**
 * SDPreference
 * SD保存先を管理する。
 */
class SDPreference(private val context: Context) {

    /**
     * loadUri
     * 保存済みのUriのうち、書き込み可能な最初の一件を取り出す。
     *
     * @return 保存先Uri（該当なしの場合はnull）
     */
    fun loadUri(): Uri? {
        val pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        // Each value is cast to String, so a non-string entry here would throw; which writable URI
        // comes first depends on the map order from getAll.
        return pref.all.values
            .filter { DocumentFile.fromTreeUri(context, Uri.parse(it as String))?.canWrite() ?: false }
            .map { Uri.parse(it as String) }
            .firstOrNull()
    }

    /**
     * saveUri
     * 保存先のUriを保存する。既に保存済みの場合は何もしない。
     *
     * @param uri 保存先Uri
     */
    fun saveUri(uri: Uri) {
        // キーは "URI_<現在の件数>" とする
        val createKey = { pref: SharedPreferences -> "${KEY_URI}_${pref.all.size}" }
        val pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        val editor = pref.edit() ?: return
        val found = if (pref.all.isNotEmpty()) {
            // The duplicate check compares exact string forms only.
            pref.all.values.find { uri.toString().contentEquals(it as String) }
        } else {
            null
        }
        if (found == null) {
            // With entries URI_0 and URI_1, the new key is URI_2; unique keys rely on entries only
            // ever being removed together by clear.
            editor.putString(createKey(pref), uri.toString())
            editor.apply()
        }
    }

    /**
     * clear
     * 保存先を削除する。
     */
    fun clear() {
        val pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        val editor = pref.edit() ?: return
        editor.clear()
        editor.apply()
    }

    companion object {
        private const val PREF_NAME = "SD_CARD"
        internal const val KEY_URI = "URI"
    }

}
