/*
 * Registry that maps item type names to TypeAdapter instances and lists the registered type names.
 */
package com.vmware.cl.typeadapters;

import com.vmware.cl.typeadapter.TypeAdapter;

import java.util.Collection;

public interface TypeAdapterManager {

	TypeAdapter lookup(String type);

	void register(String type, TypeAdapter adapter);

	Collection<String> getTypes();
	
}
