package com.vmware.cl.activities.sessions.converters;

import com.vmware.content.library.item.TransferEndpoint;

import org.springframework.core.convert.converter.Converter;
import org.springframework.stereotype.Component;

/**
 * Converts {@link TransferEndpoint} from CLS ModelType to TsModelType
 */
@Component
public class ClsTransferEndpointConverter implements Converter<TransferEndpoint, com.vmware.transfer.TransferEndpoint> {

    /**
     * Converts TransferEndpoint from CLS ModelType to TsModelType
     *
     * @param endpoint
     *         the endpoint that needs to be converted
     * @return the converted endpoint
     */
    @Override
    public com.vmware.transfer.TransferEndpoint convert(TransferEndpoint endpoint) {
        // Null in gives null out, so callers can pass an optional endpoint without checking it
        // first.
        if (endpoint == null) {
            return null;
        }

        com.vmware.transfer.TransferEndpoint tsEndpoint = new com.vmware.transfer.TransferEndpoint();
        // Only the URI and the SSL thumbprint are carried over, each copied as-is, nulls included.
        tsEndpoint.setUri(endpoint.getUri());
        tsEndpoint.setSslCertificateThumbprint(endpoint.getSslCertificateThumbprint());

        return tsEndpoint;
    }
}
