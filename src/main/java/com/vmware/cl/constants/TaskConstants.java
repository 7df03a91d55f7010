/*
 * Holds the task-name strings for the tasks framework as public static final Strings, grouped by
 * namespace: libraries, library items, replication groups and members, replicated libraries,
 * vCenter administration and subscriptions. Most values follow com.vmware.content, then a
 * namespace, then an operation name. REPLICATE_GROUP_MEMBER and CREATE_REPLICA_LIBRARY use
 * lower-case operation names instead, and the latter sits under an internal segment.
 */
package com.vmware.cl.constants;

/**
 * Task names used by the tasks framework.
 */
public class TaskConstants {

   // Library namespace
   public static final String SCRUB_DB_ON_RESTORE =
               "com.vmware.content.Scrub";
   /**
    * Library operations use the capitalised "Library" namespace, while the subscription names at
    * the end use a lower-case "library" segment.
    */
   public static final String CREATE_LIBRARY =
         "com.vmware.content.Library.Create";
   public static final String UPDATE_LIBRARY =
         "com.vmware.content.Library.Update";
   public static final String DELETE_LIBRARY =
         "com.vmware.content.Library.Delete";
   public static final String SYNC_LIBRARY =
         "com.vmware.content.Library.Sync";
   /**
    * The subscription variant keeps the same namespace and appends "Subscription" to the operation
    * part; the library item pair below repeats this pattern.
    */
   public static final String PUBLISH_LIBRARY =
         "com.vmware.content.Library.Publish";
   public static final String PUBLISH_LIBRARY_SUBSCRIPTION =
         "com.vmware.content.Library.PublishSubscription";
   /**
    * Content deletion has its own name, DeleteContent, separate from Delete of the library itself;
    * library items follow the same split.
    */
   public static final String DELETE_LIBRARY_CONTENT =
         "com.vmware.content.Library.DeleteContent";
   /**
    * SCRUB_LIBRARY sits in the Library namespace, whereas SCRUB_DB_ON_RESTORE above has no
    * namespace segment at all.
    */
   public static final String SCRUB_LIBRARY =
         "com.vmware.content.Library.Scrub";

   // LibraryItem namespace
   public static final String CREATE_LIBRARY_ITEM =
         "com.vmware.content.LibraryItem.Create";
   public static final String UPDATE_LIBRARY_ITEM =
         "com.vmware.content.LibraryItem.Update";
   public static final String DELETE_LIBRARY_ITEM =
         "com.vmware.content.LibraryItem.Delete";
   /**
    * Upload and fetch of item content are separate operation names, both under LibraryItem.
    */
   public static final String UPLOAD_CONTENT_LIBRARY_ITEM =
         "com.vmware.content.LibraryItem.UploadContent";
   public static final String FETCH_CONTENT_LIBRARY_ITEM =
         "com.vmware.content.LibraryItem.FetchContent";
   public static final String DELETE_LIBRARY_ITEM_CONTENT =
         "com.vmware.content.LibraryItem.DeleteContent";
   public static final String COPY_LIBRARY_ITEM = "com.vmware.content.LibraryItem.Copy";
   public static final String SYNC_LIBRARY_ITEM = "com.vmware.content.LibraryItem.Sync";
   public static final String PUBLISH_LIBRARY_ITEM =
         "com.vmware.content.LibraryItem.Publish";
   public static final String PUBLISH_LIBRARY_ITEM_SUBSCRIPTION =
         "com.vmware.content.LibraryItem.PublishSubscription";
   /**
    * Tagging is split into SetTag and RemoveTag, each its own task name under LibraryItem.
    */
   public static final String SET_LIBRARY_ITEM_TAG =
         "com.vmware.content.LibraryItem.SetTag";
   public static final String REMOVE_LIBRARY_ITEM_TAG =
         "com.vmware.content.LibraryItem.RemoveTag";

   // Replication group
   public static final String CREATE_GROUP =
         "com.vmware.content.replication.Group.Create";
   /**
    * Group names use "replication.Group" with a capital G, while the member names below use the
    * lower-case segments "group.member".
    */
   public static final String UPDATE_GROUP =
         "com.vmware.content.replication.Group.Update";
   public static final String DELETE_GROUP =
         "com.vmware.content.replication.Group.Delete";

   // Replication group member
   public static final String CREATE_GROUP_MEMBER =
         "com.vmware.content.replication.group.member.Create";
   /**
    * Replica and master member names nest one segment deeper, as group.member.replica and
    * group.member.master, before the operation.
    */
   public static final String DELETE_GROUP_MEMBER =
         "com.vmware.content.replication.group.member.Delete";

   // Replication replica group member
   public static final String CREATE_REPLICA_GROUP_MEMBER =
         "com.vmware.content.replication.group.member.replica.Create";
   public static final String DELETE_REPLICA_GROUP_MEMBER =
         "com.vmware.content.replication.group.member.replica.Delete";

   // Replication master group member
   public static final String CREATE_MASTER_GROUP_MEMBER =
         "com.vmware.content.replication.group.member.master.Create";
   public static final String DELETE_MASTER_GROUP_MEMBER =
         "com.vmware.content.replication.group.member.master.Delete";

   // Create a remote replica library in replication
   public static final String CREATE_REMOTE_REPLICA_LIBRARY =
         "com.vmware.content.replication.group.member.replica.library.Create";

   // Replicate a group member
   public static final String REPLICATE_GROUP_MEMBER =
         "com.vmware.content.replication.group.member.replicate";

   // Create a replica library
   public static final String CREATE_REPLICA_LIBRARY =
         "com.vmware.content.internal.replication.replica.library.create";

   // Replicated library
   public static final String GET_REPLICATED_LIBRARY =
               "com.vmware.content.replication.group.library.Get";
   /**
    * Replicated library names share the prefix replication.group.library; the item names that
    * follow extend it with ".item".
    */
   public static final String UPDATE_REPLICATED_LIBRARY =
               "com.vmware.content.replication.group.library.Update";

   public static final String CREATE_REPLICATED_LIBRARY_ITEM =
         "com.vmware.content.replication.group.library.item.Create";
   public static final String UPDATE_REPLICATED_LIBRARY_ITEM =
         "com.vmware.content.replication.group.library.item.Update";
   public static final String DELETE_REPLICATED_LIBRARY_ITEM =
         "com.vmware.content.replication.group.library.item.Delete";

   // vCloud Air related operations
   public static final String ADD_VCENTER =
         "com.vmware.content.admin.vcloudair.Vcenter.Add";
   /**
    * vCenter administration names sit under admin.vcloudair.Vcenter, with Add and Remove rather
    * than Create and Delete.
    */
   public static final String UPDATE_VCENTER =
         "com.vmware.content.admin.vcloudair.Vcenter.Update";
   public static final String REMOVE_VCENTER =
         "com.vmware.content.admin.vcloudair.Vcenter.Remove";

   // Library Subscription
   public static final String CREATE_SUBSCRIPTION =
         "com.vmware.content.library.Subscription.Create";
   /**
    * Subscription names live under library.Subscription, which differs in case from the "Library"
    * namespace above.
    */
   public static final String DELETE_SUBSCRIPTION =
         "com.vmware.content.library.Subscription.Delete";
   public static final String UPDATE_SUBSCRIPTION =
         "com.vmware.content.library.Subscription.Update";

}
