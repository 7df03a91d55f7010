/*
 * Spring converter for the reverse direction, from a client-supplied ChecksumInfo to the internal
 * FileChecksum. The checksum string is copied unchanged, and the algorithm is mapped by enum
 * constant name. A missing algorithm defaults to SHA1, and a name with no internal constant is
 * reported as a vAPI error.
 */
package com.vmware.cl.activities.sessions.converters;

import com.vmware.cl.impl.MessageKeys;
import com.vmware.cl.sessions.FileChecksum;
import com.vmware.cl.sessions.FileChecksumAlgorithm;
import com.vmware.content.library.item.FileTypes.ChecksumAlgorithm;
import com.vmware.content.library.item.FileTypes.ChecksumInfo;
import com.vmware.vapi.std.errors.InvalidArgument;
import com.vmware.vcde.util.vapi.VapiErrorBuilder;

import org.springframework.core.convert.converter.Converter;
import org.springframework.stereotype.Component;

/**
 * Converts {@link ChecksumInfo} to {@link FileChecksum}.
 */
@Component
public class FileChecksumConverter implements Converter<ChecksumInfo, FileChecksum> {

    @Override
    public FileChecksum convert(ChecksumInfo checksumInfo) {
        if (checksumInfo == null) {
            return null;
        }
        FileChecksum fileChecksum = new FileChecksum();
        fileChecksum.setChecksum(checksumInfo.getChecksum());

        ChecksumAlgorithm algorithm = checksumInfo.getAlgorithm();
        // A client that sends only a checksum value gets SHA1, so callers may leave the algorithm
        // unset.
        if (algorithm == null) {
            fileChecksum.setChecksumAlgorithm(FileChecksumAlgorithm.SHA1);
        } else {
            try {
                FileChecksumAlgorithm fileChecksumalgorithm =
                        FileChecksumAlgorithm.valueOf(checksumInfo.getAlgorithm().name());
                fileChecksum.setChecksumAlgorithm(fileChecksumalgorithm);
            } catch (IllegalArgumentException e) {
                // An algorithm with no same-named FileChecksumAlgorithm constant is reported as
                // InvalidArgument, with the algorithm name as the message argument. The raw
                // IllegalArgumentException is not let through.
                throw VapiErrorBuilder.build(
                                 InvalidArgument.class,
                                 MessageKeys.invalid_checksum_algorithm,
                                 new Object[]{checksumInfo.getAlgorithm().name()});
            }
        }
        return fileChecksum;
    }
}
