// Stand-in for the absent com.vmware.cis type SessionTypes: only the members this project calls.
package com.vmware.cis;

import java.util.Calendar;

import com.vmware.vapi.bindings.Structure;

/**
 * Types of the session service.
 */
public class SessionTypes {
   /**
    * The caller's session.
    */
   public static class Info implements Structure {
      private String user;
      private Calendar createdTime;
      private Calendar lastAccessedTime;

      public String getUser() {
         return user;
      }

      public void setUser(String user) {
         this.user = user;
      }

      public Calendar getCreatedTime() {
         return createdTime;
      }

      public void setCreatedTime(Calendar createdTime) {
         this.createdTime = createdTime;
      }

      public Calendar getLastAccessedTime() {
         return lastAccessedTime;
      }

      public void setLastAccessedTime(Calendar lastAccessedTime) {
         this.lastAccessedTime = lastAccessedTime;
      }
   }
}
