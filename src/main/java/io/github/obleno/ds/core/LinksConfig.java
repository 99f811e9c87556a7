/*
 * Holds constants only: the private constructor stops instances, and IMAGE_TYPES names the three
 * accepted image MIME types.
 */
package io.github.obleno.ds.core;

/** Settings of the channel links shared by the client and the buttons. */
public final class LinksConfig {

    /** The MIME types a channel image may have, as {@link ImageVerifier} sniffs them. */
    public static final String[] IMAGE_TYPES = {"image/png", "image/jpeg", "image/webp"};

    private LinksConfig() {
    }
}
