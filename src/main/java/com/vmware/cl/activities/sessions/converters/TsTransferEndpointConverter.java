package com.vmware.cl.activities.sessions.converters;

import com.vmware.transfer.TransferEndpoint;

import org.springframework.core.convert.converter.Converter;
import org.springframework.stereotype.Component;

/**
 * Converts {@link TransferEndpoint} from TsModelType to CLS ModelType
 */
@Component
public class TsTransferEndpointConverter implements
        Converter<TransferEndpoint, com.vmware.content.library.item.TransferEndpoint> {

    /**
     * Convert endpoint from TsModelType to CLS ModelType
     *
     * @param endpoint
     *         the endpoint that needs to be converted
     * @return the converted endpoint
     */
    @Override
    public com.vmware.content.library.item.TransferEndpoint convert(TransferEndpoint endpoint) {
        // Null in gives null out, as in ClsTransferEndpointConverter.
        if (endpoint == null) {
            return null;
        }

        com.vmware.content.library.item.TransferEndpoint clsEndpoint =
                new com.vmware.content.library.item.TransferEndpoint();
        // Only the URI and SSL thumbprint are copied; this is the inverse of
        // ClsTransferEndpointConverter, so a field added to one belongs in the other too.
        clsEndpoint.setUri(endpoint.getUri());
        clsEndpoint.setSslCertificateThumbprint(endpoint.getSslCertificateThumbprint());

        return clsEndpoint;
    }
}
