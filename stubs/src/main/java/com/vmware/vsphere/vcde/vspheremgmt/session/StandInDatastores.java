// Stand-in for the absent com.vmware.vsphere.vcde.vspheremgmt.session type StandInDatastores: only the members this project calls.
package com.vmware.vsphere.vcde.vspheremgmt.session;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.vmware.vcde.configuration.FileConfigurationService;
import com.vmware.vim.binding.vim.Datastore;
import com.vmware.vim.binding.vim.DatastoreNamespaceManager;
import com.vmware.vim.binding.vim.FileManager;
import com.vmware.vim.binding.vim.VirtualDiskManager;
import com.vmware.vim.binding.vim.fault.CannotCreateFile;
import com.vmware.vim.binding.vim.fault.CannotDeleteFile;
import com.vmware.vim.binding.vim.fault.FileAlreadyExists;
import com.vmware.vim.binding.vim.fault.FileFault;
import com.vmware.vim.binding.vim.fault.FileNotFound;
import com.vmware.vim.binding.vim.fault.InvalidDatastore;
import com.vmware.vim.binding.vim.fault.InvalidDatastorePath;
import com.vmware.vim.binding.vim.host.DatastoreBrowser;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vsphere.vcde.vspheremgmt.util.IdUtils;

import java.io.IOException;
import java.net.URI;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * The datastores of the stand-in management server: each datastore id named in the settings by
 * "datastore.&lt;id&gt;.path=&lt;folder&gt;" is that folder of this machine (made when first used),
 * named by its id. Datastore paths ("[id] /a/b") and datastore URLs ("ds:///vmfs/volumes/id/a/b")
 * name files under that folder. File operations that the server runs as tasks run on a pool of
 * this process; a task's future completes when the work is done.
 */
public final class StandInDatastores
      implements FileManager, DatastoreBrowser, DatastoreNamespaceManager, VirtualDiskManager {
   static final StandInDatastores INSTANCE = new StandInDatastores();
   private static final String URL_PREFIX = "/vmfs/volumes/";
   private static final Pattern DS_PATH = Pattern.compile("\\[([^\\]]+)\\] ?(.*)");
   private static final Pattern PATH_SETTING = Pattern.compile("datastore\\.(.+)\\.path");
   private static final ExecutorService POOL = Executors.newCachedThreadPool(
         new ThreadFactoryBuilder().setNameFormat("datastore-task-%d").setDaemon(true).build());
   private static final Map<String, java.util.concurrent.Future<?>> TASKS =
         new ConcurrentHashMap<>();
   private static final AtomicInteger TASK_IDS = new AtomicInteger();
   static volatile FileConfigurationService settings;

   private StandInDatastores() {
   }

   /** Takes the datastore settings from this settings store. */
   static void use(FileConfigurationService configurationService) {
      settings = configurationService;
   }

   /**
    * The file of this machine that a datastore URL ("ds:///vmfs/volumes/&lt;id&gt;/&lt;path&gt;",
    * any query ignored) or a datastore path ("[&lt;id&gt;] &lt;path&gt;") names; for the transfer
    * service. Throws InvalidDatastore for a datastore the settings don't name.
    */
   public static Path toLocalPath(URI uri) {
      String path = uri.getPath();
      if (!"ds".equals(uri.getScheme())) {
         return path(path);
      }
      if (path == null || !path.startsWith(URL_PREFIX)) {
         throw new InvalidDatastorePath();
      }
      String rest = path.substring(URL_PREFIX.length());
      int slash = rest.indexOf('/');
      return path("[" + (slash < 0 ? rest : rest.substring(0, slash)) + "] "
            + (slash < 0 ? "" : rest.substring(slash)));
   }

   /** References of the datastores the settings name. */
   public static List<ManagedObjectReference> all() {
      List<ManagedObjectReference> all = new ArrayList<>();
      for (Iterator<String> keys = settings.getKeys("datastore"); keys.hasNext();) {
         Matcher matcher = PATH_SETTING.matcher(keys.next());
         if (matcher.matches()) {
            all.add(moRef("Datastore", matcher.group(1)));
         }
      }
      return all;
   }

   /** The datastore of the reference; ManagedObjectNotFound when the settings don't name it. */
   public static Datastore datastore(ManagedObjectReference moRef) {
      final String id = moRef.getValue();
      final Path root = root(id);
      if (root == null) {
         throw new ManagedObjectNotFound();
      }
      return new Datastore() {
         @Override
         public String getName() {
            return id;
         }

         @Override
         public Summary getSummary() {
            // Only the name, URL and file-system type are filled in, unlike vSphere, which also
            // reports capacity, free space and accessibility. The type is that of this machine's
            // file store (a local file-system name), not a vSphere datastore type such as VMFS or
            // NFS.
            Summary summary = new Summary();
            summary.setName(id);
            summary.setUrl(getInfo().getUrl());
            try {
               summary.setType(Files.getFileStore(root).type());
            } catch (IOException e) {
               throw new InvalidDatastore();
            }
            return summary;
         }

         @Override
         public Info getInfo() {
            Info info = new Info();
            info.setUrl("ds://" + URL_PREFIX + id + "/");
            return info;
         }

         @Override
         public Capability getCapability() {
            Capability capability = new Capability();
            capability.setTopLevelDirectoryCreateSupported(true);
            return capability;
         }

         @Override
         public ManagedObjectReference getBrowser() {
            return moRef("HostDatastoreBrowser", "datastoreBrowser-" + id);
         }
      };
   }

   /** The datacenter of every datastore here. */
   static java.util.concurrent.Future<ManagedObjectReference> datacenter(
         ManagedObjectReference datastore) {
      datastore(datastore);
      return Futures.immediateFuture(moRef("Datacenter", "datacenter-1"));
   }

   /** The future of the task's result; a task can be followed once. */
   @SuppressWarnings("unchecked")
   static <T> java.util.concurrent.Future<T> monitor(ManagedObjectReference task) {
      java.util.concurrent.Future<?> future = TASKS.remove(task.getValue());
      if (future == null) {
         throw new ManagedObjectNotFound();
      }
      return (java.util.concurrent.Future<T>) future;
   }

   @Override
   public void makeDirectory(String name, ManagedObjectReference datacenter,
         boolean createParentDirectories) {
      Path dir = path(name);
      if (Files.exists(dir)) {
         throw fault(new FileAlreadyExists(), name);
      }
      try {
         if (createParentDirectories) {
            Files.createDirectories(dir);
         } else {
            Files.createDirectory(dir);
         }
      } catch (IOException e) {
         throw fault(new CannotCreateFile(), name);
      }
   }

   @Override
   public ManagedObjectReference deleteFile(final String name, ManagedObjectReference datacenter) {
      return task(new Callable<Void>() {
         @Override
         public Void call() {
            Path file = existing(name);
            try (Stream<Path> files = Files.walk(file)) {
               for (Object each : files.sorted(Comparator.reverseOrder()).toArray()) {
                  Files.delete((Path) each);
               }
            } catch (IOException e) {
               throw fault(new CannotDeleteFile(), name);
            }
            return null;
         }
      });
   }

   @Override
   public ManagedObjectReference delete(ManagedObjectReference datacenter, String name,
         String fileType) {
      return deleteFile(name, datacenter);
   }

   @Override
   public void copyFile(String sourceName, ManagedObjectReference sourceDatacenter,
         String destinationName, ManagedObjectReference destinationDatacenter, boolean force,
         Future<ManagedObjectReference> callback) {
      // Both datacenter arguments are ignored in this stub. vSphere uses them to resolve datastore
      // paths when the call goes to vCenter.
      copy(sourceName, destinationName, force, callback);
   }

   @Override
   public void copyVirtualDisk(String sourceName, ManagedObjectReference sourceDatacenter,
         String destinationName, ManagedObjectReference destinationDatacenter,
         VirtualDiskSpec destinationSpec, boolean force, Future<ManagedObjectReference> callback) {
      // This stub ignores destinationSpec and copies only the one named file, byte for byte.
      // vSphere converts the copy to the disk type the spec asks for, and it also copies the
      // disk's data extents along with the descriptor.
      copy(sourceName, destinationName, force, callback);
   }

   /** A folder named displayName at the datastore's top; its id is that name. */
   @Override
   public String CreateDirectory(ManagedObjectReference datastore, String displayName,
         String policy) {
      // The policy argument is ignored in this stub, unlike vSphere, which associates that storage
      // policy with the new directory.
      String id = datastore(datastore).getName();
      makeDirectory("[" + id + "] " + displayName, null, false);
      return URL_PREFIX + id + "/" + displayName;
   }

   @Override
   public ManagedObjectReference search(final String datastorePath, final SearchSpec searchSpec) {
      return task(new Callable<SearchResults>() {
         @Override
         public SearchResults call() throws IOException {
            return results(datastorePath, existing(datastorePath), searchSpec);
         }
      });
   }

   /** One result per folder, the given one and all below it, that holds a match. */
   @Override
   public ManagedObjectReference searchSubFolders(final String datastorePath,
         final SearchSpec searchSpec) {
      return task(new Callable<SearchResults[]>() {
         @Override
         public SearchResults[] call() throws IOException {
            Path top = existing(datastorePath);
            String base = datastorePath.endsWith("/") ? datastorePath : datastorePath + "/";
            List<SearchResults> all = new ArrayList<>();
            try (Stream<Path> dirs = Files.walk(top)) {
               for (Object each : dirs.filter(Files::isDirectory).sorted().toArray()) {
                  String sub = top.relativize((Path) each).toString();
                  SearchResults result = results(sub.isEmpty() ? datastorePath : base + sub,
                        (Path) each, searchSpec);
                  if (result.getFile() != null) {
                     all.add(result);
                  }
               }
            }
            return all.toArray(new SearchResults[0]);
         }
      });
   }

   private static SearchResults results(String folderPath, Path dir, SearchSpec searchSpec)
         throws IOException {
      List<FileInfo> found = new ArrayList<>();
      try (Stream<Path> files = Files.list(dir)) {
         for (Object each : files.sorted().toArray()) {
            Path name = ((Path) each).getFileName();
            // Only the match patterns of the search spec are used, and they are matched
            // case-sensitively. The query, details, case-insensitivity and folders-first settings
            // are ignored. Each FileInfo therefore carries only its path, while vSphere also fills
            // in size and modification time when the details ask for them.
            for (String pattern : searchSpec.getMatchPattern()) {
               PathMatcher matcher = FileSystems.getDefault().getPathMatcher("glob:" + pattern);
               if (matcher.matches(name)) {
                  FileInfo info = new FileInfo();
                  info.setPath(name.toString());
                  found.add(info);
                  break;
               }
            }
         }
      }
      SearchResults results = new SearchResults();
      results.setFolderPath(folderPath);
      results.setFile(found.isEmpty() ? null : found.toArray(new FileInfo[0]));
      return results;
   }

   private static void copy(final String sourceName, final String destinationName,
         final boolean force, final Future<ManagedObjectReference> callback) {
      final ManagedObjectReference task = moRef("Task", "task-" + TASK_IDS.incrementAndGet());
      POOL.submit(new Runnable() {
         @Override
         public void run() {
            try {
               Path source = existing(sourceName);
               Path destination = path(destinationName);
               if (!force && Files.exists(destination)) {
                  throw fault(new FileAlreadyExists(), destinationName);
               }
               try {
                  Files.copy(source, destination, StandardCopyOption.REPLACE_EXISTING);
               } catch (IOException e) {
                  throw fault(new CannotCreateFile(), destinationName);
               }
               callback.setResult(task);
            } catch (RuntimeException e) {
               callback.setError(e);
            }
         }
      });
   }

   private static ManagedObjectReference task(Callable<?> work) {
      ManagedObjectReference task = moRef("Task", "task-" + TASK_IDS.incrementAndGet());
      TASKS.put(task.getValue(), POOL.submit(work));
      return task;
   }

   private static Path existing(String datastorePath) {
      Path file = path(datastorePath);
      if (!Files.exists(file)) {
         throw fault(new FileNotFound(), datastorePath);
      }
      return file;
   }

   /** The file a datastore path names, never outside the datastore's folder. */
   private static Path path(String datastorePath) {
      Matcher matcher = DS_PATH.matcher(datastorePath == null ? "" : datastorePath);
      if (!matcher.matches()) {
         throw new InvalidDatastorePath();
      }
      Path root = root(matcher.group(1));
      if (root == null) {
         throw new InvalidDatastore();
      }
      Path file = root.resolve(matcher.group(2).replaceFirst("^/+", "")).normalize();
      if (!file.startsWith(root)) {
         throw new InvalidDatastorePath();
      }
      return file;
   }

   /** The folder of the datastore id, made if missing; null when the settings don't name it. */
   private static Path root(String id) {
      String folder = settings.getString("datastore." + id + ".path");
      if (folder == null || folder.isEmpty()) {
         return null;
      }
      Path root = Paths.get(folder).toAbsolutePath().normalize();
      try {
         return Files.createDirectories(root);
      } catch (IOException e) {
         throw new InvalidDatastore();
      }
   }

   private static FileFault fault(FileFault fault, String file) {
      fault.setFile(file);
      return fault;
   }

   private static ManagedObjectReference moRef(String type, String value) {
      ManagedObjectReference moRef = new ManagedObjectReference();
      moRef.setType(type);
      moRef.setValue(value);
      moRef.setServerGuid(IdUtils.getServerGuid());
      return moRef;
   }
}
