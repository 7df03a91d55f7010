// Stand-in for the absent com.vmware.ovf.hardware.convert type HardwareConverterContext: only the members this project calls.
package com.vmware.ovf.hardware.convert;

import org.w3c.dom.Element;

/** What the converter looks up outside the hardware section. */
public interface HardwareConverterContext {

   /** The DiskSection Disk element a HostResource such as "ovf:/disk/vmdisk1" names, or null. */
   Element findDisk(String hostResource);
}
