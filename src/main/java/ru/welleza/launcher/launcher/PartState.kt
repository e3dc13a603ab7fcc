package ru.welleza.launcher.launcher

import android.content.Context

/**
 * Состояние части на этом телевизоре:
 *  - INSTALLED — пакет есть и его можно запустить.
 *  - BROKEN — пакет в системе есть, но запустить его нечем.
 *  - NOT_INSTALLED — пакета нет.
 */
enum class PartState {
    INSTALLED, UPDATE_AVAILABLE, NOT_INSTALLED, BROKEN;

    companion object {
        fun of(context: Context, partner: Partner): PartState {
            try {
                // getPackageInfo бросает, если пакета нет.
                context.packageManager.getPackageInfo(partner.packageName, 0)
            } catch (e: Exception) {
                return NOT_INSTALLED
            }
            // If the package is present but has neither a Leanback nor a regular launch activity,
            // the state is BROKEN.
            return if (partner.launchIntent(context) != null) INSTALLED else BROKEN
        }
    }
}
