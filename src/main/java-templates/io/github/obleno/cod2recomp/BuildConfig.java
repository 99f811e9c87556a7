package io.github.obleno.cod2recomp;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "io.github.obleno.cod2recomp";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "0.1.0";
    public static final String LINKS_URL = "${links.url}";
    public static final String LINKS_PUBLIC_KEYS = "${links.public.keys}";
    public static final String FEEDBACK_URL = "${feedback.url}";
    public static final String LOGRELAY_PUBLIC_KEY = "${logrelay.public.key}";
}
