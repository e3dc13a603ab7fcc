package ru.welleza.launcher.assistant

interface SpeechEngine {
    fun isAvailable(): Boolean

    /**
     * Progress and the final outcome arrive through callback, not a return value.
     */
    fun listen(callback: Callback)

    /** Принудительно прервать текущее прослушивание. */
    fun stop()

    /** Полностью освободить ресурсы движка. */
    fun release()

    /**
     * Every method except onResult and onError has a default, so implementers override only what
     * they need.
     */
    interface Callback {
        fun onReady() = Unit
        fun onLevel(rmsDb: Float) = Unit
        /** Streaming-движок прислал промежуточную гипотезу, но она ещё не стала итогом. */
        fun onPartial(text: String): Boolean = false

        /** Речь дошла до паузы, а итоговая расшифровка ещё не стала доступна. */
        fun onEndOfSpeech() = Unit

        /** Пользовательское предупреждение на том же голосовом экране. */
        fun onNotice(text: String) = Unit

        /** Результат распознавания: список вариантов. */
        fun onResult(texts: List<String>)

        /** Любая ошибка. [code] — машинный код, [humanText] можно показать юзеру. */
        fun onError(code: String, humanText: String)

    }
}
