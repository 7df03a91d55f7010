/*
 * Turns Content Library operations into audit events and posts them to the vCenter event service.
 * Each public post method builds a ContentLibraryAuditEvent whose target reference comes from
 * getMoRef, which pairs a library or library item id with the server GUID from IdUtilityService.
 * It adds the arguments that fit the operation and passes the event to postEvent. postEvent
 * submits the event with the current user name and an EventConstants type id, then blocks until
 * the returned Future finishes. Errors while waiting are only logged, so callers get no sign that
 * posting failed.
 */
package com.vmware.cl.utils;

import com.vmware.vdcs.event.EventService;
import com.vmware.vim.binding.vim.event.Event;
import com.vmware.vim.binding.vim.external.ContentLibrary;
import com.vmware.vim.binding.vim.external.ContentLibraryItem;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vsphere.common.impl.SecurityContextHolder;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;
import com.vmware.vsphere.vcde.vspheremgmt.util.IdUtils;

import java.net.URI;
import java.util.Objects;
import java.util.concurrent.Future;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Helper class to send Content Library Events to VC.
 */
@Component("eventHelper")
public class ContentLibraryEventHelper {

   /**
    * Receives every built event in postEvent; injected by Spring.
    */
   @Autowired
   private EventService eventService;

   /**
    * Supplies the server GUID that getMoRef puts into each target reference.
    */
   @Autowired
   private IdUtilityService idUtilityService;

   /*
   Event type ids of the events posted to VC.
    */
   public enum EventConstants {

      /**
       * Ids fall into three groups (library, library item including restore findings, and
       * subscription); getId() is sent to EventService as the event type id.
       */
      CREATE_LIBRARY("com.vmware.cl.CreateLibraryEvent"),
      CREATE_LIBRARY_FAIL("com.vmware.cl.CreateLibraryFailEvent"),
      DELETE_LIBRARY("com.vmware.cl.DeleteLibraryEvent"),
      DELETE_LIBRARY_FAIL("com.vmware.cl.DeleteLibraryFailEvent"),
      UPDATE_LIBRARY("com.vmware.cl.UpdateLibraryEvent"),
      UPDATE_LIBRARY_FAIL("com.vmware.cl.UpdateLibraryFailEvent"),
      SYNC_LIBRARY("com.vmware.cl.SyncLibraryEvent"),
      SYNC_LIBRARY_FAIL("com.vmware.cl.SyncLibraryFailEvent"),
      PUBLISH_LIBRARY("com.vmware.cl.PublishLibraryEvent"),
      PUBLISH_LIBRARY_FAIL("com.vmware.cl.PublishLibraryFailEvent"),
      PUBLISH_LIBRARY_SUBSCRIPTION("com.vmware.cl.PublishLibrarySubscriptionEvent"),
      PUBLISH_LIBRARY_SUBSCRIPTION_FAIL("com.vmware.cl.PublishLibrarySubscriptionFailEvent"),
      DELETED_LIBRARY_ON_RESTORE("com.vmware.cl.restore.DeletedLibraryOnRestoreEvent"),

      COPY_LIBRARY_ITEM("com.vmware.cl.CopyLibraryItemEvent"),
      COPY_LIBRARY_ITEM_FAIL("com.vmware.cl.CopyLibraryItemFailEvent"),
      CREATE_LIBRARY_ITEM("com.vmware.cl.CreateLibraryItemEvent"),
      CREATE_LIBRARY_ITEM_FAIL("com.vmware.cl.CreateLibraryItemFailEvent"),
      DELETE_LIBRARY_ITEM("com.vmware.cl.DeleteLibraryItemEvent"),
      DELETE_LIBRARY_ITEM_FAIL("com.vmware.cl.DeleteLibraryItemFailEvent"),
      UPDATE_LIBRARY_ITEM("com.vmware.cl.UpdateLibraryItemEvent"),
      UPDATE_LIBRARY_ITEM_FAIL("com.vmware.cl.UpdateLibraryItemFailEvent"),
      SYNC_LIBRARY_ITEM("com.vmware.cl.SyncLibraryItemEvent"),
      SYNC_LIBRARY_ITEM_FAIL("com.vmware.cl.SyncLibraryItemFailEvent"),
      PUBLISH_LIBRARY_ITEM("com.vmware.cl.PublishLibraryItemEvent"),
      PUBLISH_LIBRARY_ITEM_FAIL("com.vmware.cl.PublishLibraryItemFailEvent"),
      PUBLISH_LIBRARY_ITEM_SUBSCRIPTION("com.vmware.cl.PublishLibraryItemSubscriptionEvent"),
      PUBLISH_LIBRARY_ITEM_SUBSCRIPTION_FAIL("com.vmware.cl.PublishLibraryItemSubscriptionFailEvent"),
      DELETED_ITEM_ON_RESTORE("com.vmware.cl.restore.DeletedLibraryItemOnRestoreEvent"),
      NEW_ITEM_ON_RESTORE("com.vmware.cl.restore.NewLibraryItemOnRestoreEvent"),
      MISSING_ITEM_CONTENT_ON_RESTORE("com.vmware.cl.restore.MissingLibraryItemContentOnRestoreEvent"),
      DELETED_FILE_ON_RESTORE("com.vmware.cl.restore.DeletedLibraryItemFileOnRestoreEvent"),
      NEW_FILE_ON_RESTORE("com.vmware.cl.restore.NewLibraryItemFileOnRestoreEvent"),

      CREATE_SUBSCRIPTION("com.vmware.cl.SubscriptionCreateEvent"),
      CREATE_SUBSCRIPTION_FAIL("com.vmware.cl.SubscriptionCreateFailEvent"),
      DELETE_SUBSCRIPTION("com.vmware.cl.SubscriptionDeleteEvent"),
      DELETE_SUBSCRIPTION_FAIL("com.vmware.cl.SubscriptionDeleteFailEvent"),
      UPDATE_SUBSCRIPTION("com.vmware.cl.SubscriptionUpdateEvent"),
      UPDATE_SUBSCRIPTION_FAIL("com.vmware.cl.SubscriptionUpdateFailEvent");

      private final String eventTypeId;

      private EventConstants(String eventTypeId) {
         this.eventTypeId = eventTypeId;
      }

      /**
       * The dotted type id string passed as the first argument of EventService.postEvent.
       */
      public String getId() {
         return this.eventTypeId;
      }
   }

   /**
    * Used only by postEvent to record posting failures.
    */
   private static final Logger logger = LoggerHelper.getLogger(ContentLibraryEventHelper.class);

   public void postLibrarySuccessEvent(EventConstants eventType, URI libraryId, String libraryName,
                                       ManagedObjectReference taskMoRef) {
      // Rejects a null library id up front with a NullPointerException whose message names the
      // event type, before any event is built or posted.
      Objects.requireNonNull(libraryId, "Cannot post " + eventType + " event since library ID was not specified.");
      postLibraryEvent(eventType, libraryId, libraryName, taskMoRef, Event.EventSeverity.info);
   }

   public void postLibraryFailureEvent(EventConstants eventType, URI libraryId, String libraryName,
                                       ManagedObjectReference taskMoRef) {
      // Unlike the success variant this has no null check, and it posts with info severity; the
      // overload below lets the caller pick the severity.
      postLibraryEvent(eventType, libraryId, libraryName, taskMoRef, Event.EventSeverity.info);
   }

   public void postLibraryFailureEvent(EventConstants eventType, URI libraryId, String libraryName,
                                       ManagedObjectReference taskMoRef, Event.EventSeverity eventSeverity) {
      postLibraryEvent(eventType, libraryId, libraryName, taskMoRef, eventSeverity);
   }

   public void postNewLibraryItemFoundEvent(URI libraryId, String libraryName, String itemFolderName,
                                            String itemFolderPath, Event.EventSeverity eventSeverity) {
      // The target is the library itself, since the item found on restore is described only by its
      // folder name and path; no task id argument is added.
      ContentLibraryAuditEvent auditEvent = new ContentLibraryAuditEvent.Builder()
            .targetRef(getMoRef(ContentLibrary.class, libraryId))
            .targetName(libraryName)
            .argLibraryId(libraryId)
            .argLibraryName(libraryName)
            .argItemFolderName(itemFolderName)
            .argItemFolderPath(itemFolderPath)
            .build();
      // The event type is fixed here rather than chosen by the caller.
      postEvent(EventConstants.NEW_ITEM_ON_RESTORE, auditEvent, eventSeverity);
   }

   public void postLibraryItemEvent(
         EventConstants eventType,
         URI libraryItemId,
         String libraryItemName,
         URI libraryId,
         String libraryName,
         ManagedObjectReference taskMoRef,
         boolean success) {
      // Fills in info as the severity and passes everything else on unchanged.
      postLibraryItemEvent(eventType, libraryItemId, libraryItemName, libraryId, libraryName, taskMoRef,
            success, Event.EventSeverity.info);
   }

   public void postLibraryItemEvent(
         EventConstants eventType,
         URI libraryItemId,
         String libraryItemName,
         URI libraryId,
         String libraryName,
         ManagedObjectReference taskMoRef,
         boolean success,
         Event.EventSeverity eventSeverity) {
      // The item id must be present because it becomes the target reference below.
      Objects.requireNonNull(libraryItemId, "Cannot post " + eventType +
            " event since the library item ID was not specified.");
      // The target is the library item; the arguments cover the task, the owning library and the
      // item itself.
      ContentLibraryAuditEvent auditEvent = new ContentLibraryAuditEvent.Builder()
            .targetRef(getMoRef(ContentLibraryItem.class, libraryItemId))
            .targetName(libraryItemName)
            .argTaskId(taskMoRef)
            .argLibraryId(libraryId)
            .argLibraryName(libraryName)
            .argItemId(libraryItemId)
            .argItemName(libraryItemName)
            .build();
      postEvent(eventType, auditEvent, eventSeverity);
   }

   public void postCopyLibraryItemEvent(
         EventConstants eventType,
         URI destLibraryItemId,
         String destLibraryItemName,
         URI destLibraryId,
         String destLibraryName,
         URI srcLibraryItemId,
         String srcLibraryItemName,
         URI srcLibraryId,
         String srcLibraryName,
         ManagedObjectReference taskMoRef) {
      // Only the destination item id is required, since it becomes the target reference; source
      // ids may be null and are stored as "".
      Objects.requireNonNull(destLibraryItemId, "Cannot post " + eventType +
            " event since the library item ID was not specified.");
      // Destination values go under the target* keys and source values under the source* keys, so
      // the two sides never share a key.
      ContentLibraryAuditEvent auditEvent = new ContentLibraryAuditEvent.Builder()
            .targetRef(getMoRef(ContentLibraryItem.class, destLibraryItemId))
            .targetName(destLibraryItemName)
            .argTaskId(taskMoRef)
            .argTargetLibraryId(destLibraryId)
            .argTargetLibraryName(destLibraryName)
            .argTargetLibraryItemId(destLibraryItemId)
            .argTargetLibraryItemName(destLibraryItemName)
            .argSourceLibraryId(srcLibraryId)
            .argSourceLibraryName(srcLibraryName)
            .argSourceLibraryItemId(srcLibraryItemId)
            .argSourceLibraryItemName(srcLibraryItemName)
            .build();

      // Severity is always info here, whatever eventType says.
      postEvent(eventType, auditEvent, Event.EventSeverity.info);
   }

   public void postCreateLibraryEvent(
         EventConstants eventType,
         URI libraryId,
         String libraryName,
         ContentLibraryAuditEvent.StorageBackingType storageBackingType,
         ManagedObjectReference taskMoRef,
         Event.EventSeverity eventSeverity) {
      Objects.requireNonNull(libraryId, "Cannot post " + eventType +
            " event since library ID was not specified.");
      // Same shape as postLibraryEvent plus the storageBackingType argument; a null backing type
      // is stored as "".
      ContentLibraryAuditEvent auditEvent = new ContentLibraryAuditEvent.Builder()
            .targetRef(getMoRef(ContentLibrary.class, libraryId))
            .targetName(libraryName)
            .argTaskId(taskMoRef)
            .argLibraryId(libraryId)
            .argLibraryName(libraryName)
            .argStorageBackingType(storageBackingType)
            .build();
      postEvent(eventType, auditEvent, eventSeverity);
   }

   private void postLibraryEvent(
         EventConstants eventType,
         URI libraryId,
         String libraryName,
         ManagedObjectReference taskMoRef,
         Event.EventSeverity eventSeverity) {
      // Shared by both the success and failure library methods, so both produce the same argument
      // keys: taskId, libraryId and libraryName.
      ContentLibraryAuditEvent auditEvent = new ContentLibraryAuditEvent.Builder()
            .targetRef(getMoRef(ContentLibrary.class, libraryId))
            .targetName(libraryName)
            .argTaskId(taskMoRef)
            .argLibraryId(libraryId)
            .argLibraryName(libraryName)
            .build();
      postEvent(eventType, auditEvent, eventSeverity);
   }

   public void postLibraryItemFileEvent(
         EventConstants eventType,
         URI libraryId,
         String libraryName,
         URI itemId,
         String itemName,
         URI fileId,
         String fileName,
         String filePath,
         Event.EventSeverity severity) {
      // The target is the item that owns the file; the file's id, name and path are carried only
      // as arguments.
      ContentLibraryAuditEvent auditEvent = new ContentLibraryAuditEvent.Builder()
            .targetRef(getMoRef(ContentLibraryItem.class, itemId))
            .targetName(itemName)
            .argLibraryId(libraryId)
            .argLibraryName(libraryName)
            .argItemId(itemId)
            .argItemName(itemName)
            .argFileId(fileId)
            .argFileName(fileName)
            .argFilePath(filePath)
            .build();

      postEvent(eventType, auditEvent, severity);
   }

   private ManagedObjectReference getMoRef(Class<?> objectType, URI objectId) {
      String objectUuid;
      try {
         objectUuid = ClsIdUtils.toUuidStr(objectId);
      } catch (IllegalArgumentException e) {
         objectUuid = objectId.toString();
      }
      // IdUtils.toMoRef combines the type, the id string and this server's GUID into the reference
      // stored as the event target.
      return IdUtils.toMoRef(objectType, objectUuid, idUtilityService.getServerGuid());
   }

   private String getUsername() {
      // Posts "" instead of null when no user is bound to the security context.
      return (SecurityContextHolder.getUsername() == null) ? "" : SecurityContextHolder.getUsername();
   }

   public void postInfoEvent(EventConstants eventType, ContentLibraryAuditEvent auditEvent) {
      // For callers that build their own ContentLibraryAuditEvent; fixed to info severity.
      postEvent(eventType, auditEvent, Event.EventSeverity.info);
   }

   public void postErrorEvent(EventConstants eventType, ContentLibraryAuditEvent auditEvent) {
      // Same as postInfoEvent but with error severity.
      postEvent(eventType, auditEvent, Event.EventSeverity.error);
   }

   private void postEvent(
         EventConstants eventType,
         ContentLibraryAuditEvent auditEvent,
         Event.EventSeverity severity) {
      // The audit event supplies the arguments, target name and target reference; the user name
      // comes from getUsername, and the two remaining parameters are passed as null.
      Future<Void> future = eventService.postEvent(
            eventType.getId(),
            auditEvent.getEventArgs(),
            getUsername(),
            null,
            auditEvent.getTargetName(),
            auditEvent.getTargetRef(),
            severity,
            null);
      try {
         // Blocks the calling thread until the service finishes, so events are posted in call
         // order before the caller continues.
         future.get();
      } catch (Exception e) {
         // The message uses the indexed placeholders {0} to {3}, filled in order from the object
         // array: type id, target name, target reference and arguments.
         logger.error(e, "Exception while posting event of type {0} to VC. " +
               "Event target name: {1}, " +
               "target ref: {2}, " +
               "event args: {3}.",
               new Object[]{eventType.getId(), auditEvent.getTargetName(), auditEvent.getTargetRef(),
               auditEvent.getEventArgs()});
      }
   }
}
