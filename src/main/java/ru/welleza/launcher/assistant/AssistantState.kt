/*
 * Fixed set of assistant states: idle, listening, thinking, result, error.
 */
package ru.welleza.launcher.assistant

enum class AssistantState { IDLE, LISTENING, THINKING, RESULT, ERROR }
