package ru.welleza.launcher.launcher

import android.content.Context

/**
 * Размер плиток — сколько их в строке. Выбор пользователя хранится в настройках.
 */
enum class TileSize(
    val key: String,
    val columns: Int,
    val title: String,
    val about: String,
    /** Как это может звучать в голосовой команде: «сделать плитки крупными». */
    val spokenNames: List<String>,
) {
    // ключ | плиток в строке | подпись | описание | слова для голоса
    FOUR("4", 4, "4 в ряд", "Крупные — для большого экрана или дальнего дивана", listOf("четыре", "крупн", "больше")),
    FIVE("5", 5, "5 в ряд", "Обычные", listOf("пять", "средн", "обычн")),
    SEVEN("7", 7, "7 в ряд", "Помельче — больше видно сразу", listOf("семь", "мельче", "меньше")),
    NINE("9", 9, "9 в ряд", "Мелкие — для близкого экрана и большого списка", listOf("девять", "мелк", "компактн"));

    companion object {
        private const val PREFS = "dragon_prefs"
        private const val KEY = "tile_columns"

        /** Сохранённый размер; по умолчанию — 5 в ряд. */
        fun current(context: Context): TileSize {
            val key = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(KEY, FIVE.key)
            // A stored key that matches no entry falls back to FIVE, as does a missing key.
            return entries.firstOrNull { it.key == key } ?: FIVE
        }

        fun save(context: Context, size: TileSize) {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putString(KEY, size.key).apply()
        }

        /** Следующий размер по кругу. */
        fun next(context: Context): TileSize {
            val all = entries
            // Cycles in declaration order: 4 → 5 → 7 → 9 → 4.
            return all[(all.indexOf(current(context)) + 1) % all.size]
        }

        /** Размер по сказанной фразе: «сделать плитки крупными» → 4 в ряд; null, если не распознан. */
        fun bySpoken(text: String): TileSize? {
            // Spoken names are lowercase stems without "ё", so "крупными" matches "крупн". Entries
            // are tried in declaration order and the first hit wins. A phrase containing both
            // "пять" and "семь" gives FIVE.
            val t = text.lowercase().replace('ё', 'е')
            return entries.firstOrNull { size -> size.spokenNames.any { t.contains(it) } }
        }
    }
}
