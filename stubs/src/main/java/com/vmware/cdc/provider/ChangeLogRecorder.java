// Stand-in for the absent com.vmware.cdc.provider type ChangeLogRecorder: only the members this project calls.
package com.vmware.cdc.provider;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/** A change log with the recorder that appends to it. */
public final class ChangeLogRecorder {
   /** How many changes a circular log keeps; older ones are dropped. */
   private static final int CIRCULAR_CAPACITY = 10000;
   private final ChangeLog log;
   private final ChangeRecorder recorder;

   private ChangeLogRecorder(ChangeLog log) {
      this.log = log;
      this.recorder = new ChangeRecorder(log);
   }

   /** A recorder over a bounded in-memory log that keeps the latest changes. */
   public static ChangeLogRecorder forCircularChangeLog() {
      return new ChangeLogRecorder(new ChangeLog(CIRCULAR_CAPACITY));
   }

   public ChangeRecorder getRecorder() {
      return recorder;
   }

   public ChangeLog getLog() {
      return log;
   }

   /** Kinds of change. */
   public enum Kind {
      CREATE, UPDATE, DELETE
   }

   /** A bounded, thread-safe log of changes numbered from 1. */
   public static final class ChangeLog {
      private final int capacity;
      private final Deque<Change> changes = new ArrayDeque<>();
      private long lastSequence;

      ChangeLog(int capacity) {
         this.capacity = capacity;
      }

      synchronized void append(Kind kind, String resourceId, String resourceType) {
         if (changes.size() == capacity) {
            changes.removeFirst();
         }
         changes.addLast(new Change(++lastSequence, kind, resourceId, resourceType, System.currentTimeMillis()));
      }

      /** The changes still kept whose sequence number is above the given one, oldest first. */
      public synchronized List<Change> list(long afterSequence) {
         List<Change> result = new ArrayList<>();
         for (Change change : changes) {
            if (change.getSequence() > afterSequence) {
               result.add(change);
            }
         }
         return result;
      }
   }

   /** One recorded change. */
   public static final class Change {
      private final long sequence;
      private final Kind kind;
      private final String resourceId;
      private final String resourceType;
      private final long timestamp;

      Change(long sequence, Kind kind, String resourceId, String resourceType, long timestamp) {
         this.sequence = sequence;
         this.kind = kind;
         this.resourceId = resourceId;
         this.resourceType = resourceType;
         this.timestamp = timestamp;
      }

      public long getSequence() {
         return sequence;
      }

      public Kind getKind() {
         return kind;
      }

      public String getResourceId() {
         return resourceId;
      }

      public String getResourceType() {
         return resourceType;
      }

      public long getTimestamp() {
         return timestamp;
      }
   }
}
