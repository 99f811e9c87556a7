package io.github.obleno.cod2recomp.ui;

/**
 * The persistence surface behind the options model: direct key/value
 * reads and writes with a default for missing keys.
 */
public interface Store {
    /**
     * Every getter must return def for a missing key. All row defaults and profile matching depend
     * on this.
     */
    boolean getBool(String key, boolean def);
    void putBool(String key, boolean v);
    float getFloat(String key, float def);
    void putFloat(String key, float v);
    int getInt(String key, int def);
    void putInt(String key, int v);
    String getString(String key, String def);
    void putString(String key, String v);
}
