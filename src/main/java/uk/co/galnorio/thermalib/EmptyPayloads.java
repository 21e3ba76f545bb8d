package uk.co.galnorio.thermalib;

/**
 * Shared payload constants.
 */
final class EmptyPayloads {

    /** A payload of no bytes. */
    static final byte[] EMPTY = new byte[0];
}
