package com.vmware.cl.sessions;

/**
 * Per-file validation outcome. MISSING describes the upload set as a whole, not this file alone.
 */
public enum FileValidationStatus {
   /**
    * Validation not performed.
    */
   UNKNOWN,
   /**
    * File validated.
    */
   VALID,
   /**
    * File invalid (e.g. not conforming to ovf).
    */
   INVALID,
   /**
    * Not all files have been uploaded.
    */
   MISSING,

   /**
    * NOT_NEEDED means the file doesn't need to be validated.
    */
   NOT_NEEDED;
}
