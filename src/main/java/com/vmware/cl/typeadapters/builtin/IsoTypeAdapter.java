/*
 * Type adapter for ISO library items. getRequiredFiles narrows the available file names to those
 * ExtensionUtils recognises as ISO files, and processFiles then accepts only a single streamed ISO
 * file. Any other combination produces an AdapterResult that marks every streamed file invalid
 * with a localized reason. Success and failure results share one builder, so the missing, orphan
 * and optional collections are always empty.
 */
package com.vmware.cl.typeadapters.builtin;

import com.vmware.cl.impl.MessageKeys;
import com.vmware.cl.storage.StorageCapabilities;
import com.vmware.cl.typeadapter.AdapterResult;
import com.vmware.cl.typeadapter.BaseTypeAdapter;
import com.vmware.cl.typeadapter.InvalidFile;
import com.vmware.cl.typeadapter.LazyFileWriter;
import com.vmware.cl.utils.file.ExtensionUtils;
import com.vmware.content.library.item.FileTypes;
import com.vmware.contentinternal.library.item.Info;
import com.vmware.vapi.bindings.Structure;

import java.io.InputStream;
import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IsoTypeAdapter extends BaseTypeAdapter {

    private static final Logger logger = LoggerFactory.getLogger(IsoTypeAdapter.class);
    private static final String EOL = System.getProperty("line.separator");

    @Override
    public Set<String> getRequiredFiles(Set<String> availableFiles) {
        // Example: {"a.iso", "notes.txt"} gives {"a.iso"}, while {"notes.txt"} has no ISO and
        // falls back to returning all available files; an empty input returns an empty set.
        final Set<String> requiredFiles = new HashSet<String>();

        for (final String fileName : availableFiles) {
            if (ExtensionUtils.isIsoFile(fileName)) {
                requiredFiles.add(fileName);
            }
        }

        if (requiredFiles.isEmpty()) {
            // null or empty requiredFiles set indicates that we can not make
            // intelligent decisions and need all files for processing
            logger.warn("No iso files found in availableFiles {}", availableFiles);
            requiredFiles.addAll(availableFiles);
        }

        logger.info("requiredFiles = {}", requiredFiles);
        return requiredFiles;
    }

    @Override
    public AdapterResult processFiles(URI libraryItemId,
                                      Map<String, InputStream> fileStreamMap,
                                      Map<String, LazyFileWriter> fileOutputMap,
                                      List<FileTypes.Info> fileInfos,
                                      StorageCapabilities storageCapabilities) {

        // Only the first key in the map's iteration order is checked, and an empty map makes
        // next() throw NoSuchElementException. With {"notes.txt", "a.iso"}, the reason given
        // depends on which name comes first: the no-ISO reason or the multiple-files reason.
        final String firstFileName = fileStreamMap.keySet().iterator().next();
        if (!ExtensionUtils.isIsoFile(firstFileName)) {
            final String message = MessageKeys.no_iso_files_in_iso_library_item
                    .getLocalizable(libraryItemId).toString();
            return getFailureAdapterResult(fileStreamMap, message);
        }

        // Any second file fails the item whether or not it is an ISO; for example, two ISO files
        // both get the multiple-files reason.
        if (fileStreamMap.size() > 1) {
            final String message = MessageKeys.multiple_iso_files_in_iso_library_item
                    .getLocalizable(libraryItemId).toString();
            return getFailureAdapterResult(fileStreamMap, message);
        }

        return getSuccessAdapterResult();
    }

    private AdapterResult getFailureAdapterResult
            (Map<String, InputStream> fileStreamMap , String message) {
        final StringBuffer logMessage = new StringBuffer();
        // Starts from the success result so that only the invalid-files map differs; every
        // streamed file name gets the same reason.
        final AdapterResult adapterResult = getSuccessAdapterResult();

        Map<String, InvalidFile> invalidFiles = new HashMap<String, InvalidFile>();

        for (String fileName : fileStreamMap.keySet()) {
            InvalidFile invalidFile = new InvalidFile();
            invalidFile.setFileName(fileName);
            invalidFile.setReason(message);
            // Each entry starts on a new line with a tab, so the single error log lists one file
            // per line.
            logMessage.append(String.format(new StringBuilder(String.valueOf(EOL)).append("\t %s: %s").toString(),
                    fileName, message));
            invalidFiles.put(fileName, invalidFile);
            // Replaces the empty map from the success result with this mutable map; setting it
            // inside the loop stores the same map on each pass.
            adapterResult.setInvalidFiles(invalidFiles);
        }

        logger.error("Iso item type violation(s) {}", logMessage);

        return adapterResult;
    }

    private AdapterResult getSuccessAdapterResult() {
        final AdapterResult adapterResult = new AdapterResult();

        // The Collections empty instances are immutable, so a caller must replace these
        // collections rather than add to them.
        adapterResult.setMissingFiles(Collections.emptyList());
        adapterResult.setOrphanFiles(Collections.<String> emptyList());
        adapterResult.setOptionalFiles(Collections.<String> emptySet());
        adapterResult.setInvalidFiles(Collections.<String, InvalidFile> emptyMap());

        return adapterResult;
    }

    @Override
    public String getName() {
        return "VMware ISO Content Library Item Type Plugin";
    }

    @Override
    public String getDescription() {
        return "Type adapter for ISO type of Content Library item to support ISO images.";
    }

    @Override
    public String getVendor() {
        return "VMware";
    }

    @Override
    public String getVersion() {
        return "1.0.0.0";
    }

    /**
     * Reports the internal library item Info class as this adapter's structure type.
     */
    @Override
    public Class<? extends Structure> getStructureType() {
        return Info.class;
    }

}
