/*
 * Checks whether a transfer source URI can be reached and reports the outcome as a ProbeResult
 * rather than as a thrown error. phaseBegin validates the URI's scheme and host locally and
 * finishes with INVALID_URL when any check fails. A URI with an http or https scheme and a
 * non-empty host moves on to phaseProbeSourceEndpoint. That phase sends an HTTP HEAD request
 * through a client configured with the socket and connection timeouts from configuration and a
 * thumbprint trust strategy built from the endpoint. It then maps the response status or the
 * thrown exception to a probe status, error messages and, in some cases, the certificate
 * thumbprint the server presented.
 */
package com.vmware.cl.activities.sessions.update.file;

import com.google.common.collect.ImmutableList;
import com.vmware.cl.config.ClsConfiguration;
import com.vmware.cl.config.ConfigKey;
import com.vmware.cl.impl.MessageKeys;
import com.vmware.cl.utils.ClsIdUtils;
import com.vmware.cl.vcsp.httpclient.HttpClientFactory;
import com.vmware.cl.vcsp.httpclient.ThumbprintTrustStrategy;
import com.vmware.content.library.item.TransferEndpoint;
import com.vmware.content.library.item.updatesession.FileTypes;
import com.vmware.vcloud.activity.toolkit.simple.Phase;
import com.vmware.vcloud.activity.toolkit.simple.Phases;
import com.vmware.vcloud.activity.toolkit.simple.SimpleActivity;

import java.io.IOException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.PortUnreachableException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.SSLException;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.protocol.BasicHttpContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Activity to probe a source endpoint.
 *
 */
public class ProbeTransferEndpointActivity extends SimpleActivity<FileTypes.ProbeResult> {

    /**
     * Handle used by phaseBegin to name phaseProbeSourceEndpoint as the next phase.
     */
    private static final ProbeTransferEndpointActivity PHASES =
            Phases.of(ProbeTransferEndpointActivity.class);

    private static final Logger logger =
            LoggerFactory.getLogger(ProbeTransferEndpointActivity.class);

    /**
     * Compared against the lowercased scheme, so "HTTPS" or "Http" are accepted as well.
     */
    private static final List<String> SUPPORTED_REMOTE_URL_SCHEMES =
            ImmutableList.of("http", "https");

    @Autowired
    private HttpClientFactory httpClientFactory;

    @Autowired
    private ClsConfiguration configurationService;

    /**
     * Set only by the argument constructor; both phases dereference it, so the activity must be
     * built with an endpoint.
     */
    private TransferEndpoint sourceEndpoint;

    public ProbeTransferEndpointActivity() {
    }

    public ProbeTransferEndpointActivity(TransferEndpoint sourceEndpoint) {
        // The probe is not tied to an existing session, so a freshly generated id serves as its
        // entity id.
        super(ClsIdUtils.generateActivityHandle(), ClsIdUtils.generateId());
        this.sourceEndpoint = sourceEndpoint;
    }

    @Override
    public Phase phaseBegin() {
        FileTypes.ProbeResult probeResult = new FileTypes.ProbeResult();

        logger.debug("Probing update session source endpoint URI {}.", sourceEndpoint.getUri());

        // Scheme is required, so validate.
        String scheme = sourceEndpoint.getUri().getScheme();

        // A relative URI such as "folder/file.ovf" has no scheme and is rejected here before any
        // other check.
        if (scheme == null) {
            logger.warn("Invalid scheme in the source endpoint URL: {}.",
                    sourceEndpoint.getUri());
            probeResult.setStatus(FileTypes.ProbeResult.Status.INVALID_URL);
            probeResult.setErrorMessages(Collections.singletonList(
                    MessageKeys.invalid_url_format.getLocalizable(sourceEndpoint.getUri())));
        } else if (!SUPPORTED_REMOTE_URL_SCHEMES.contains(scheme.toLowerCase(Locale.ENGLISH))) {
            logger.warn("Unsupported scheme in the source endpoint URL: {}.",
                    sourceEndpoint.getUri());
            probeResult.setStatus(FileTypes.ProbeResult.Status.INVALID_URL);
            probeResult.setErrorMessages(Collections.singletonList(
                    MessageKeys.file_probe_unsupported_uri_scheme.getLocalizable(
                            sourceEndpoint.getUri())));
        } else if (StringUtils.isEmpty(sourceEndpoint.getUri().getHost())) {
            logger.warn("Invalid source endpoint URL {}: host not specified.",
                    sourceEndpoint.getUri());
            probeResult.setStatus(FileTypes.ProbeResult.Status.INVALID_URL);
            probeResult.setErrorMessages(Collections.singletonList(
                    MessageKeys.no_hostname_in_url.getLocalizable(sourceEndpoint.getUri())));
        } else {
            // This branch is the only route to a network request; the invalid cases fall through
            // to finish with their INVALID_URL result.
            return PHASES.phaseProbeSourceEndpoint();
        }

        return finish(probeResult);
    }

    public Phase phaseProbeSourceEndpoint() {
        FileTypes.ProbeResult probeResult = new FileTypes.ProbeResult();

        HttpHead headMethod = new HttpHead(sourceEndpoint.getUri());

        // The same strategy instance goes into both trust positions of the factory and is later
        // asked for the thumbprint the server presented, which lets the result report it.
        ThumbprintTrustStrategy trustStrategy = new ThumbprintTrustStrategy(
                sourceEndpoint.getSslCertificateThumbprint());

        HttpClient httpClient = httpClientFactory.getHttpClient(
                configurationService.getInt(ConfigKey.VCSP_HTTPCLIENT_SOCKET_TIMEOUT),
                configurationService.getInt(ConfigKey.VCSP_HTTPCLIENT_CONNECTION_TIMEOUT),
                trustStrategy,
                trustStrategy);

        BasicHttpContext httpContext = new BasicHttpContext();

        try {
            logger.debug("Executing an HTTP HEAD request on the source endpoint URI: {}.",
                    sourceEndpoint.getUri());

            // Any exception thrown here, including runtime ones, is caught below and mapped to a
            // failure status, so the activity still finishes with a ProbeResult.
            HttpResponse httpResponse = httpClient.execute(headMethod, httpContext);

            // A 200 OK or a 501 (HEAD not implemented) counts as success; anything else is
            // reported as an error.
            if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK
                    || httpResponse.getStatusLine().getStatusCode() == 501) {
                // Only the 501 case reaches this log, so a server that rejects HEAD is recorded at
                // debug level without being treated as a failure.
                if (httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                    logger.debug("HTTP HEAD request to {} returned response status {}.",
                            sourceEndpoint.getUri(), httpResponse.getStatusLine());
                }

                probeResult.setStatus(FileTypes.ProbeResult.Status.SUCCESS);
                // The thumbprint is reported on success so the caller learns which certificate the
                // endpoint presented.
                probeResult.setSslThumbprint(trustStrategy.getServerThumbprint());
            } else {
                logger.error("HTTP HEAD request to {} failed with response status: {}.",
                        sourceEndpoint.getUri(), httpResponse.getStatusLine());
                // Any other status, such as 404 or 403, becomes UNKNOWN_ERROR with the status line
                // in the message.
                probeResult.setStatus(FileTypes.ProbeResult.Status.UNKNOWN_ERROR);
                probeResult.setErrorMessages(Collections.singletonList(
                        MessageKeys.http_request_error.getLocalizable(
                                httpResponse.getStatusLine())));
                // A response was received, so the thumbprint is reported here too, even though the
                // request failed.
                probeResult.setSslThumbprint(trustStrategy.getServerThumbprint());
            }
        } catch (Exception e) {
            probeResult = processException(e, trustStrategy, probeResult);
        }

        return finish(probeResult);
    }

    /**
     * The instanceof tests run in order, and every specific type checked before the generic
     * IOException branch is itself an IOException. Those branches must therefore stay above it, or
     * their more precise statuses would never be chosen. The probeResult passed in is filled in
     * and returned as the same object.
     */
    private FileTypes.ProbeResult processException(Exception e,
            ThumbprintTrustStrategy trustStrategy, FileTypes.ProbeResult probeResult) {
        if (e instanceof SSLException) {
            logger.warn("Remote endpoint certificate error: {}.", e.getLocalizedMessage(), e);
            probeResult.setStatus(FileTypes.ProbeResult.Status.CERTIFICATE_ERROR);
            probeResult.setErrorMessages(Collections.singletonList(
                    MessageKeys.http_request_error_peer_not_authenticated.getLocalizable(
                            sourceEndpoint.getUri().getHost())));
            // Among the exception branches, only the certificate failure reports the server
            // thumbprint, so the caller can see which certificate was rejected.
            probeResult.setSslThumbprint(trustStrategy.getServerThumbprint());
        } else if (e instanceof UnknownHostException) {
            logger.warn("Unable to resolve the source endpoint URI's host name.", e);
            probeResult.setStatus(FileTypes.ProbeResult.Status.HOST_NOT_FOUND);
            probeResult.setErrorMessages(Collections.singletonList(
                    MessageKeys.http_unknown_host.getLocalizable(sourceEndpoint.getUri())));
        } else if (e instanceof ConnectException) {
            logger.warn("Cannot connect to the source endpoint URI, connection refused.", e);
            // A refused connection is reported as INVALID_URL rather than UNKNOWN_ERROR, unlike
            // the other network failures.
            probeResult.setStatus(FileTypes.ProbeResult.Status.INVALID_URL);
            probeResult.setErrorMessages(Collections.singletonList(
                    MessageKeys.http_request_error.getLocalizable(e.getMessage())));
        } else if (e instanceof NoRouteToHostException) {
            logger.warn("Unable to reach the source endpoint URI's host (no route to host).", e);
            probeResult.setStatus(FileTypes.ProbeResult.Status.UNKNOWN_ERROR);
            probeResult.setErrorMessages(Collections.singletonList(
                    MessageKeys.http_no_route_to_host.getLocalizable(
                            sourceEndpoint.getUri().getHost())));
        } else if (e instanceof PortUnreachableException) {
            logger.warn("Source endpoint URI's host port is not reachable.", e);
            probeResult.setStatus(FileTypes.ProbeResult.Status.UNKNOWN_ERROR);
            probeResult.setErrorMessages(Collections.singletonList(
                    MessageKeys.http_request_error.getLocalizable(e.getMessage())));
        } else if (e instanceof SocketTimeoutException) {
            logger.warn("Cannot connect to the source endpoint URI: connection timed out.", e);
            // A timeout gets its own TIMED_OUT status, governed by the socket and connection
            // timeouts read from configuration.
            probeResult.setStatus(FileTypes.ProbeResult.Status.TIMED_OUT);
            probeResult.setErrorMessages(Collections.singletonList(
                    MessageKeys.file_probe_connection_timeout.getLocalizable(
                            sourceEndpoint.getUri())));
        } else if (e instanceof IOException) {
            logger.warn("IOException while making a HEAD request to the source endpoint URI {0}.",
                    sourceEndpoint.getUri(), e.getCause());
            // Remaining I/O failures carry the exception message in a generic HTTP request error.
            probeResult.setStatus(FileTypes.ProbeResult.Status.UNKNOWN_ERROR);
            probeResult.setErrorMessages(Collections.singletonList(
                    MessageKeys.http_request_error.getLocalizable(e.getMessage())));
        } else {
            logger.warn("Exception while making a HEAD request to the source endpoint URI {0}.",
                    sourceEndpoint.getUri(), e.getCause());
            // Non-I/O exceptions produce a generic probe error naming only the URI, not the
            // exception message.
            probeResult.setStatus(FileTypes.ProbeResult.Status.UNKNOWN_ERROR);
            probeResult.setErrorMessages(Collections.singletonList(
                    MessageKeys.unknown_probe_source_endpoint_error.getLocalizable(
                            sourceEndpoint.getUri())));
        }
        return probeResult;
    }
}
