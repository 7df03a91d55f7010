/*
 * Holds a library's descriptive data and builds it from a parsed library JsonMap in convert.
 * convert copies plain fields, parses the creation time, and resolves the items and self hrefs
 * against the subscription URL. It also turns metadata entries into VcspTag key/value pairs and
 * chooses where the content version comes from by the vcspVersion value. Jackson writes the bean
 * through its getters, with the creation date formatted by JsonDateSerializer.
 */
package com.vmware.cl.vcsp.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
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

import org.apache.http.client.utils.URIUtils;

@JsonAutoDetect
public class VcspLibrary implements Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * A vcspVersion equal to this value makes convert take the content version from the "version"
	 * property.
	 */
	private static final String INITIAL_VCSP_VERSION = "1";

	private String vcspVersion;
	private String version;
	private String id;
	private String name;
	private String description;
	private Date created;
	private URI itemsHref;
	private URI selfHref;
	private List<VcspTag> metadata;
	private String contentVersion;

	public String getVcspVersion() {
		return vcspVersion;
	}

	public void setVcspVersion(String vcspVersion) {
		this.vcspVersion = vcspVersion;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public void setContentVersion(String contentVersion) {
		this.contentVersion = contentVersion;
	}

	public String getContentVersion() {
		return contentVersion;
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

	public URI getItemsHref() {
		return itemsHref;
	}

	public void setItemsHref(URI uri) {
		itemsHref = uri;
	}

	public URI getSelfHref() {
		return selfHref;
	}

	public void setSelfHref(URI selfHref) {
		this.selfHref = selfHref;
	}

	public URI getItemHref(URI itemPath) {
		assert itemsHref != null;
		return URIUtils.resolve(itemsHref, itemPath);
	}

	public List<VcspTag> getMetadata() {
		return metadata;
	}

	public void setMetadata(List<VcspTag> metadata) {
		this.metadata = metadata;
	}

	public static VcspLibrary convert(final JsonMap json, final URI subscriptionUrl) throws ParseException {
		VcspLibrary library = new VcspLibrary();
		library.setVcspVersion(json.getString(Tag.VCSP_VERSION));
		// The pattern stops at minutes and parse ignores trailing text, so a value with seconds
		// and a zone suffix is read only up to the minutes, in the JVM's default time zone.
		library.setCreated(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm").parse(json.getString(Tag.CREATED)));
		library.setDescription(json.getString(Tag.DESCRIPTION));
		library.setId(json.getString(Tag.ID));
		// A relative itemsHref is resolved against subscriptionUrl; when the property is absent,
		// itemsHref stays null and getItemHref must not be called.
		if (json.getString(Tag.ITEMS_HREF) != null) {
			library.setItemsHref(URIUtils.resolve(subscriptionUrl, json.getString(Tag.ITEMS_HREF)));
		}
		library.setName(json.getString(Tag.NAME));
		if (json.getString(Tag.SELF_HREF) != null) {
			library.setSelfHref(URIUtils.resolve(subscriptionUrl, json.getString(Tag.SELF_HREF)));
		}
		// An absent or empty metadata list leaves metadata null rather than an empty list. Each
		// entry's key and value must be strings, since getValue's result is cast on assignment.
		List<JsonMap> jsonMetadataList = json.getJsonList(Tag.METADATA);
		if (jsonMetadataList != null && jsonMetadataList.size() > 0) {
			List<VcspTag> metadataList = new ArrayList<VcspTag>();
			for (JsonMap metadataEntry : jsonMetadataList) {
				String key = metadataEntry.getValue(Tag.KEY);
				String value = metadataEntry.getValue(Tag.VALUE);
				VcspTag metadata = new VcspTag(key, value);
				metadataList.add(metadata);
			}
			library.setMetadata(metadataList);
		}
		// Any vcspVersion other than "1", including a missing one, reads contentVersion instead.
		if (INITIAL_VCSP_VERSION.equals(json.getString(Tag.VCSP_VERSION))) {
			// 2013 version - "version" attribute is the version of the library
			// content (stream source)
			library.setContentVersion(json.getString(Tag.VERSION));
		} else {
			// 2014 version - "version" attribute is the version of the
			// metadata. "contentVersion" attribute is the version of the
			// library content (stream source)
			library.setContentVersion(json.getString(Tag.CONTENT_VERSION));
		}
		return library;
	}

}
