/*
 * Six launcher themes, each with a preference key, a style resource, a title, a description and
 * the word stems that pick it by voice. The companion stores the chosen key in private shared
 * preferences. `current` reads it back and falls back to DRAGON, so every caller gets a valid
 * theme. `next`, `bySpoken` and `apply` all start from that value or from the declaration order of
 * `values()`.
 */
package ru.welleza.launcher.theme

import android.app.Activity
import android.content.Context
import ru.welleza.launcher.R

enum class DragonTheme(
    val key: String,
    val styleRes: Int,
    val title: String,
    val about: String,
    /** Основы слов, по которым тему узнают в голосовой команде. */
    val spokenNames: List<String>,
) {
    DRAGON(
        "dragon", R.style.Theme_Dragon, "Дракон",
        "Фирменный WelleZa: обсидиан, золото, медь, чешуя",
        listOf("дракон", "dragon", "драгон", "фирменн", "золот", "тёмн", "темн", "наш"),
    ),
    GLOW(
        "glow", R.style.Theme_Glow, "Сияние",
        "Красочная: глубокий градиент, бирюза и розовый свет",
        listOf("сияни", "сиян", "ярк", "красочн", "цветн", "неон"),
    ),
    STRICT(
        "strict", R.style.Theme_Strict, "Строгая",
        "Минимализм: графит, воздух, один холодный акцент",
        listOf("строг", "минимал", "простая", "деловая", "офис", "серая"),
    ),
    KIDS(
        "kids", R.style.Theme_Kids, "Детская",
        "Детская: светлая, тёплая, крупные мягкие карточки",
        listOf("детск", "ребён", "ребен", "дет", "весёл", "весел", "мульт"),
    ),
    SOFT(
        "soft", R.style.Theme_Soft, "Мягкая",
        "Мягкая: пудровые тона, тёплое золото, спокойный свет",
        listOf("мягк", "женск", "нежн", "пудров", "розов", "тёпл", "тепл"),
    ),
    STEEL(
        "steel", R.style.Theme_Steel, "Сталь",
        "Мужская: графит, сталь, янтарный акцент, строгая геометрия",
        listOf("сталь", "мужск", "брутал", "жёстк", "жестк", "техно"),
    );

    companion object {
        private const val PREFS = "dragon_prefs"
        private const val KEY_THEME = "theme"

        fun current(context: Context): DragonTheme {
            val key = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(KEY_THEME, DRAGON.key)
            // A key that is missing or matches no entry, for example one left by a removed theme,
            // gives DRAGON instead of null.
            return values().firstOrNull { it.key == key } ?: DRAGON
        }

        fun save(context: Context, theme: DragonTheme) {
            // `apply()` writes to disk in the background but updates the in-memory preferences at
            // once, so a `current` call right after sees the new key.
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putString(KEY_THEME, theme.key).apply()
        }

        fun next(context: Context): DragonTheme {
            val all = values()
            // The modulo wraps from the last entry to the first: STEEL at index 5 gives (5 + 1) %
            // 6 = 0, which is DRAGON. This only computes the theme; the caller still has to `save`
            // it.
            return all[(all.indexOf(current(context)) + 1) % all.size]
        }

        fun bySpoken(text: String): DragonTheme? {
            // Both the text and the stems are lowercased and have ё replaced by е, so "Тёмная"
            // matches the stem "темн". The check is a plain substring match, and themes are tried
            // in declaration order. For "золотая мягкая" the result is DRAGON, because "золот" is
            // found before SOFT's "мягк" is reached.
            val spoken = text.lowercase().replace('ё', 'е')
            return values().firstOrNull { theme ->
                theme.spokenNames.any { spoken.contains(it.replace('ё', 'е')) }
            }
        }

        /** Ставит сохранённую тему на экран; звать до setContentView. */
        fun apply(activity: Activity) {
            activity.setTheme(current(activity).styleRes)
        }
    }
}
