/*
 * Holds one forecast reading: an integer temperature and the Long moment it is valid at.
 */
package ru.welleza.launcher.lab

internal data class Forecast(val temperature: Int, val validAt: Long)
