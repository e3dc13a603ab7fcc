/*
 * Issues a token per session; accepts only the current, uncancelled token, so stale callbacks are
 * ignored.
 */
package ru.welleza.launcher.assistant

class SessionGate {
    private var active = false
    private var generation = 0L
    fun begin(): Long { active = true; generation++; return generation }
    fun accepts(token: Long): Boolean = active && token == generation
    fun cancel() { active = false; generation++ }
}
