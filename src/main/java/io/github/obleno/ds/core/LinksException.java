/*
 * Checked exception that keeps the code as its own field and puts it first in the message, e.g.
 * ("bad_url", "no host") gives "bad_url: no host".
 */
package io.github.obleno.ds.core;

/** A refused link, image or channel list: a short code and a message. */
public final class LinksException extends Exception {

    /** Short code, e.g. "bad_url", "image_size", "image_hash", "image_type". */
    public final String code;

    public LinksException(final String code, final String message) {
        super(code + ": " + message);
        this.code = code;
    }
}
