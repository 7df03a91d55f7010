/*
 * Mutable holder for an Iterable of library items; the no-argument constructor leaves items null
 * until setItems is called.
 */
package com.vmware.cl.vcsp.model;

public class VcspLibraryItems {

	private Iterable<VcspLibraryItem> items;
	
	public VcspLibraryItems() {
	}

	public VcspLibraryItems(Iterable<VcspLibraryItem> items) {
		this.items = items;
	}

	public Iterable<VcspLibraryItem> getItems() {
		return items;
	}

	public void setItems(Iterable<VcspLibraryItem> items) {
		this.items = items;
	}
	
}
