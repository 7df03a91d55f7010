// Stand-in for the absent com.vmware.ovf.hardware.convert type HardwareConverter: only the members this project calls.
package com.vmware.ovf.hardware.convert;

import com.vmware.ovf.OvfError;
import com.vmware.ovf.OvfIssue;
import com.vmware.ovf.hardware.model.Allocation;
import com.vmware.ovf.hardware.model.Cpu;
import com.vmware.ovf.hardware.model.Disk;
import com.vmware.ovf.hardware.model.DiskController;
import com.vmware.ovf.hardware.model.Drive;
import com.vmware.ovf.hardware.model.Floppy;
import com.vmware.ovf.hardware.model.Hardware;
import com.vmware.ovf.hardware.model.Memory;
import com.vmware.ovf.hardware.model.NetworkAdapter;
import com.vmware.ovf.hardware.model.USBController;
import com.vmware.ovf.hardware.model.VideoCard;
import com.vmware.ovf.ost.EnvelopeUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * Turns the Items of a VirtualHardwareSection into the hardware model by their CIM ResourceType:
 * 3 CPU, 4 memory, 5/6/20 IDE/SCSI/SATA (or NVMe) controllers, 10 ethernet, 14 floppy, 15/16
 * CD/DVD, 17 disk, 23 USB, 24 video. Items of another deployment configuration, and min/max
 * bound items, are skipped; other resource types are ignored.
 */
public final class HardwareConverter {
   private final String system;
   private final HardwareConverterContext context;
   private final List<OvfIssue> errors = new ArrayList<>();
   private String instance;

   private HardwareConverter(String system, HardwareConverterContext context) {
      this.system = system;
      this.context = context;
   }

   public static HardwareConverterResult parseHardwareSection(HardwareConverterInput input,
                                                             HardwareConverterContext context) {
      HardwareConverter converter = new HardwareConverter(input.getVirtualSystem().getName().getText(), context);
      Hardware hardware = new Hardware();
      for (Element item : input.getHardwareSection().getItems()) {
         String configuration = EnvelopeUtils.attr(item, "configuration");
         String bound = EnvelopeUtils.attr(item, "bound");
         if ((configuration == null || Arrays.asList(configuration.trim().split("\\s+")).contains(input.getConfiguration()))
               && (bound == null || "normal".equals(bound))) {
            converter.convert(item, hardware);
         }
      }
      return new HardwareConverterResult(converter.errors.isEmpty() ? hardware : null, converter.errors);
   }

   private void error(OvfError kind, String message) {
      errors.add(new OvfIssue(kind, "Virtual system " + system + ", item " + instance + ": " + message, -1, -1, null));
   }

   private void convert(Element item, Hardware hw) {
      instance = value(item, "InstanceID");
      String name = value(item, "ElementName") != null ? value(item, "ElementName") : value(item, "Caption");
      Long type = number(value(item, "ResourceType"), "ResourceType");
      if (type == null) {
         error(OvfError.MISSING_VALUE, "no ResourceType");
         return;
      }
      String subType = value(item, "ResourceSubType");
      String sub = subType == null ? "" : subType.toLowerCase(Locale.ROOT);
      String host = value(item, "HostResource");
      boolean image = host != null && host.contains("/file/");
      Map<String, String> config = config(item);
      switch (type.intValue()) {
      case 3:
      case 4:
         Long quantity = number(value(item, "VirtualQuantity"), "VirtualQuantity");
         if (quantity == null) {
            error(OvfError.MISSING_VALUE, "no VirtualQuantity");
            return;
         }
         Allocation allocation = new Allocation(number(value(item, "Limit"), "Limit"),
               number(value(item, "Reservation"), "Reservation"), number(value(item, "Weight"), "Weight"));
         if (type == 3 && hw.getCpu() == null) {
            hw.setCpu(new Cpu(quantity, allocation));
         } else if (type == 4 && hw.getMemory() == null) {
            long unit = unitBytes(value(item, "AllocationUnits"), 1L << 20);
            hw.setMemory(new Memory(quantity * unit / (1L << 20), allocation));
         }
         break;
      case 5:
      case 6:
      case 20:
         DiskController.Type controller = type == 5 ? DiskController.Type.IDE : type == 6 ? DiskController.Type.SCSI
               : sub.contains("nvme") ? DiskController.Type.NVME : DiskController.Type.SATA;
         hw.getDiskControllers().add(new DiskController(name, controller, subType));
         break;
      case 10:
         hw.getNetworkAdapters().add(new NetworkAdapter(name, value(item, "Connection"), value(item, "Address"),
               bool(value(item, "AutomaticAllocation"), "AutomaticAllocation")));
         break;
      case 14:
         Floppy.Type floppy = sub.contains("image") || image ? Floppy.Type.IMAGE : sub.contains("remote")
               ? Floppy.Type.REMOTE_DEVICE : sub.contains("device") ? Floppy.Type.DEVICE : null;
         hw.getFloppies().add(new Floppy(name, bool(value(item, "AutomaticAllocation"), "AutomaticAllocation"), floppy));
         break;
      case 15:
      case 16:
         Drive.SubType drive = sub.contains("iso") || image ? Drive.SubType.ISO : sub.contains("remote")
               ? (sub.contains("passthrough") ? Drive.SubType.REMOTE_PASSTHROUGH : Drive.SubType.REMOTE_ATAPI)
               : sub.contains("passthrough") ? Drive.SubType.PASSTHROUGH : sub.contains("atapi") ? Drive.SubType.ATAPI : null;
         hw.getDrives().add(new Drive(name, type == 15 ? Drive.Type.CDROM : Drive.Type.DVD, drive));
         break;
      case 17:
         disk(item, name, host, hw);
         break;
      case 23:
         USBController.Type usb = sub.contains("xhci") ? USBController.Type.XHCI : sub.contains("ehci")
               ? USBController.Type.EHCI : sub.contains("uhci") ? USBController.Type.UHCI : null;
         hw.getUSBControllers().add(new USBController(usb, bool(find(config, "autoconnect"), "autoConnect"),
               number(find(config, "ehcipcislotnumber"), "ehciPciSlotNumber"),
               number(find(config, "pcislotnumber"), "pciSlotNumber")));
         break;
      case 24:
         String render = find(config, "render");
         VideoCard.RenderType renderType = null;
         for (VideoCard.RenderType t : VideoCard.RenderType.values()) {
            renderType = t.name().equalsIgnoreCase(render) ? t : renderType;
         }
         hw.getVideoCards().add(new VideoCard(number(find(config, "graphicsmemorysizeinkb"), "graphicsMemorySizeInKB"),
               bool(find(config, "enable3d"), "enable3d"), number(find(config, "numdisplays"), "numDisplays"),
               number(find(config, "videoramsizeinkb"), "videoRamSizeInKB"),
               bool(find(config, "useautodetect"), "useAutoDetect"), renderType));
         break;
      default:
         break;
      }
   }

   private void disk(Element item, String name, String host, Hardware hw) {
      Element disk = host == null ? null : context.findDisk(host);
      Long capacity;
      if (disk != null) {
         capacity = number(EnvelopeUtils.attr(disk, "capacity"), "Disk capacity");
         if (capacity != null) {
            capacity *= unitBytes(EnvelopeUtils.attr(disk, "capacityAllocationUnits"), 1L);
         }
      } else {
         capacity = number(value(item, "VirtualQuantity"), "VirtualQuantity");
         if (capacity == null) {
            error(OvfError.MISSING_VALUE, "the disk " + host + " is not in the DiskSection");
            return;
         }
         capacity *= unitBytes(value(item, "AllocationUnits"), 1L);
      }
      String group = storageGroup(item);
      if (group == null && disk != null) {
         group = storageGroup(disk);
      }
      if (capacity != null) {
         hw.getDisks().add(new Disk(name, capacity, group));
      }
   }

   private static String storageGroup(Element element) {
      String group = EnvelopeUtils.text(element, "StorageGroup");
      return group != null ? group : EnvelopeUtils.attr(element, "storageGroup");
   }

   /** The trimmed text of an item property (rasd, sasd or epasd) by local name, or null. */
   private static String value(Element item, String name) {
      String value = EnvelopeUtils.text(item, name);
      return value == null || value.isEmpty() ? null : value;
   }

   /** The key/value Config children of an item, keys in lower case. */
   private static Map<String, String> config(Element item) {
      Map<String, String> config = new HashMap<>();
      for (Element element : EnvelopeUtils.children(item, "Config")) {
         String key = EnvelopeUtils.attr(element, "key");
         if (key != null) {
            config.put(key.toLowerCase(Locale.ROOT), EnvelopeUtils.attr(element, "value"));
         }
      }
      return config;
   }

   /** The value of the first Config key containing the name (keys naming EHCI only for EHCI names). */
   private static String find(Map<String, String> config, String name) {
      for (Map.Entry<String, String> entry : config.entrySet()) {
         if (entry.getKey().contains(name) && (name.contains("ehci") || !entry.getKey().contains("ehci"))) {
            return entry.getValue();
         }
      }
      return null;
   }

   private Long number(String value, String what) {
      try {
         return value == null ? null : Long.valueOf(value.trim());
      } catch (NumberFormatException e) {
         error(OvfError.INVALID_VALUE, what + " is not a number: " + value);
         return null;
      }
   }

   private Boolean bool(String value, String what) {
      if (value == null || "true".equalsIgnoreCase(value.trim()) || "false".equalsIgnoreCase(value.trim())) {
         return value == null ? null : Boolean.valueOf(value.trim());
      }
      error(OvfError.INVALID_VALUE, what + " is not a boolean: " + value);
      return null;
   }

   /**
    * Bytes per unit of a CIM allocation unit ("byte", "byte * 2^20", "MegaBytes", "KB"...); the
    * default when absent. An unknown unit is an error.
    */
   private long unitBytes(String units, long defaultBytes) {
      if (units == null) {
         return defaultBytes;
      }
      String u = units.replace(" ", "").toLowerCase(Locale.ROOT);
      List<String> names = Arrays.asList("byte", "kilobyte", "megabyte", "gigabyte", "terabyte");
      List<String> shortNames = Arrays.asList("b", "kb", "mb", "gb", "tb");
      String word = u.endsWith("s") ? u.substring(0, u.length() - 1) : u;
      int index = names.indexOf(word) >= 0 ? names.indexOf(word) : shortNames.indexOf(u);
      if (index >= 0) {
         return 1L << (10 * index);
      }
      try {
         if (u.startsWith("byte*")) {
            long bytes = 1L;
            for (String factor : u.substring(5).split("\\*")) {
               String[] power = factor.split("\\^");
               long base = Long.parseLong(power[0]);
               for (int i = power.length > 1 ? Integer.parseInt(power[1]) : 1; i > 0; i--) {
                  bytes *= base;
               }
            }
            return bytes;
         }
      } catch (NumberFormatException e) {
         // reported below
      }
      error(OvfError.INVALID_VALUE, "unknown allocation unit " + units);
      return defaultBytes;
   }
}
