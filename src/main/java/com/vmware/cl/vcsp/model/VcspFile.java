package com.vmware.cl.vcsp.model;

import java.io.Serializable;
import java.net.URI;
import java.util.List;

/**
 * A class for the files in the library item
 */
public class VcspFile implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * All fields may be null. VcspLibraryItem.convert resolves hrefs against the subscription URL
	 * but keeps srefs as written.
	 */
	private String name;
	private Long size;
	private List<URI> hrefs;
	private List<URI> srefs;
	private String etag;
	private Long generationNum;

	/** Constructor for serialization */
	public VcspFile() {
	}

	/**
	 * Constructor of VcspFile.
	 * 
	 * @param name
	 *            file name
	 * @param size
	 *            file size
	 * @param hrefs
	 *            hrefs of the file
	 * @param srefs
	 *            storage reference per file
	 * @param etag
	 *            ETag to describe file uniqueness
	 * @param generationNum
	 *            file generation number
	 */
	public VcspFile(String name, Long size, List<URI> hrefs, List<URI> srefs,
			String etag, Long generationNum) {
		// The lists are stored as passed, not copied, so later changes by the caller show through.
		this.name = name;
		this.size = size;
		this.hrefs = hrefs;
		this.srefs = srefs;
		this.etag = etag;
		this.generationNum = generationNum;
	}

	/**
	 * @return file name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param name
	 *            file name
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return file size
	 */
	public Long getSize() {
		return size;
	}

	/**
	 * @param size
	 *            file size
	 */
	public void setSize(Long size) {
		this.size = size;
	}

	/**
	 * @return list of urls
	 */
	public List<URI> getHrefs() {
		return hrefs;
	}

	/**
	 * @param hrefs
	 *            list of urls
	 */
	public void setHrefs(List<URI> hrefs) {
		this.hrefs = hrefs;
	}

	/**
	 * @return list of storage references
	 */
	public List<URI> getSrefs() {
		return srefs;
	}

	/**
	 * @param srefs
	 *            list of storage references
	 */
	public void setSrefs(List<URI> srefs) {
		this.srefs = srefs;
	}

	/**
	 * @return ETag to describe file uniqueness
	 */
	public String getEtag() {
		return etag;
	}

	/**
	 * @param etag
	 *            ETag to describe file uniqueness
	 */
	public void setEtag(String etag) {
		this.etag = etag;
	}

	/**
	 * Filled from the file's generationNum, and null when the JSON has none.
	 */
	public Long getGenerationNum() {
		return generationNum;
	}

	public void setGenerationNum(Long generationNum) {
		this.generationNum = generationNum;
	}

	@Override
	public String toString() {
		// Only the name, which may be null.
		return name;
	}
}
