// Stand-in for the absent com.vmware.vsphere.vcde.persist type Conversation: only the members this project calls.
package com.vmware.vsphere.vcde.persist;

import javax.persistence.EntityManager;

import org.hibernate.Criteria;
import org.hibernate.Session;

/**
 * A unit of database work on its own entity manager; close ends it.
 */
public class Conversation implements AutoCloseable {
   private final EntityManager entityManager;

   public Conversation(EntityManager entityManager) {
      this.entityManager = entityManager;
   }

   public Criteria createCriteria(Class<?> entityType) {
      return entityManager.unwrap(Session.class).createCriteria(entityType);
   }

   @Override
   public void close() {
      entityManager.close();
   }
}
