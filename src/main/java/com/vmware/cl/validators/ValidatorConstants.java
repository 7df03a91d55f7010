/*
 * Holds shared length limits, separator characters, a control-character pattern and lowercase URI
 * scheme names used by the validators.
 */
package com.vmware.cl.validators;

public final class ValidatorConstants {

    /**
     * Throwing here stops the holder from being instantiated, even through reflection.
     */
    private ValidatorConstants() {
        throw new AssertionError();
    }

    public static final int MAX_NAME_LENGTH = 80;
    public static final int MAX_DESCRIPTION_LENGTH = 2000;
    public static final int MAX_STORAGE_PATH_LENGTH = 2048;
    public static final int MIN_PASSWORD_LENGTH = 8;
    public static final int MAX_PASSWORD_LENGTH = 128;
    public static final int MAX_METADATA_KEY_LENGTH = 256;
    public static final int MAX_METADATA_VALUE_LENGTH = 2048;
    public static final int MAX_VALID_PORT_NUMBER = 65535;

    public static final char NEWLINE_CHAR = '\n';
    public static final char TAB_CHAR = '\t';
    public static final char COLON_CHAR = ':';

    /**
     * Pattern for text holding a \p{Cntrl} character. The surrounding .* parts let a whole-string
     * match consume the characters on either side of it.
     */
    public static final String ASCII_CONTROL_CHAR = ".*\\p{Cntrl}.*";

    /**
     * The scheme names are lowercase, and UpdateSessionFileValidator compares them with
     * equalsIgnoreCase, so any casing in a URI matches.
     */
    public static final String HTTP = "http";
    public static final String HTTPS = "https";
    public static final String FILE = "file";
    public static final String NFS = "nfs";
    public static final String SMB = "smb";
    public static final String DS = "ds";
}
