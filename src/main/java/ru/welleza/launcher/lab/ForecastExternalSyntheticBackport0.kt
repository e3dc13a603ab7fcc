/*
 * Declares an empty public class that has no members, state or behaviour of its own.
 */
package ru.welleza.launcher.lab

class ForecastExternalSyntheticBackport0
