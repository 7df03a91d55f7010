// Stand-in for the absent com.vmware.vsphere.common.impl type SecurityContextHolder: only the members this project calls.
package com.vmware.vsphere.common.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The user (name and groups) on whose behalf the current thread works.
 */
public final class SecurityContextHolder {
   private static final ThreadLocal<SecurityContextHolder> CURRENT = new ThreadLocal<>();

   private final String username;
   private final List<String> groupNames;

   private SecurityContextHolder(String username, List<String> groupNames) {
      this.username = username;
      this.groupNames = groupNames;
   }

   public static String getUsername() {
      SecurityContextHolder context = CURRENT.get();
      return context == null ? null : context.username;
   }

   /** The user's groups (empty when no user is set). */
   public static List<String> getGroupNames() {
      SecurityContextHolder context = CURRENT.get();
      return context == null ? Collections.<String>emptyList() : context.groupNames;
   }

   public static void set(String username, List<String> groupNames) {
      CURRENT.set(new SecurityContextHolder(username, groupNames == null
            ? Collections.<String>emptyList()
            : Collections.unmodifiableList(new ArrayList<>(groupNames))));
   }

   public static void clear() {
      CURRENT.remove();
   }
}
