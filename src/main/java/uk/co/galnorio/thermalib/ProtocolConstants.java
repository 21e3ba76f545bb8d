package uk.co.galnorio.thermalib;

/**
 * Constants shared by the GATT protocols.
 */
final class ProtocolConstants {

    /**
     * The command characteristic's 16-bit action word (little endian) with no action set.
     */
    static final byte[] DEFAULT_COMMAND_BYTES = new byte[] { 0, 0 };
}
