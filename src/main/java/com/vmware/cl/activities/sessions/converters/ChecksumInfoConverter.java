/*
 * Spring converter that turns an internal FileChecksum into the content-library ChecksumInfo. It
 * copies the checksum string and maps the algorithm enum by constant name; a null input gives a
 * null result.
 */
package com.vmware.cl.activities.sessions.converters;

import com.vmware.cl.sessions.FileChecksum;
import com.vmware.cl.sessions.FileChecksumAlgorithm;
import com.vmware.content.library.item.FileTypes.ChecksumAlgorithm;
import com.vmware.content.library.item.FileTypes.ChecksumInfo;

import org.springframework.core.convert.converter.Converter;
import org.springframework.stereotype.Component;

/**
 * Converts {@link FileChecksum} to {@link ChecksumInfo}.
 */
@Component
public class ChecksumInfoConverter implements Converter<FileChecksum, ChecksumInfo> {

    @Override
    public ChecksumInfo convert(FileChecksum checksum) {
        if (checksum == null) {
            return null;
        }
        String checksumValue = checksum.getChecksum();
        FileChecksumAlgorithm algorithm = checksum.getChecksumAlgorithm();
        assert checksumValue != null;
        ChecksumInfo checksumInfo = new ChecksumInfo();
        checksumInfo.setChecksum(checksumValue);

        // The mapping matches constant names, so each FileChecksumAlgorithm value needs a
        // ChecksumAlgorithm constant with the same name. Otherwise valueOf throws
        // IllegalArgumentException.
        checksumInfo.setAlgorithm(ChecksumAlgorithm.valueOf(algorithm.name()));
        return checksumInfo;
    }

}
