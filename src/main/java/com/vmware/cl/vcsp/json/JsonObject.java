package com.vmware.cl.vcsp.json;

/**
 * based on json string. provides interface to get etag
 */
public interface JsonObject {

    /**
     * JsonMap returns its version property.
     */
    String getEtagHeaderValue();

    /**
     * JsonMap returns its selfHref property.
     */
    String getLocationHeaderValue();

}
