// Stand-in for the absent com.vmware.content.library.item.updatesession type PreviewInfo: only the members this project calls.
package com.vmware.content.library.item.updatesession;

import java.util.List;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.vmware.vapi.bindings.ApiEnumeration;
import com.vmware.vapi.bindings.Structure;

/** Preview of an update session's content. */
public class PreviewInfo implements Structure {
   /** Preview state. */
   public static final class State extends ApiEnumeration<State> {
      /**
       * Unlike the SDK's generated enumerations, State has no Values enum or getEnumValue in this
       * stub.
       */
      public static final State UNAVAILABLE = new State("UNAVAILABLE");
      public static final State NOT_APPLICABLE = new State("NOT_APPLICABLE");
      public static final State PREPARING = new State("PREPARING");
      public static final State AVAILABLE = new State("AVAILABLE");

      private State(String name) {
         super(name);
      }

      /** The constant of this name, or a new value for an unknown name. */
      @JsonCreator
      public static State valueOf(String name) {
         for (State known : new State[] {UNAVAILABLE, NOT_APPLICABLE, PREPARING, AVAILABLE}) {
            if (known.name().equals(name)) {
               return known;
            }
         }
         return new State(name);
      }
   }

   private State state;
   private CertificateInfo certificateInfo;
   private List<PreviewWarningInfo> warnings;

   public State getState() {
      return state;
   }

   public void setState(State state) {
      this.state = state;
   }

   public CertificateInfo getCertificateInfo() {
      return certificateInfo;
   }

   public void setCertificateInfo(CertificateInfo certificateInfo) {
      this.certificateInfo = certificateInfo;
   }

   public List<PreviewWarningInfo> getWarnings() {
      return warnings;
   }

   public void setWarnings(List<PreviewWarningInfo> warnings) {
      this.warnings = warnings;
   }
}
