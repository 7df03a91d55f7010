/*
 * Turns a list of Object[] rows into StorageBacking objects. Only the URI at index 1 of each row
 * is read; it is wrapped in a new StorageModel and converted by StorageUtil.toStorageBacking. The
 * output has the same size and order as the input list.
 */
package com.vmware.cl.impl;

import com.vmware.cl.model.StorageModel;
import com.vmware.cl.model.utils.StorageUtil;
import com.vmware.content.library.StorageBacking;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Storage Backing Factory
 */
public class StorageBackingFactory {

	public static List<StorageBacking> create(Object obj, Properties propDetails) {

		List<StorageBacking> storageBackings;
		List<Object []> storageBackingObjectsList = (List<Object[]>)obj;
		storageBackings = new ArrayList<StorageBacking>(storageBackingObjectsList.size());

		for (Object[] objects: storageBackingObjectsList) {

			// A null URI is not filtered out here; it is set on the model and reaches StorageUtil
			// unchanged.
			URI storageUri = (URI) objects[1];
			StorageModel model = new StorageModel();
			model.setStorageUri(storageUri);
			storageBackings.add(StorageUtil.toStorageBacking(model));

		}

		return storageBackings;
	}

}
