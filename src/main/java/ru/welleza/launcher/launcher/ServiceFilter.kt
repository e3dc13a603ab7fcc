package ru.welleza.launcher.launcher

/**
 * Фильтр «служебных» приложений.
 *
 * На главную идут приложения, а не надстройки устройства. Служебными считаются
 * пакеты из списка ниже, другие лаунчеры, другие приложения с нашим префиксом
 * пакета и приложения, в названии которых есть служебные слова.
 */
object ServiceFilter {

    /** Префикс пакетов наших приложений. */
    private const val OUR_PREFIX = "ru.welleza"

    /** Пакеты, которые всегда считаются служебными (точное совпадение). */
    val SERVICE_PACKAGES = setOf(
        // Настройки.
        "com.android.settings",
        "com.android.tv.settings",
        "com.droidlogic.droidlivetvsettings",
        "com.qstar.apps.moresettings",

        // Служебные утилиты и обновления.
        "com.qstar.apps.boxtools",
        "com.qstar.apps.ota",
        "com.qstar.powerui",
        "com.qstar.bleremoteguide",
        "com.qstar.application",
        "com.android.dynsystem",

        // Ввод, Miracast и клавиатура Google.
        "com.android.inputdevices",
        "com.google.android.inputmethod.latin",
        "com.droidlogic.miracast",

        // Служебные разделы Сбера.
        "ru.sberdevices.settings",
        "ru.sberdevices.parentcontrol",
        "ru.sberdevices.starcleaner",
        "ru.sberdevices.starprofile",
        "ru.sberdevices.openbeta",
        "ru.sberdevices.webview",

        // Служебные пакеты TCL и другие.
        "com.android.tv.settings",
        "com.tcl.initsetup",
        "com.tcl.copydatatotv",
        "com.tcl.UpdatePeripheral",
        "com.tcl.framework.custom",
        "com.tcl.partnercustomizer",
        "com.tcl.rc.ota",
        "com.tcl.tcl_bt_rcu_service",
        "com.tcl.messagebox",
        "com.tcl.notereminder",
        "com.tcl.settings",
        "com.tcl.usercenter",
        "com.tcl.tvweishi",
        "com.tcl.MultiScreenInteraction_TV",
        "com.tcl.sourcemananger",
        "jp.co.rarity.tvweb",
    )

    /** Слова в названии, которые выдают служебку. */
    private val SERVICE_MARKS = listOf(
        "installer",
        "applist",
        "display avail",
        "file manager",
        // Надстройки устройства.
        "миракаст",
        "обновлен",
        "диспетчер",
        "настройк",
        // Пульты, справки и клавиатура.
        "гид по",
        "guide",
        "keyboard",
        "клавиатур",
        // Мастер первоначальной настройки.
        "setup wizard",
        "bootsetwizard",
        "initsetup",
        "copydata",
    )

    /**
     * Rules run in order and the first match wins. A listed package is service even when it is
     * ownPackage or a launcher. Rule 3 is a plain prefix match. With the default empty launchers,
     * rule 2 never fires. Only the label rule looks beyond the package name.
     */
    fun isService(
        packageName: String,
        label: String,
        ownPackage: String,
        launchers: Set<String> = emptySet(),
    ): Boolean {
        // 1. Явно из списка — всегда прячем (даже если это лаунчер прошивки).
        if (packageName in SERVICE_PACKAGES) return true
        // 2. Другие лаунчеры, кроме нашего.
        if (packageName in launchers && packageName != ownPackage) return true
        // 3. Другие приложения с нашим префиксом пакета.
        if (packageName.startsWith(OUR_PREFIX) && packageName != ownPackage) return true
        // 4. По подсказкам в названии.
        val l = label.lowercase()
        // The marks are lowercase stems, so the match ignores case and word endings. For example,
        // "Обновление ПО" contains "обновлен". A label matching no mark, including an empty one,
        // is not service by this rule.
        return SERVICE_MARKS.any { l.contains(it) }
    }
}
