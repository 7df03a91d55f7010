/*
 * Converts lists of Object[] rows into metadata Info lists. One method builds the library-level
 * Info type and one builds the item-level type, with the same logic in both. In each row, index 1
 * is the key and index 2 is the value; index 0 is not read. Rows with a null key are dropped, a
 * null value leaves the Info value unset, and the Properties argument is not read.
 */
package com.vmware.cl.impl;

import com.vmware.contentinternal.library.MetadataTypes;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Metadata Info Factory
 */
public class MetadataFactory {

    /**
     * obj must be a List of Object[] rows with at least three elements each. Example: the rows
     * [a,"k1","v"], [b,null,"v"] and [c,"k2",null] give two Infos, k1=v and k2 with no value. A
     * null obj throws NullPointerException at size().
     */
    public static List<MetadataTypes.Info> createLibraryMetadataInfo(Object obj, Properties propDetails) {

        List<Object[]> metadataObjects = (List<Object[]>)obj;

        // The list is sized to the row count as an upper bound, because skipped rows only make the
        // result shorter.
        List<MetadataTypes.Info> metadataInfoList = new ArrayList<MetadataTypes.Info>(metadataObjects.size());

        for (Object[] metadata: metadataObjects) {

            if (metadata[1] == null) {
                continue;
            }

            MetadataTypes.Info info = new MetadataTypes.Info();
            info.setKey((String)metadata[1]);
            if (metadata[2] != null) {
                info.setValue((String)metadata[2]);
            }

            metadataInfoList.add(info);
        }

        return metadataInfoList;
    }

    /**
     * Uses the same row layout and skipping rules as createLibraryMetadataInfo but builds the
     * item-level Info type, and this list is not presized.
     */
    public static List<com.vmware.contentinternal.library.item.MetadataTypes.Info> createItemMetadataInfo(Object obj, Properties propDetails) {

        List<com.vmware.contentinternal.library.item.MetadataTypes.Info> metadataInfoList = new ArrayList<com.vmware.contentinternal.library.item.MetadataTypes.Info>();
        List<Object[]> metadataObjects = (List<Object[]>)obj;

        for (Object[] metadata: metadataObjects) {

            if (metadata[1] == null) {
                continue;
            }

            com.vmware.contentinternal.library.item.MetadataTypes.Info info = new com.vmware.contentinternal.library.item.MetadataTypes.Info();
            info.setKey((String)metadata[1]);
            if (metadata[2] != null) {
                info.setValue((String)metadata[2]);
            }
            metadataInfoList.add(info);
        }

        return metadataInfoList;
    }
}
