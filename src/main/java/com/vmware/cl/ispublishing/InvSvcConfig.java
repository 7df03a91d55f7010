package com.vmware.cl.ispublishing;

/**
 * An interface offering configuration of the inventory service publisher.
 */
public interface InvSvcConfig {

   /**
    * Get the inventory service provider id.
    * @return the inventory service provider id.
    */
   String getProviderId();

   /**
    * Get the inventory service provider name.
    * @return the inventory service provider name.
    */
   String getProviderName();

   /**
    * Get inventory service change manager rest endpoint context root.
    * @return inventory service change manager rest endpoint context root
    */
   String getContextRoot();
}
