package me.lorlato.internal;

/**
 * @hide
 * Configures global settings.
 */
public class KiipConfig {

    /**
     * Compile-time constant, so code guarded by it is dropped from builds when false.
     */
    public static final boolean DEBUG = false;

}
