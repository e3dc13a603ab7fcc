package ru.welleza.launcher;

/**
 * Набор полей сборки.
 */
public final class BuildConfig {
    public static final String APPLICATION_ID = "ru.welleza.launcher";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String FLAVOR = "full";
    public static final String RELEASE = "1.7";

    /** Включено ли распознавание голоса в этой сборке. */
    public static final boolean VOICE = true;

    /** Умеет ли сборка обновляться. */
    public static final boolean UPDATES = true;

    /** Есть ли в сборке расширенные возможности. */
    public static final boolean RICH = true;

    public static final int VERSION_CODE = 151;
    public static final String VERSION_NAME = "0.43.0";
}
