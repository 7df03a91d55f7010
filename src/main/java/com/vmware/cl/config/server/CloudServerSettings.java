/*
 * Supplies the public VCSP URI under the "cls-cloud" profile. It prefers the configured
 * "vcsp.base.url" value and otherwise builds a URI from the local host address.
 */
package com.vmware.cl.config.server;

import com.vmware.vcde.configuration.ConfigurationService;

import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

/**
 * Settings specific to cls-cloud
 */
@Profile("cls-cloud")
@Service("serverSettings")
public class CloudServerSettings implements ServerSettings {

    @Autowired
    ConfigurationService configurationService;

    @Override
    public URI getVcspPublicUri() {
        // First, attempt to resolve this configuration key
        try {
            // Any exception from the lookup, or from URI.create on a malformed value, is
            // swallowed. A null or unusable setting therefore falls through to the fallback below.
            String vcspUrl = configurationService.getString("vcsp.base.url");
            if (vcspUrl != null) {
                return URI.create(vcspUrl);
            }
        } catch (Exception e) {

        }

        // Fall back to the local IP address with a fixed port and app path.
        try {
            return URI.create(new StringBuilder("http://")//
                    .append(InetAddress.getLocalHost().getHostAddress())//
                    .append(":")//
                    .append(8080)//
                    .append("/cls/vcsp").toString());
        } catch (UnknownHostException e) {
            throw new RuntimeException("Unable to determine the current hostname", e);
        }
    }
}
