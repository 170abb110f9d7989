/*
 * Persists the chosen language as its tag under a private shared-preferences key, and falls back
 * to the device locale and then to EN when nothing usable is stored.
 */
package com.valmerel.colorpick.ui

import android.content.Context
import java.util.Locale

/**
 * In-app language selection (IT / EN / ZH), persisted in shared preferences.
 */
enum class AppLanguage(val tag: String, val shortLabel: String) {
    IT("it", "IT"), EN("en", "EN"), ZH("zh", "中文");

    /**
     * Wraps around: ZH has ordinal 2, so (2 + 1) % 3 = 0 gives IT.
     */
    fun next(): AppLanguage = entries[(ordinal + 1) % entries.size]

    companion object {
        private const val PREFS = "colorpick_prefs"
        private const val KEY = "language"

        fun fromTag(tag: String?): AppLanguage? = entries.firstOrNull { it.tag == tag }

        /**
         * A locale language such as "fr" matches no entry and yields EN.
         */
        fun system(): AppLanguage = fromTag(Locale.getDefault().language) ?: EN

        fun load(context: Context): AppLanguage {
            val tag = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(KEY, null)
            return fromTag(tag) ?: system()
        }

        fun save(context: Context, lang: AppLanguage) {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putString(KEY, lang.tag).apply()
        }
    }
}
