// Stand-in for the absent com.vmware.vcde.ispublishing type ChangeManager: only the members this project calls.
package com.vmware.vcde.ispublishing;

/**
 * The publishing framework's change queue. The project names only its change types.
 */
public class ChangeManager {
   /**
    * Kinds of resource change.
    */
   public enum ChangeType {
      CREATE, EDIT, DELETE
   }
}
