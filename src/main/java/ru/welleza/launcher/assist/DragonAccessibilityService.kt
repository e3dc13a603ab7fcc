package ru.welleza.launcher.assist

import android.accessibilityservice.AccessibilityService
import android.view.accessibility.AccessibilityEvent

// SKELETON: to be written (issue 5).
class DragonAccessibilityService : AccessibilityService() {
    override fun onAccessibilityEvent(event: AccessibilityEvent?) {}
    override fun onInterrupt() {}

    companion object {
        @Volatile var onKeyLearn: ((Int, String) -> Unit)? = null
        fun isEnabled(): Boolean = false
        fun openVoicePanel(): Boolean = false
        fun openHome(reason: String): Boolean = false
        fun globalHome(): Boolean = false
        fun globalBack(): Boolean = false
        fun pogasitEkran(): Boolean = false
        fun otkrytChasy(): Boolean = false
    }
}
