/*
 * Reads a VCSP library's JSON metadata (lib.json, items.json and single item files) from storage
 * and turns it into library and item models. Each public read calls readFile, which derives a
 * storage root URI and a library ID from the configured URI and blocks on the StorageService
 * future. The bytes are parsed with Jackson into a JsonMap and converted with the configured URI
 * as base. Any failure is mapped by convertExceptionFromVcsp to a vAPI Error. Only getLibrary
 * records its outcome in the shared ProbeResult, which getProbeResult returns.
 */
package com.vmware.cl.vcsp.clients.impl;

import static com.vmware.cl.impl.MessageKeys.cannot_parse_items_json_file;
import static com.vmware.cl.impl.MessageKeys.cannot_parse_library_json_file;
import static com.vmware.cl.impl.MessageKeys.cannot_parse_library_json_file_url;
import static com.vmware.cl.impl.MessageKeys.file_has_no_hrefs;
import static com.vmware.cl.impl.MessageKeys.file_request_error;
import static com.vmware.cl.impl.MessageKeys.vcsp_library_invalid_library_uri_path;
import static com.vmware.cl.impl.MessageKeys.vcsp_library_not_found;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.cl.exception.ContentLibraryException;
import com.vmware.cl.storage.StorageService;
import com.vmware.cl.vcsp.clients.Client;
import com.vmware.cl.vcsp.exceptions.VcspFileHrefException;
import com.vmware.cl.vcsp.exceptions.VcspLibraryNotFoundException;
import com.vmware.cl.vcsp.json.JsonMap;
import com.vmware.cl.vcsp.json.Tag;
import com.vmware.cl.vcsp.model.VcspLibrary;
import com.vmware.cl.vcsp.model.VcspLibraryItem;
import com.vmware.cl.vcsp.utils.UriUtils;
import com.vmware.content.SubscribedLibraryTypes.ProbeResult;
import com.vmware.vapi.std.errors.Error;
import com.vmware.vapi.std.errors.InvalidArgument;
import com.vmware.vapi.std.errors.ResourceInaccessible;
import com.vmware.vcde.util.vapi.VapiErrorBuilder;

import java.io.IOException;
import java.net.URI;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client for VCSP libraries located on storage.
 */
public class VcspStorageClientImpl
        implements
            Client {

    private static final Logger logger = LoggerFactory
            .getLogger(VcspStorageClientImpl.class);

    /**
     * Logged only for a JsonParseException, which is where malformed or non-JSON file content ends
     * up.
     */
    private static final String MISSING_JSON_FILE_MESSAGE = "Unable to connect to published library (invalid or missing json file).";

    private final URI uri;
    private final StorageService storageService;
    private final ObjectMapper objectMapper;
    /**
     * Shared, mutable probe state. getLibrary sets SUCCESS after parsing, and the converter
     * overwrites it with a failure status when called with setProbeResult true. Callers see the
     * same instance through getProbeResult.
     */
    private final ProbeResult subscriptionProbeResult = new ProbeResult();

    /**
     * The uri may point at the library's lib.json or at its folder, with or without a trailing
     * slash; getLibraryUriPath handles both forms.
     */
    public VcspStorageClientImpl(URI uri, StorageService storageService,
            ObjectMapper objectMapper) {
        this.uri = uri;
        this.storageService = storageService;
        this.objectMapper = objectMapper;
    }

    @Override
    public VcspLibrary getLibrary() {
        try {

            // A relative name, so readFile prefixes it with the library folder path.
            byte[] fileData = readFile("lib.json", false);
            JsonParser parser = objectMapper.getFactory()
                    .createParser(fileData);
            JsonMap libJson = parser.readValueAs(JsonMap.class);
            // Set only after the JSON has parsed, so an unreadable or malformed file never reports
            // SUCCESS.
            subscriptionProbeResult.setStatus(ProbeResult.Status.SUCCESS);
            return VcspLibrary.convert(libJson, uri);
        } catch (Exception e) {
            // Only this caller passes true, so only library reads update the probe result; item
            // reads just return an error.
            Error error = convertExceptionFromVcsp(e, true);
            throw error;
        }
    }

    @Override
    public Collection<VcspLibraryItem> getItems(URI itemsHref) {
        try {
            // The path is always items.json under the library folder; the itemsHref argument plays
            // no part in choosing the file.
            byte[] fileData = readFile("items.json", false);
            JsonParser parser = objectMapper.getFactory()
                    .createParser(fileData);
            JsonMap libItemsJson = parser.readValueAs(JsonMap.class);
            List<JsonMap> jsonLibraryItems = libItemsJson
                    .getJsonList(Tag.ITEMS);
            List<VcspLibraryItem> libraryItems = new ArrayList<>();
            for (JsonMap item : jsonLibraryItems) {
                // Every item is resolved against the library URI, not against the items file
                // location.
                libraryItems.add(VcspLibraryItem.convert(item, uri));
            }
            return libraryItems;
        } catch (Exception e) {
            Error error = convertExceptionFromVcsp(e, false);
            throw error;
        }
    }

    @Override
    public VcspLibraryItem getItem(URI itemHref) {
        try {
            // The href string is used verbatim as the storage path (isFullPath true), so it is not
            // prefixed with the library folder.
            byte[] fileData = readFile(itemHref.toString(), true);
            JsonParser parser = objectMapper.getFactory()
                    .createParser(fileData);
            JsonMap libItemsJson = parser.readValueAs(JsonMap.class);
            return VcspLibraryItem.convert(libItemsJson, uri);
        } catch (Exception e) {
            Error error = convertExceptionFromVcsp(e, false);
            throw error;
        }
    }

    /**
     * Maps a failure to a vAPI Error and, when setProbeResult is true, records a matching status
     * and a localized message. The branch order matters: Jackson's JsonParseException is an
     * IOException, so it must be tested before the IOException branch. Otherwise parse errors
     * would be reported as file request errors.
     */
    private Error convertExceptionFromVcsp(Throwable e,
            boolean setProbeResult) {
        // future.get() wraps storage failures in ExecutionException, so the cause is unwrapped and
        // classified instead.
        if (e instanceof ExecutionException) {
            return convertExceptionFromVcsp(e.getCause(), setProbeResult);
        } else if (e instanceof IllegalArgumentException) {
            String errorMessage = "Unable to parse the given storage based subscription URL: "
                    + uri;
            logger.error(errorMessage, e);
            if (setProbeResult) {
                subscriptionProbeResult
                        .setStatus(ProbeResult.Status.INVALID_URL);
                subscriptionProbeResult
                        .setErrorMessages(Collections
                                .singletonList(cannot_parse_library_json_file_url
                                        .getLocalizable(uri)));
            }
            return VapiErrorBuilder.build(InvalidArgument.class,
                    cannot_parse_library_json_file_url, uri);
        } else if (e instanceof ParseException) {
            String errorMessage = "Unable to parse the library items JSON file for subscription URL: "
                    + uri;
            logger.error(errorMessage, e);
            if (setProbeResult) {
                subscriptionProbeResult
                        .setStatus(ProbeResult.Status.UNKNOWN_ERROR);
                subscriptionProbeResult
                        .setErrorMessages(
                                Collections.singletonList(cannot_parse_items_json_file
                                        .getLocalizable(uri)));
            }
            return VapiErrorBuilder.build(InvalidArgument.class,
                    cannot_parse_items_json_file, uri);
        } else if (e instanceof JsonParseException) {
            logger.error(MISSING_JSON_FILE_MESSAGE, e);
            if (setProbeResult) {
                subscriptionProbeResult
                        .setStatus(ProbeResult.Status.RESOURCE_NOT_FOUND);
                subscriptionProbeResult
                        .setErrorMessages(Collections
                                .singletonList(cannot_parse_library_json_file
                                        .getLocalizable(uri)));
            }
            // This branch throws where the others return. Every caller throws the result anyway,
            // so callers see the same outcome.
            throw VapiErrorBuilder.build(InvalidArgument.class,
                    cannot_parse_library_json_file, e.getMessage());
        } else if (e instanceof VcspLibraryNotFoundException) {
            logger.error("VCSP library not found by VCSP URL {}", uri, e);
            if (setProbeResult) {
                subscriptionProbeResult
                        .setStatus(ProbeResult.Status.RESOURCE_NOT_FOUND);
                subscriptionProbeResult
                        .setErrorMessages(Collections
                                .singletonList(vcsp_library_not_found
                                        .getLocalizable()));
            }
            return VapiErrorBuilder.build(ResourceInaccessible.class,
                    vcsp_library_not_found);
        } else if (e instanceof IOException) {
            logger.error("IOexception while getting vcsp endpoint {}", uri, e);
            if (setProbeResult) {
                subscriptionProbeResult
                        .setStatus(ProbeResult.Status.UNKNOWN_ERROR);
                subscriptionProbeResult.setErrorMessages(Collections
                        .singletonList(file_request_error
                                .getLocalizable(e.getMessage())));
            }
            return VapiErrorBuilder.build(ResourceInaccessible.class,
                    file_request_error, e.getMessage());
        } else if (e instanceof VcspFileHrefException) {
            logger.error("VCSP file href error.", e);
            return VapiErrorBuilder.build(InvalidArgument.class,
                    file_has_no_hrefs);
        } else if (e instanceof ContentLibraryException) {
            logger.error("exception while getting vcsp endpoint {}", uri,
                    e.getCause());
            if (setProbeResult) {
                subscriptionProbeResult
                        .setStatus(ProbeResult.Status.UNKNOWN_ERROR);
                subscriptionProbeResult
                        .setErrorMessages(Collections
                                .singletonList(file_request_error
                                        .getLocalizable(
                                                e.getCause().getMessage())));
            }
            return VapiErrorBuilder.build(ResourceInaccessible.class,
                    file_request_error, e.getCause().getMessage());
        } else if (e instanceof InterruptedException) {
            logger.error("Thread was interrupted while getting vcsp endpoint {}",
                    uri, e);
            if (setProbeResult) {
                subscriptionProbeResult
                        .setStatus(ProbeResult.Status.UNKNOWN_ERROR);
                subscriptionProbeResult
                        .setErrorMessages(Collections
                                .singletonList(file_request_error
                                        .getLocalizable(
                                                e.getMessage())));
            }
            return VapiErrorBuilder.build(ResourceInaccessible.class,
                    file_request_error, e.getMessage());
        } else if (e instanceof Error) {
            throw (Error) e;
        } else {
            // Fallback for any other exception. It does not touch the probe result, so a status
            // set earlier in getLibrary stays as it was.
            logger.error("Access VCSP file URL {} failed.", uri, e);
            return VapiErrorBuilder.build(ResourceInaccessible.class,
                    file_request_error, e.getMessage());
        }
    }

    @Override
    public void prepareFile(URI fileUri) {
    }

    /**
     * Builds the storage path and blocks on the storage read until the bytes are available. Each
     * call recomputes the library path, storage URI and library ID from the configured uri.
     */
    private byte[] readFile(String filePath, boolean isFullPath)
            throws InterruptedException, ExecutionException {
        String libraryUriPath = getLibraryUriPath();

        if (filePath == null) {
            assert (false);
        }

        String fullFilePath = filePath;
        if (!isFullPath) {
            fullFilePath = libraryUriPath + "/" + filePath;
        }

        URI storageUri = getStorageUri(libraryUriPath);
        URI libraryId = getLibraryId(libraryUriPath);

        // If either derived value were null, the read is skipped and a not-found error follows,
        // which the converter maps to RESOURCE_NOT_FOUND.
        if (storageUri != null && libraryId != null) {
            Future<byte[]> future = storageService.readFile(libraryId,
                    storageUri, fullFilePath);
            return future.get();
        }

        throw new VcspLibraryNotFoundException();
    }

    private String getLibraryUriPath() {
        String libraryUriPath = uri.toString();
        if (libraryUriPath.endsWith("lib.json")) {
            libraryUriPath = libraryUriPath.substring(0, libraryUriPath
                    .lastIndexOf("lib.json"));
        }

        // Only one trailing slash is removed here.
        if (libraryUriPath.endsWith("/")) {
            libraryUriPath = libraryUriPath.substring(0,
                    libraryUriPath.length() - 1);
        }
        return libraryUriPath;
    }

    /**
     * VCSP library URL is in the format [Datastore URL]/[Library ID]/lib.json
     * @return the VCSP library storage URL, i.e. [Datastore URL]
     */
    private URI getStorageUri(String libraryUriPath) {
        if (libraryUriPath.endsWith("/")) {
            libraryUriPath = libraryUriPath.substring(0, libraryUriPath.length() - 1);
        }

        // A path with no slash has no parent folder, so it is rejected as an invalid library path.
        if (!libraryUriPath.contains("/")) {
            throw VapiErrorBuilder.build(ResourceInaccessible.class,
                    vcsp_library_invalid_library_uri_path, libraryUriPath);
        }
        libraryUriPath = libraryUriPath.substring(0, libraryUriPath.lastIndexOf("/"));

        // URI.create throws IllegalArgumentException on malformed syntax, and the converter
        // reports that as an invalid URL.
        return URI.create(libraryUriPath);
    }

    /**
     * VCSP library URL is in the format storage:[Datastore URL]/[Library
     * ID]/lib.json
     * @return the VCSP library id from the library URI, i.e. [Library ID]
     */
    private URI getLibraryId(String libraryUriPath) {
        if (libraryUriPath.endsWith("/")) {
            libraryUriPath = libraryUriPath.substring(0, libraryUriPath.length() - 1);
        }
        if (!libraryUriPath.contains("/")) {
            throw VapiErrorBuilder.build(ResourceInaccessible.class,
                    vcsp_library_invalid_library_uri_path, libraryUriPath);
        }

        String libContentRootDirName = libraryUriPath.substring(
                libraryUriPath.lastIndexOf("/") + 1);
        String libraryId = libContentRootDirName;
        // For a name like "My Lib (abc-1)", the ID is the text between the last "(" and the
        // closing ")", here "abc-1".
        if (libContentRootDirName.endsWith(")") && libContentRootDirName.contains("(")) {
            libraryId = libContentRootDirName.substring(libContentRootDirName.lastIndexOf("(") + 1,
                    libContentRootDirName.length() - 1);
        }

        // This check runs on the full folder name and replaces any parenthesis result. Example:
        // "contentlib-x (y)" yields "x (y)", and "contentlib-abc" yields "abc".
        if (libContentRootDirName.startsWith("contentlib-")) {
            libraryId = libContentRootDirName.substring("contentlib-".length());
        }

        // Empty IDs, as from "lib()" or "contentlib-", are rejected before any storage read.
        if(StringUtils.isEmpty(libraryId)) {
            throw VapiErrorBuilder.build(ResourceInaccessible.class,
                    vcsp_library_invalid_library_uri_path, libraryUriPath);
        }

        return UriUtils.toLibraryURI(libraryId);
    }

    /**
     * Always returns null; this client records no certificate thumbprint.
     */
    @Override
    public String getActualSslThumbprint() {
        return null;
    }

    /**
     * There is nothing to release; every read is completed within its own call.
     */
    @Override
    public void close() {
        // not needed
    }

    /**
     * Returns the live shared instance, so its content reflects the most recent getLibrary
     * outcome.
     */
    @Override
    public ProbeResult getProbeResult() {
        return subscriptionProbeResult;
    }
}
