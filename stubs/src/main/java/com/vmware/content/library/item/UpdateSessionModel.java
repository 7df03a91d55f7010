// Stand-in for the absent com.vmware.content.library.item type UpdateSessionModel: only the members this project calls.
package com.vmware.content.library.item;

import java.util.Calendar;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.vmware.content.library.item.updatesession.PreviewInfo;
import com.vmware.content.library.item.updatesession.WarningBehavior;
import com.vmware.vapi.bindings.ApiEnumeration;
import com.vmware.vapi.bindings.Structure;
import com.vmware.vapi.std.LocalizableMessage;

/** An update session. */
public class UpdateSessionModel implements Structure {
   /** State of an update session. */
   public static final class State extends ApiEnumeration<State> {
      public static final State ACTIVE = new State("ACTIVE");
      public static final State DONE = new State("DONE");
      public static final State ERROR = new State("ERROR");
      public static final State CANCELED = new State("CANCELED");

      private State(String name) {
         super(name);
      }

      /** The constant of this name, or a new value for an unknown name. */
      @JsonCreator
      public static State valueOf(String name) {
         for (State known : new State[] {ACTIVE, DONE, ERROR, CANCELED}) {
            if (known.name().equals(name)) {
               return known;
            }
         }
         return new State(name);
      }
   }

   /**
    * As in the download session model, this stub declares no equals or hashCode, so equality is by
    * identity rather than by field values as in the generated vAPI structures.
    */
   private String id;
   private String libraryItemId;
   private String libraryItemContentVersion;
   private LocalizableMessage errorMessage;
   private Long clientProgress;
   private State state;
   private Calendar expirationTime;
   private PreviewInfo previewInfo;
   private List<WarningBehavior> warningBehavior;

   public String getId() {
      return id;
   }

   public void setId(String id) {
      this.id = id;
   }

   public String getLibraryItemId() {
      return libraryItemId;
   }

   public void setLibraryItemId(String libraryItemId) {
      this.libraryItemId = libraryItemId;
   }

   public String getLibraryItemContentVersion() {
      return libraryItemContentVersion;
   }

   public void setLibraryItemContentVersion(String libraryItemContentVersion) {
      this.libraryItemContentVersion = libraryItemContentVersion;
   }

   public LocalizableMessage getErrorMessage() {
      return errorMessage;
   }

   public void setErrorMessage(LocalizableMessage errorMessage) {
      this.errorMessage = errorMessage;
   }

   public Long getClientProgress() {
      return clientProgress;
   }

   public void setClientProgress(Long clientProgress) {
      this.clientProgress = clientProgress;
   }

   public State getState() {
      return state;
   }

   public void setState(State state) {
      this.state = state;
   }

   public Calendar getExpirationTime() {
      return expirationTime;
   }

   public void setExpirationTime(Calendar expirationTime) {
      this.expirationTime = expirationTime;
   }

   public PreviewInfo getPreviewInfo() {
      return previewInfo;
   }

   public void setPreviewInfo(PreviewInfo previewInfo) {
      this.previewInfo = previewInfo;
   }

   public List<WarningBehavior> getWarningBehavior() {
      return warningBehavior;
   }

   public void setWarningBehavior(List<WarningBehavior> warningBehavior) {
      this.warningBehavior = warningBehavior;
   }
}
