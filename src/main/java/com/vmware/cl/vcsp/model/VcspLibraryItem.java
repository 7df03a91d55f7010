/*
 * Holds one library item's data, its metadata tags and its files, and builds it from a parsed item
 * JsonMap in convert. convert takes the content version from the item or from the first file's
 * etag. It strips a "urn:uuid:" prefix from the id and a "vcsp." prefix from the type, and
 * resolves the self href and each file href against the subscription URL. A file without hrefs
 * aborts the whole conversion with a VcspException. Jackson writes the bean through its getters,
 * using JsonDateSerializer for the creation date.
 */
package com.vmware.cl.vcsp.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.vmware.cl.vcsp.exceptions.Errors;
import com.vmware.cl.vcsp.exceptions.VcspException;
import com.vmware.cl.vcsp.exceptions.VcspFileHrefException;
import com.vmware.cl.vcsp.json.JsonDateSerializer;
import com.vmware.cl.vcsp.json.JsonMap;
import com.vmware.cl.vcsp.json.Tag;

import java.io.Serializable;
import java.net.URI;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JsonAutoDetect
public class VcspLibraryItem implements Serializable {

    private static final Logger logger = LoggerFactory.getLogger(VcspLibraryItem.class);

    private static final long serialVersionUID = 1L;
    /**
     * Type values are expected to start with this prefix; convertItemType removes it.
     */
    private static final String VCSP_TYPE_PREFIX = "vcsp.";
    /**
     * Id prefix removed by strip2013IdPrefix before the id is stored.
     */
    private static final String ID_PREFIX_2013_LIBRARY = "urn:uuid:";

    private List<VcspFile> files;
    private List<VcspTag> metadata;
    /**
     * Holds the item's "version" property; the content version is tracked separately in
     * contentVersion.
     */
    private String version;
    private String contentVersion;
    private String description;
    private Date created;
    private URI selfHref;
    private String type;
    private String id;
    private String name;
    private Long metadataGenerationNum;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @JsonSerialize(using = JsonDateSerializer.class)
    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public URI getSelfHref() {
        return selfHref;
    }

    public void setSelfHref(URI selfHref) {
        this.selfHref = selfHref;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getContentVersion() {
        return contentVersion;
    }

    public void setContentVersion(String contentVersion) {
        this.contentVersion = contentVersion;
    }

    public List<VcspTag> getMetadata() {

        return metadata;
    }

    public void setMetadata(List<VcspTag> metadata) {
        this.metadata = metadata;
    }

    public List<VcspFile> getFiles() {
        return files;
    }

    public void setFiles(List<VcspFile> files) {
        this.files = files;
    }

    public Long getMetadataGenerationNum() {
        return metadataGenerationNum;
    }

    public void setMetadataGenerationNum(Long metadataGenerationNum) {
        this.metadataGenerationNum = metadataGenerationNum;
    }

    @Override
    public String toString() {
        // Prints id, name and both version fields, with version labelled as the metadata version.
        return "VcspLibraryItem [id: " + id + ", name: " + name + ", metadata version: " + version
                + ", content version: " + contentVersion + "]";
    }

    public static VcspLibraryItem convert(final JsonMap json, final URI subscriptionUrl) throws ParseException,
            VcspFileHrefException {
        VcspLibraryItem libraryItem = new VcspLibraryItem();

        // content version should be coming from the library item if exists
        // otherwise, we get it from the first file in the list
        if (json.getString(Tag.CONTENT_VERSION) != null) {
            libraryItem.setContentVersion(json.getString(Tag.CONTENT_VERSION));
        } else {
            List<JsonMap> itemFiles = json.getJsonList(Tag.FILES);
            if (itemFiles != null && itemFiles.size() > 0) {
                // we use the etag of the first file as the content version of
                // the item
                JsonMap firstFile = itemFiles.get(0);
                // With no contentVersion property and no files, the content version stays null.
                libraryItem.setContentVersion(firstFile.getString(Tag.ETAG));
            }
        }
        // Minutes-precision parse as in VcspLibrary.convert: trailing seconds or zone text is
        // ignored and the default time zone applies.
        libraryItem.setCreated(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm").parse(json.getString(Tag.CREATED)));
        libraryItem.setId(strip2013IdPrefix(json.getString(Tag.ID)));
        libraryItem.setName(json.getString(Tag.NAME));
        libraryItem.setDescription(json.getString(Tag.DESCRIPTION));
        if (json.getString(Tag.SELF_HREF) != null) {
            libraryItem.setSelfHref(subscriptionUrl.resolve(json.getString(Tag.SELF_HREF)));
        }
        // The type property must be present, because convertItemType calls startsWith on it.
        libraryItem.setType(convertItemType(json.getString(Tag.TYPE)));
        // The Library item's version is the metadata version, so the name of
        // this setter is incorrectly
        // named here.
        libraryItem.setVersion(json.getString(Tag.VERSION));
        // getLong widens an Integer value to Long and returns null when the property is absent.
        libraryItem.setMetadataGenerationNum(json.getLong(Tag.METADATA_GENERATION_NUM));
        List<JsonMap> jsonMetadataList = json.getJsonList(Tag.METADATA);
        if (jsonMetadataList != null && jsonMetadataList.size() > 0) {
            List<VcspTag> metadataList = new ArrayList<VcspTag>();
            for (JsonMap metadataEntry : jsonMetadataList) {
                String key = metadataEntry.getValue(Tag.KEY);
                String value = metadataEntry.getValue(Tag.VALUE);
                VcspTag metadata = new VcspTag(key, value);
                // Unlike library metadata, item metadata also carries domain, type and visibility,
                // each cast to String, so a non-string value raises ClassCastException.
                metadata.setDomain((String) metadataEntry.getValue(Tag.DOMAIN));
                metadata.setType((String) metadataEntry.getValue(Tag.TYPE));
                metadata.setVisibility((String) metadataEntry.getValue(Tag.VISIBILITY));
                metadataList.add(metadata);
            }
            libraryItem.setMetadata(metadataList);
        }
        List<JsonMap> jsonFiles = json.getJsonList(Tag.FILES);
        // Files are processed in JSON order, and an empty or absent list leaves files null.
        if (jsonFiles != null && jsonFiles.size() > 0) {
            List<VcspFile> files = new ArrayList<VcspFile>();
            for (JsonMap file : jsonFiles) {
                VcspFile vcspFile = new VcspFile();
                vcspFile.setName(file.getString(Tag.NAME));
                vcspFile.setEtag(file.getString(Tag.ETAG));
                vcspFile.setGenerationNum(file.getLong(Tag.GENERATION_NUM));
                vcspFile.setSize(file.getLong(Tag.SIZE));
                // The hrefs and srefs lists are taken unchecked; a non-string element fails with
                // ClassCastException inside the loops below.
                List<String> hrefs = file.getValue(Tag.HREFS);
                if (hrefs != null && hrefs.size() != 0) {
                    List<String> srefs = file.getValue(Tag.SREFS);
                    List<URI> resolvedHrefs = new ArrayList<URI>();
                    for (String href : hrefs) {
                        // Each href is resolved against subscriptionUrl, so relative hrefs become
                        // absolute URIs.
                        URI uri = subscriptionUrl.resolve(href);
                        resolvedHrefs.add(uri);
                    }
                    vcspFile.setHrefs(resolvedHrefs);
                    List<URI> uriSrefs = new ArrayList<URI>();
                    // Storage references are not resolved: URI.create keeps them as given and
                    // throws IllegalArgumentException on malformed text. They are read only when
                    // hrefs exist, and an absent srefs list leaves the file's srefs null.
                    if (srefs != null) {
                        for (String sref : srefs) {
                            URI uri = URI.create(sref);
                            uriSrefs.add(uri);
                        }
                        vcspFile.setSrefs(uriSrefs);
                    }
                } else {
                    // Throwing here discards every file and tag already converted, naming the
                    // offending file.
                    throw new VcspException(Errors.FILE_HAS_NO_HREFS, file.getString(Tag.NAME));
                }
                files.add(vcspFile);
            }
            libraryItem.setFiles(files);
        }
        return libraryItem;

    }

    /**
     * Example: "vcsp.ovf" becomes "ovf". A type without the case-sensitive prefix, such as "ovf",
     * is logged as a warning and returned unchanged.
     */
    private static String convertItemType(String vcspItemType) {
        if (!vcspItemType.startsWith(VCSP_TYPE_PREFIX)) {
            logger.warn("Got a library item type that did not start with vcsp! This doesn't follow the protocol: {}",
                    vcspItemType);
            return vcspItemType;
        }

        return vcspItemType.substring(VCSP_TYPE_PREFIX.length());
    }

    /**
     * Example: "urn:uuid:abc" becomes "abc"; null, empty and unprefixed ids are returned
     * unchanged.
     */
    private static String strip2013IdPrefix(String id) {
        if (!StringUtils.isEmpty(id) && id.startsWith(ID_PREFIX_2013_LIBRARY)) {
            return id.substring(ID_PREFIX_2013_LIBRARY.length());
        }
        return id;
    }

}
