/*
 * Supplies the inventory service publisher with a provider id derived from the cell uuid, a fixed
 * provider name and a context root given at construction. The configuration service must be set
 * before init runs, because init reads the cell uuid from it. Until init has run, getProviderId
 * returns null.
 */
package com.vmware.cl.ispublishing.impl;

import com.vmware.cl.ispublishing.InvSvcConfig;
import com.vmware.vcde.configuration.ConfigurationService;

import javax.annotation.PostConstruct;

import org.springframework.util.StringUtils;

public class InvSvcConfigImpl implements InvSvcConfig {
    private ConfigurationService configurationService;
    private String providerId;
    private static final String providerName = "com.vmware.content";
    private final String contextRoot;

    public InvSvcConfigImpl(String contextRoot) {
        this.contextRoot = contextRoot;
    }

    public void setConfigurationService(ConfigurationService configurationService) {
        this.configurationService = configurationService;
    }

    @PostConstruct
    public void init() {
        String cellId = configurationService.getString("cell.uuid");
        // A missing or empty cell uuid stops initialization with IllegalStateException instead of
        // leaving providerId unset.
        if (StringUtils.isEmpty(cellId)) {
            throw new IllegalStateException("No cell uuid");
        }
        // Example: a cell uuid of abc gives the provider id urn:cl:abc.
        providerId = String.format("urn:cl:%s", cellId);
    }

    @Override
    public String getProviderId() {
        return providerId;
    }

    @Override
    public String getProviderName() {
        return providerName;
    }

    @Override
    public String getContextRoot() {
        return contextRoot;
    }
}
