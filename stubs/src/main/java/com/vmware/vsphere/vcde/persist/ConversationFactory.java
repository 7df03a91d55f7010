// Stand-in for the absent com.vmware.vsphere.vcde.persist type ConversationFactory: only the members this project calls.
package com.vmware.vsphere.vcde.persist;

import javax.persistence.EntityManagerFactory;

/**
 * Opens each conversation on a new entity manager of the given factory.
 */
public class ConversationFactory implements ConversationFactoryInterface {
   private final EntityManagerFactory entityManagerFactory;

   public ConversationFactory(EntityManagerFactory entityManagerFactory) {
      this.entityManagerFactory = entityManagerFactory;
   }

   @Override
   public Conversation getConversation() {
      return new Conversation(entityManagerFactory.createEntityManager());
   }
}
