// Stand-in for the absent com.vmware.vsphere.vcde.persist type ConversationFactoryInterface: only the members this project calls.
package com.vmware.vsphere.vcde.persist;

/**
 * Opens conversations with the database.
 */
public interface ConversationFactoryInterface {
   Conversation getConversation();
}
