// Stand-in for the absent com.vmware.contentinternal.replication.group.library type StatusTypes: only the members this project calls.
package com.vmware.contentinternal.replication.group.library;

import java.util.Calendar;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.vmware.vapi.bindings.ApiEnumeration;
import com.vmware.vapi.bindings.Structure;

/**
 * Types of the replicated library Status service.
 */
public class StatusTypes {
   /**
    * Replication state of one member's library.
    */
   public static class Info implements Structure {
      private String replicationGroupId;
      private String replicationGroupMemberId;
      private String libraryId;
      private Boolean isMaster;
      private State state;
      private Calendar lastReplication;
      private String error;

      public String getReplicationGroupId() {
         return replicationGroupId;
      }

      public void setReplicationGroupId(String replicationGroupId) {
         this.replicationGroupId = replicationGroupId;
      }

      public String getReplicationGroupMemberId() {
         return replicationGroupMemberId;
      }

      public void setReplicationGroupMemberId(String replicationGroupMemberId) {
         this.replicationGroupMemberId = replicationGroupMemberId;
      }

      public String getLibraryId() {
         return libraryId;
      }

      public void setLibraryId(String libraryId) {
         this.libraryId = libraryId;
      }

      public Boolean getIsMaster() {
         return isMaster;
      }

      public void setIsMaster(Boolean isMaster) {
         this.isMaster = isMaster;
      }

      public State getState() {
         return state;
      }

      public void setState(State state) {
         this.state = state;
      }

      public Calendar getLastReplication() {
         return lastReplication;
      }

      public void setLastReplication(Calendar lastReplication) {
         this.lastReplication = lastReplication;
      }

      public String getError() {
         return error;
      }

      public void setError(String error) {
         this.error = error;
      }

      /**
       * Replication state.
       */
      public static final class State extends ApiEnumeration<State> {
         public static final State PRE_CREATION = new State("PRE_CREATION");
         public static final State CREATING = new State("CREATING");
         public static final State CREATED = new State("CREATED");
         public static final State REPLICATING = new State("REPLICATING");
         public static final State REPLICATED = new State("REPLICATED");
         public static final State DELETING = new State("DELETING");
         public static final State FAILED_CREATION = new State("FAILED_CREATION");
         public static final State FAILED_REPLICATION = new State("FAILED_REPLICATION");
         public static final State FAILED_DELETION = new State("FAILED_DELETION");
         private static final State[] CONSTANTS = { PRE_CREATION, CREATING, CREATED, REPLICATING,
               REPLICATED, DELETING, FAILED_CREATION, FAILED_REPLICATION, FAILED_DELETION };

         private State(String name) {
            super(name);
         }

         /** The known constant of this name, else a new instance carrying the name. */
         @JsonCreator
         public static State valueOf(String name) {
            for (State c : CONSTANTS) {
               if (c.name().equals(name)) {
                  return c;
               }
            }
            return new State(name);
         }

         private Object readResolve() {
            return valueOf(name());
         }

         public Values getEnumValue() {
            for (Values v : Values.values()) {
               if (v.name().equals(name())) {
                  return v;
               }
            }
            return Values._UNKNOWN;
         }

         /**
          * The states as a Java enum (stored by name).
          */
         public enum Values {
            PRE_CREATION, CREATING, CREATED, REPLICATING, REPLICATED, DELETING, FAILED_CREATION,
                  FAILED_REPLICATION, FAILED_DELETION, _UNKNOWN
         }
      }
   }
}
