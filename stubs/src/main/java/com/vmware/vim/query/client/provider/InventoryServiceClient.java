// Stand-in for the absent com.vmware.vim.query.client.provider type InventoryServiceClient: only the members this project calls.
package com.vmware.vim.query.client.provider;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.vim.binding.dataservice.QName;
import com.vmware.vim.binding.dataservice.accesscontrol.AuthorizationService;
import com.vmware.vim.binding.dataservice.fault.AlreadyExistsFault;
import com.vmware.vim.binding.dataservice.tagging.Category;
import com.vmware.vim.binding.dataservice.tagging.CategoryInfo;
import com.vmware.vim.binding.dataservice.tagging.Tag;
import com.vmware.vim.binding.dataservice.tagging.TagInfo;
import com.vmware.vim.binding.dataservice.tagging.TagManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;
import com.vmware.vim.vmomi.core.Future;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * A client of the inventory service that is not run here: its tag store is kept in this process
 * (shared by every client) and in the file {@code ${vcde.home}/inventory-tags.json}, read when the
 * first client of a program start is made and written on each change, so tags survive a restart;
 * every privilege asked for is granted, since no authorization service exists to refuse it.
 */
public class InventoryServiceClient implements ProviderClient, ApplicationContextAware {
   private static final String TAG = "InventoryServiceTag";
   private static final String CATEGORY = "InventoryServiceCategory";
   private static final Map<String, CategoryInfo> categories = new LinkedHashMap<>();
   private static final Map<String, TagInfo> tags = new LinkedHashMap<>();
   private static final Map<String, String> tagCategories = new LinkedHashMap<>();
   private static final Map<URI, Set<String>> attached = new LinkedHashMap<>();
   private static final ObjectMapper MAPPER = new ObjectMapper();
   /** The program start whose tag store is loaded. */
   private static ApplicationContext loadedFor;

   /** Loads the tag store from the file when this is the first client of the program start. */
   @Override
   public void setApplicationContext(ApplicationContext context) {
      synchronized (tags) {
         if (loadedFor == context) {
            return;
         }
         categories.clear();
         tags.clear();
         tagCategories.clear();
         attached.clear();
         File file = file();
         if (file.exists()) {
            try {
               JsonNode saved = MAPPER.readTree(file);
               categories.putAll(MAPPER.convertValue(saved.get("categories"),
                     new TypeReference<Map<String, CategoryInfo>>() { }));
               tags.putAll(MAPPER.convertValue(saved.get("tags"),
                     new TypeReference<Map<String, TagInfo>>() { }));
               tagCategories.putAll(MAPPER.convertValue(saved.get("tagCategories"),
                     new TypeReference<Map<String, String>>() { }));
               attached.putAll(MAPPER.convertValue(saved.get("attached"),
                     new TypeReference<Map<URI, LinkedHashSet<String>>>() { }));
            } catch (IOException e) {
               throw new UncheckedIOException(e);
            }
         }
         loadedFor = context;
      }
   }

   private static File file() {
      return new File(System.getProperty("vcde.home"), "inventory-tags.json");
   }

   /** Writes the tag store to its file (a new file, then moved over the old one). */
   private static void save() {
      Map<String, Object> saved = new LinkedHashMap<>();
      saved.put("categories", categories);
      saved.put("tags", tags);
      saved.put("tagCategories", tagCategories);
      saved.put("attached", attached);
      File file = file();
      File next = new File(file.getPath() + ".new");
      try {
         MAPPER.writeValue(next, saved);
         Files.move(next.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING,
               StandardCopyOption.ATOMIC_MOVE);
      } catch (IOException e) {
         throw new UncheckedIOException(e);
      }
   }

   @Override
   public TagManager getTagManager() {
      return new Tags();
   }

   @Override
   public VmomiClient getVmomiClient() {
      return new VmomiClient() {
         @Override
         public <T> T createStub(Class<T> type, ManagedObjectReference moRef) {
            String id = moRef.getValue();
            // Only a request for Tag gives a tag; any other type gets a StoredCategory, so the
            // cast throws ClassCastException unless that type is Category or one of its
            // supertypes. The reference's type and server GUID are ignored and only its value is
            // used. A VMOMI client's createStub, by contrast, makes a proxy for any managed-object
            // interface it is given.
            Object stub = type == Tag.class ? new StoredTag(id) : new StoredCategory(id);
            return type.cast(stub);
         }
      };
   }

   @Override
   public AuthorizationService getAuthorizationService() {
      return new AuthorizationService() {
         @Override
         public boolean hasPrivileges(URI docUri, String userName, String[] groupNames,
               String[] privileges) {
            return true;
         }

         @Override
         public void hasPrivilegesBatch(PrivilegeCheckRequest[] requests, String userName,
               String[] groupNames, Future<PrivilegeCheckResult[]> callback) {
            PrivilegeCheckResult[] results = new PrivilegeCheckResult[requests.length];
            for (int i = 0; i < requests.length; i++) {
               results[i] = new PrivilegeCheckResult();
               results[i].setDocUri(requests[i].getDocUri());
               results[i].setDocResult(true);
            }
            callback.setResult(results);
         }
      };
   }

   private static ManagedObjectReference moRef(String type, String id) {
      ManagedObjectReference moRef = new ManagedObjectReference();
      moRef.setType(type);
      moRef.setValue(id);
      return moRef;
   }

   private static ManagedObjectReference[] moRefs(String type, List<String> ids) {
      if (ids.isEmpty()) {
         return null;
      }
      ManagedObjectReference[] result = new ManagedObjectReference[ids.size()];
      for (int i = 0; i < result.length; i++) {
         result[i] = moRef(type, ids.get(i));
      }
      return result;
   }

   private static class Tags implements TagManager {
      @Override
      public ManagedObjectReference[] queryAttachedTags(URI object, ManagedObjectReference category) {
         synchronized (tags) {
            List<String> ids = new ArrayList<>();
            Set<String> onObject = attached.get(object);
            if (onObject != null) {
               for (String id : onObject) {
                  if (category == null || category.getValue().equals(tagCategories.get(id))) {
                     ids.add(id);
                  }
               }
            }
            return moRefs(TAG, ids);
         }
      }

      @Override
      public ManagedObjectReference[] queryTagsByCategory(ManagedObjectReference category) {
         synchronized (tags) {
            List<String> ids = new ArrayList<>();
            for (Map.Entry<String, String> entry : tagCategories.entrySet()) {
               if (entry.getValue().equals(category.getValue())) {
                  ids.add(entry.getKey());
               }
            }
            return moRefs(TAG, ids);
         }
      }

      @Override
      public URI[] queryAttachedObjects(ManagedObjectReference tag) {
         synchronized (tags) {
            List<URI> objects = new ArrayList<>();
            for (Map.Entry<URI, Set<String>> entry : attached.entrySet()) {
               if (entry.getValue().contains(tag.getValue())) {
                  objects.add(entry.getKey());
               }
            }
            return objects.isEmpty() ? null : objects.toArray(new URI[0]);
         }
      }

      @Override
      public ManagedObjectReference[] enumerateCategories(QName entityType) {
         synchronized (tags) {
            List<String> ids = new ArrayList<>();
            for (Map.Entry<String, CategoryInfo> entry : categories.entrySet()) {
               QName[] associable = entry.getValue().getAssociableEntityType();
               if (entityType == null || associable == null || hasLocalPart(associable, entityType)) {
                  ids.add(entry.getKey());
               }
            }
            return moRefs(CATEGORY, ids);
         }
      }

      private static boolean hasLocalPart(QName[] names, QName name) {
         for (QName candidate : names) {
            if (candidate.getLocalPart().equals(name.getLocalPart())) {
               return true;
            }
         }
         return false;
      }

      @Override
      public ManagedObjectReference createCategory(CategoryInfo info, ManagedObjectReference parent) {
         synchronized (tags) {
            for (CategoryInfo existing : categories.values()) {
               if (existing.getName().equals(info.getName())) {
                  throw new AlreadyExistsFault();
               }
            }
            String id = UUID.randomUUID().toString();
            categories.put(id, info);
            save();
            return moRef(CATEGORY, id);
         }
      }

      @Override
      public void attachTagsToObject(URI object, ManagedObjectReference[] tagRefs) {
         synchronized (tags) {
            Set<String> onObject = attached.get(object);
            if (onObject == null) {
               onObject = new LinkedHashSet<>();
               attached.put(object, onObject);
            }
            for (ManagedObjectReference tag : tagRefs) {
               if (!tags.containsKey(tag.getValue())) {
                  throw new ManagedObjectNotFound();
               }
               onObject.add(tag.getValue());
            }
            save();
         }
      }

      @Override
      public void detachTagsFromObject(URI object, ManagedObjectReference[] tagRefs) {
         synchronized (tags) {
            Set<String> onObject = attached.get(object);
            if (onObject != null) {
               for (ManagedObjectReference tag : tagRefs) {
                  onObject.remove(tag.getValue());
               }
               if (onObject.isEmpty()) {
                  attached.remove(object);
               }
               save();
            }
         }
      }
   }

   private static class StoredTag implements Tag {
      private final String id;

      StoredTag(String id) {
         this.id = id;
      }

      @Override
      public TagInfo getInfo() {
         synchronized (tags) {
            TagInfo info = tags.get(id);
            if (info == null) {
               throw new ManagedObjectNotFound();
            }
            return info;
         }
      }

      @Override
      public ManagedObjectReference getCategory() {
         synchronized (tags) {
            getInfo();
            return moRef(CATEGORY, tagCategories.get(id));
         }
      }

      @Override
      public void delete() {
         synchronized (tags) {
            if (tags.remove(id) == null) {
               throw new ManagedObjectNotFound();
            }
            tagCategories.remove(id);
            for (Set<String> onObject : attached.values()) {
               onObject.remove(id);
            }
            save();
         }
      }
   }

   private static class StoredCategory implements Category {
      private final String id;

      StoredCategory(String id) {
         this.id = id;
      }

      @Override
      public CategoryInfo getInfo() {
         synchronized (tags) {
            CategoryInfo info = categories.get(id);
            if (info == null) {
               throw new ManagedObjectNotFound();
            }
            return info;
         }
      }

      @Override
      public ManagedObjectReference createTag(TagInfo info) {
         synchronized (tags) {
            getInfo();
            for (Map.Entry<String, String> entry : tagCategories.entrySet()) {
               if (entry.getValue().equals(id) && tags.get(entry.getKey()).getName().equals(info.getName())) {
                  throw new AlreadyExistsFault();
               }
            }
            String tagId = UUID.randomUUID().toString();
            tags.put(tagId, info);
            tagCategories.put(tagId, id);
            save();
            return moRef(TAG, tagId);
         }
      }
   }
}
