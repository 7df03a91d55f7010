/*
 * Talks to a remote content library over HTTP. It fetches the library document, single items and
 * item lists as JSON, and polls file URLs until the server reports them ready. Every request goes
 * through postProcessAndExecuteInt, which stamps an operation id, logs headers with Authorization
 * masked, runs the request with a context holding a preemptive Basic auth cache, and counts it;
 * postProcessAndExecute adds status checking that turns non-2xx replies into Vcsp exceptions. The
 * public fetch methods catch every exception and map it through convertExceptionFromVcsp to a vAPI
 * error, and getLibrary also records a probe result that getProbeResult exposes. setObjectMapper
 * must be called before any JSON is read, and setProgressTimeoutMn before prepareFile waits.
 */
package com.vmware.cl.vcsp.clients.impl;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.cl.impl.MessageKeys;
import com.vmware.cl.vcsp.Response;
import com.vmware.cl.vcsp.clients.Client;
import com.vmware.cl.vcsp.exceptions.VcspBadRequestException;
import com.vmware.cl.vcsp.exceptions.VcspException;
import com.vmware.cl.vcsp.exceptions.VcspFileHrefException;
import com.vmware.cl.vcsp.exceptions.VcspLibraryNotFoundException;
import com.vmware.cl.vcsp.exceptions.VcspNotAuthorizedException;
import com.vmware.cl.vcsp.httpclient.ThumbprintTrustStrategy;
import com.vmware.cl.vcsp.json.JsonMap;
import com.vmware.cl.vcsp.json.Tag;
import com.vmware.cl.vcsp.model.VcspLibrary;
import com.vmware.cl.vcsp.model.VcspLibraryItem;
import com.vmware.content.SubscribedLibraryTypes;
import com.vmware.vapi.std.errors.InternalServerError;
import com.vmware.vapi.std.errors.InvalidArgument;
import com.vmware.vapi.std.errors.ResourceInaccessible;
import com.vmware.vcde.util.vapi.VapiErrorBuilder;
import com.vmware.vsphere.vcde.diagnostics.ComponentType;
import com.vmware.vsphere.vcde.diagnostics.DiagnosticsLogger;
import com.vmware.vsphere.vcde.diagnostics.DiagnosticsLoggerFactory;
import com.vmware.vsphere.vcde.diagnostics.Unit;

import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.PortUnreachableException;
import java.net.URI;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLException;

import org.apache.commons.lang.StringUtils;
import org.apache.http.Consts;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.AuthCache;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.BasicAuthCache;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generic client for Content Library.
 */
public class VcspClientImpl implements Client {
	private static final Logger logger = LoggerFactory
			.getLogger(VcspClientImpl.class);

	private final static int CHECK_FOR_FILE_READY = 5; // time between prepare file checks in seconds

	// Log messages for subscription connection errors
	private static final String MessageCertificateError = "Remote library certificate error: ";
	/**
	 * The message constants are written only to the log by convertExceptionFromVcsp; the probe
	 * result and the thrown errors use MessageKeys instead.
	 */
	private static final String MessageConnectionRefused =
			"Cannot connect to the remote library, connection refused.";
	private static final String MessageUnknownHost =
			"Unable to resolve the remote library host name.";
	private static final String MessageMissingJSONFile =
			"Unable to connect to remote library (invalid or missing json file).";
	private static final String MessageNoRouteToHost =
			"Unable to reach the remote library host (no route to host).";
	private static final String MessagePortUnreachable =
			"Remote library host port is not reachable.";

	/**
	 * Counts every request in postProcessAndExecuteInt and every failed one in
	 * postProcessAndExecute, under the CLS component.
	 */
	private DiagnosticsLogger diagnostics = DiagnosticsLoggerFactory
			.getInstance().getLogger(ComponentType.CLS);

	private final String username;
	private final char[] password;
	private final URI uri;
	/**
	 * Must be a DefaultHttpClient whenever credentials are found, because configureAuthentication
	 * casts it to reach its credentials provider; close shuts down its connection manager.
	 */
	private final HttpClient httpClient;
	/**
	 * Minutes prepareFile may wait without seeing progress grow. It stays 0 until
	 * setProgressTimeoutMn is called, and at 0 the polling loop never runs, so prepareFile throws
	 * at once.
	 */
	private int progressTimeoutMn;
	/**
	 * Set through setObjectMapper; getJsonFile takes its JSON factory, so every call that reads
	 * JSON needs it set first.
	 */
	private ObjectMapper objectMapper;

	/**
	 * Guards the lazy lookup in getVcspVersion; the volatile field lets later callers see the
	 * parsed version without taking the lock.
	 */
	private Object vcspVersionLock = new Object();
	private volatile Integer vcspVersion;

	/**
	 * Results of a subscribed library probe.
	 */
	SubscribedLibraryTypes.ProbeResult subscriptionProbeResult = new SubscribedLibraryTypes.ProbeResult();

	/**
	 * May be null; then getActualSslThumbprint returns null and probe results carry no thumbprint.
	 */
	private final ThumbprintTrustStrategy thumbprintTrustStrategy;

	/**
	 * Stores the connection settings and registers credentials right away, so the auth cache and
	 * credentials provider are ready before the first request. The localContext field initializer
	 * runs before this body even though it is declared further down.
	 */
	public VcspClientImpl(URI uri, String username, char[] password,
	                      HttpClient httpClient, ThumbprintTrustStrategy trustStrategy) {
		this.username = username;
		this.password = password;
		this.uri = uri;
		this.httpClient = httpClient;
		this.thumbprintTrustStrategy = trustStrategy;
		configureAuthentication();
	}

	public void setProgressTimeoutMn(int progressTimeoutMn) {
		this.progressTimeoutMn = progressTimeoutMn;
	}

	public void setObjectMapper(ObjectMapper objectMapper) {
		this.objectMapper = objectMapper;
	}

	// Create a local execution context
	private final BasicHttpContext localContext = new BasicHttpContext();

	/**
	 * Chooses credentials. When username and password are both null, it falls back to the URI's
	 * user-info part, which UsernamePasswordCredentials splits as user:password. When either is
	 * given, a missing one becomes an empty string. With no credentials at all, nothing is
	 * registered and requests go out unauthenticated.
	 */
	private void configureAuthentication() {
		assert uri != null;

		UsernamePasswordCredentials credentials = null;
		if (username == null && password == null) {
			if (uri.getUserInfo() != null) credentials = new UsernamePasswordCredentials(uri.getUserInfo());
		} else {
			credentials = new UsernamePasswordCredentials(username == null ? "" : username,
					password == null ? "" : String.valueOf(password));
		}
		// authentication will not be required if the provided URL does not require it
		if (credentials != null) {
			// Create AuthCache instance
			AuthCache authCache = new BasicAuthCache();
			// Generate BASIC scheme object and add it to the local auth cache
			BasicScheme basicAuth = new BasicScheme(Consts.UTF_8);
			// The cache is keyed by the host, port and scheme of the library URI, so the
			// preemptive Basic scheme is tied to that target.
			HttpHost host = new HttpHost(uri.getHost(), uri.getPort(), uri.getScheme());
			authCache.put(host, basicAuth);
			// Placing the cache in localContext makes the Basic header go out on the first request
			// instead of after a challenge; only executions that pass localContext use it.
			localContext.setAttribute("http.auth.auth-cache", authCache);

			// provide the credentials to the request
			((DefaultHttpClient) this.httpClient).getCredentialsProvider()
					.setCredentials(new AuthScope(this.uri.getHost(),
							this.uri.getPort()), credentials);
		}
	}

	/**
	 * Re-authentication hook used by postProcessAndExecuteInt after a 403. Returning null here
	 * means the retry is skipped and the 403 reply goes back to the caller.
	 */
	public Boolean authenticate() throws IOException {
		return null;
	}

	/**
	 * Sets the content type only on requests that carry a body; the HttpGet requests built in this
	 * class pass through unchanged.
	 */
	public void postProcessRequest(HttpUriRequest request) {
		if (request instanceof HttpEntityEnclosingRequest) {
			request.setHeader("Content-Type", Response.CONTENT_TYPE.toString());
		}
	}

	/**
	 * Shared by postProcessAndExecute and prepareFile. It does no status checking, so prepareFile
	 * can read 503 bodies itself.
	 */
	private HttpResponse postProcessAndExecuteInt(HttpUriRequest request) throws IOException {
		postProcessRequest(request);
		// A fresh id is made for each execution, so each prepareFile poll gets its own; a 403
		// retry reuses the request and therefore the same id.
		request.setHeader("Vcsp-Op-Id", UUID.randomUUID().toString());
		logRequest(request);

		// Execute with the local context so the preemptive basic auth cache is used.
		HttpResponse response = httpClient.execute(request, localContext);

		if (response.getStatusLine().getStatusCode() == HttpStatus.SC_FORBIDDEN) {
			// On 403, release the previous connection and retry once if re-authentication succeeds.
			consumeBody(response); // releases the underlying connection, otherwise this resource will leak
			// Boolean.TRUE.equals treats a null answer as a failed re-authentication.
			if (Boolean.TRUE.equals(authenticate())) {
				response = httpClient.execute(request);
			}
		}
		// Counted once per call, even when a retry sent a second request.
		diagnostics.increment("vcsp.client.requests.total", Unit.COUNTER);
		return response;
	}

	/**
	 * Writes the request line and each header at debug level, replacing the Authorization value
	 * with a placeholder so credentials don't reach the log.
	 */
	private void logRequest(HttpUriRequest request) {
		logger.debug("vcsp request '{}' ", request);
		for (Header h : request.getAllHeaders()) {
			if ("Authorization".compareToIgnoreCase(h.getName()) == 0) {
				logger.debug("header {}:{}", h.getName(), "<secret>");
			} else {
				logger.debug("header {}:{}", h.getName(), h.getValue());
			}
		}
	}

	/**
	 * Any code below 100 or from 300 up counts as an error. For example, 304 or 503 go to
	 * handleError, which throws on every path, so a returned response always has a 1xx or 2xx
	 * code.
	 */
	private HttpResponse postProcessAndExecute(HttpUriRequest request) throws ClientProtocolException, IOException {

		HttpResponse response = postProcessAndExecuteInt(request);
		int code = response.getStatusLine().getStatusCode();

		if (code < 100 || code >= 300) {
			diagnostics.increment("vcsp.client.requests.errors", Unit.COUNTER);
			handleError(request, response);
		}
		return response;
	}

	/**
	 * Protected, so subclasses can change how an unread body is released; it is used before the
	 * 403 retry and when an error body can't be read.
	 */
	protected void consumeBody(HttpResponse response) {
		EntityUtils.consumeQuietly(response.getEntity());
	}

	/**
	 * Maps 404 to VcspLibraryNotFoundException and 401 to VcspNotAuthorizedException without
	 * reading the body. Other codes produce VcspBadRequestException with the status line followed
	 * by the body text; if reading the body fails, the body is discarded and only the status line
	 * is used.
	 */
	private void handleError(HttpUriRequest request, HttpResponse response) {
		StatusLine statusLine = response.getStatusLine();
		logger.error(
				"error executing vcsp request {}, status line is {}",
				request, statusLine);

		if (statusLine.getStatusCode() == HttpStatus.SC_NOT_FOUND) {
			throw new VcspLibraryNotFoundException();
		}
		if (statusLine.getStatusCode() == HttpStatus.SC_UNAUTHORIZED) {
			throw new VcspNotAuthorizedException();
		}
		String msg = statusLine.toString();
		try {
			HttpEntity entity = response.getEntity();
			msg += "\n"+ EntityUtils.toString(entity, "UTF-8");
			logger.error("http entity error message: " + msg);
		} catch (IOException e) {
			consumeBody(response);
		}
		throw new VcspBadRequestException(msg);
	}

	/**
	 * Parses the whole body into a JsonMap through the mapper's factory and closes the content
	 * stream afterwards. A response without an entity is logged and reported as
	 * InternalServerError. Malformed JSON surfaces as Jackson's JsonParseException, which
	 * convertExceptionFromVcsp maps to its own error.
	 */
	private JsonMap getJsonFile(HttpResponse response) throws IllegalStateException, IOException {
		if (response.getEntity() != null) {
			InputStream instream = response.getEntity().getContent();
			try {
				JsonFactory jsonFactory = objectMapper.getJsonFactory();
				JsonParser jsonParser = jsonFactory.createJsonParser(response.getEntity().getContent());
				return jsonParser.readValueAs(JsonMap.class);
			} finally {
				instream.close();
			}
		} else {
			logger.error("Failed to retrieve JSON from response {}.", response.getStatusLine());
			throw new InternalServerError();
		}
	}

	/**
	 * Fetches the library document at the base URI. Only on success does it mark the probe result
	 * SUCCESS and store the observed thumbprint. Any failure goes to convertExceptionFromVcsp with
	 * probe recording switched on, so getProbeResult reflects the latest getLibrary call,
	 * including the one made by getVcspVersion.
	 */
	@Override
	public VcspLibrary getLibrary() {
		try {
			HttpGet httpGet = new HttpGet(uri);
			HttpResponse response = postProcessAndExecute(httpGet);
			JsonMap jsonLibrary = getJsonFile(response);
			// Drains what is left of the body so the connection is released.
			EntityUtils.consumeQuietly(response.getEntity());
			subscriptionProbeResult.setStatus(SubscribedLibraryTypes.ProbeResult.Status.SUCCESS);
			subscriptionProbeResult.setSslThumbprint(getActualSslThumbprint());
			return VcspLibrary.convert(jsonLibrary, uri);
		} catch (Exception ex) {
			throw convertExceptionFromVcsp(ex, true);
		}
	}

	/**
	 * Fetches one item document from itemHref. The item is converted against the library URI
	 * rather than itemHref, and errors leave the probe result untouched.
	 */
	@Override
	public VcspLibraryItem getItem(URI itemHref) {
		try {
			HttpGet httpGet = new HttpGet(itemHref.toString());
			HttpResponse response = postProcessAndExecute(httpGet);
			JsonMap jsonLibraryItem = getJsonFile(response);
			EntityUtils.consumeQuietly(response.getEntity());
			VcspLibraryItem item = VcspLibraryItem.convert(jsonLibraryItem, uri);
			return item;
		} catch (Exception ex) {
			throw convertExceptionFromVcsp(ex, false);
		}
	}

	@Override
	public Collection<VcspLibraryItem> getItems(URI itemsHref) {
		try {
			HttpGet httpGet = new HttpGet(itemsHref.toString());
			HttpResponse response = postProcessAndExecute(httpGet);
			JsonMap jsonLibraryItems = getJsonFile(response);
			// Reads the list stored under Tag.ITEMS. Each entry becomes one VcspLibraryItem in the
			// same order, so an empty list yields an empty result.
			Collection<JsonMap> libraryItems = jsonLibraryItems.getJsonList(Tag.ITEMS);
			EntityUtils.consumeQuietly(response.getEntity());

			List<VcspLibraryItem> list = new ArrayList<VcspLibraryItem>();
			for (JsonMap item : libraryItems) {
				logger.trace("vcsp library item: {}", item.toString());
				list.add(VcspLibraryItem.convert(item, uri));
			}
			return list;
		} catch (Exception ex) {
			throw convertExceptionFromVcsp(ex, false);
		}
	}

	/**
	 * Translates a failure into a vAPI error and, when called from getLibrary, also sets the probe
	 * status and one localized message. Branch order matters: SSLException, UnknownHostException,
	 * ConnectException, JsonParseException, NoRouteToHostException and PortUnreachableException
	 * are all IOExceptions, so they are tested before the general IOException branch. Several
	 * branches throw the built error instead of returning it; callers throw the returned one, so
	 * both reach the caller the same way.
	 */
	@SuppressWarnings("unchecked")
	private com.vmware.vapi.std.errors.Error convertExceptionFromVcsp(Exception ex, boolean isCalledToVerifySubscription) {
		// This is java.text.ParseException, not Jackson's; malformed JSON is handled by the
		// JsonParseException branch further down.
		if (ex instanceof ParseException) {
			// parse failure of the library items JSON file
			logger.error("Unable to parse the library items JSON file for subscription URL: " + uri, ex);
			if (isCalledToVerifySubscription) {
				subscriptionProbeResult.setStatus(SubscribedLibraryTypes.ProbeResult.Status.UNKNOWN_ERROR);
				subscriptionProbeResult.setErrorMessages(
						Collections.singletonList(
								MessageKeys.cannot_parse_items_json_file.getLocalizable(uri)
						));
			}
			return VapiErrorBuilder.build(InvalidArgument.class, MessageKeys.cannot_parse_items_json_file, uri);
		} else if (ex instanceof SSLException) {
			logger.error(MessageCertificateError + ex.getLocalizedMessage(), ex);
			if (isCalledToVerifySubscription) {
				subscriptionProbeResult.setStatus(SubscribedLibraryTypes.ProbeResult.Status.CERTIFICATE_ERROR);
				subscriptionProbeResult.setErrorMessages(
						Collections.singletonList(
								MessageKeys.http_request_error_peer_not_authenticated.getLocalizable(uri.getHost())
						));
				// The thumbprint is recorded even on a certificate failure, so the probe result
				// shows which certificate the server presented.
				subscriptionProbeResult.setSslThumbprint(getActualSslThumbprint());
			}
			return VapiErrorBuilder
					.build(InternalServerError.class, MessageKeys.http_request_error_peer_not_authenticated,
							uri.getHost());
		} else if (ex instanceof UnknownHostException) {
			logger.error(MessageUnknownHost, ex);
			if (isCalledToVerifySubscription) {
				subscriptionProbeResult.setStatus(SubscribedLibraryTypes.ProbeResult.Status.HOST_NOT_FOUND);
				subscriptionProbeResult.setErrorMessages(
						Collections.singletonList(
								MessageKeys.vcsp_unknown_host.getLocalizable(uri.getHost())
						));
			}
			throw VapiErrorBuilder.build(InvalidArgument.class, MessageKeys.vcsp_unknown_host, uri.getHost());
		} else if (ex instanceof VcspNotAuthorizedException) {
			logger.error("Authorization for VCSP URL {} failed.", uri, ex);
			if (isCalledToVerifySubscription) {
				subscriptionProbeResult.setStatus(SubscribedLibraryTypes.ProbeResult.Status.INVALID_CREDENTIALS);
				subscriptionProbeResult.setErrorMessages(
						Collections.singletonList(
								MessageKeys.vcsp_not_authorized.getLocalizable()
						));
			}
			return VapiErrorBuilder.build(InvalidArgument.class, MessageKeys.vcsp_not_authorized);
		} else if (ex instanceof VcspLibraryNotFoundException) {
			logger.error("VCSP library not found by VCSP URL {}", uri, ex);
			if (isCalledToVerifySubscription) {
				subscriptionProbeResult.setStatus(SubscribedLibraryTypes.ProbeResult.Status.RESOURCE_NOT_FOUND);
				subscriptionProbeResult.setErrorMessages(
						Collections.singletonList(
								MessageKeys.vcsp_library_not_found.getLocalizable()
						));
			}
			return VapiErrorBuilder.build(ResourceInaccessible.class, MessageKeys.vcsp_library_not_found);
		} else if (ex instanceof ConnectException) {
			logger.error(MessageConnectionRefused, ex);
			if (isCalledToVerifySubscription) {
				subscriptionProbeResult.setStatus(SubscribedLibraryTypes.ProbeResult.Status.INVALID_URL);
				subscriptionProbeResult.setErrorMessages(
						Collections.singletonList(
								MessageKeys.http_request_error.getLocalizable(ex.getMessage())
						));
			}
			throw VapiErrorBuilder.build(InvalidArgument.class, MessageKeys.http_request_error, ex.getMessage());
		} else if (ex instanceof JsonParseException) {
			logger.error(MessageMissingJSONFile, ex);
			if (isCalledToVerifySubscription) {
				// A body that is not valid JSON is reported in the probe as RESOURCE_NOT_FOUND,
				// the same status as a missing library.
				subscriptionProbeResult.setStatus(SubscribedLibraryTypes.ProbeResult.Status.RESOURCE_NOT_FOUND);
				subscriptionProbeResult.setErrorMessages(
						Collections.singletonList(
								MessageKeys.cannot_parse_library_json_file.getLocalizable(uri)
						));
			}
			throw VapiErrorBuilder.build(InvalidArgument.class, MessageKeys.cannot_parse_library_json_file, uri);
		} else if (ex instanceof NoRouteToHostException) {
			logger.error(MessageNoRouteToHost, ex);
			if (isCalledToVerifySubscription) {
				subscriptionProbeResult.setStatus(SubscribedLibraryTypes.ProbeResult.Status.UNKNOWN_ERROR);
				subscriptionProbeResult.setErrorMessages(
						Collections.singletonList(
								MessageKeys.vcsp_no_route_to_host.getLocalizable()
						));
			}
			throw VapiErrorBuilder.build(InvalidArgument.class, MessageKeys.vcsp_no_route_to_host);
		} else if (ex instanceof PortUnreachableException) {
			logger.error(MessagePortUnreachable, ex);
			if (isCalledToVerifySubscription) {
				subscriptionProbeResult.setStatus(SubscribedLibraryTypes.ProbeResult.Status.UNKNOWN_ERROR);
				subscriptionProbeResult.setErrorMessages(
						Collections.singletonList(
								MessageKeys.http_request_error.getLocalizable(ex.getMessage())
						));
			}
			throw VapiErrorBuilder.build(InvalidArgument.class, MessageKeys.http_request_error, ex.getMessage());
		} else if (ex instanceof VcspFileHrefException) {
			// File href problems leave the probe result untouched.
			logger.error("VCSP file href error.", ex);
			return VapiErrorBuilder
					.build(InternalServerError.class, MessageKeys.file_has_no_hrefs);
		} else if (ex instanceof IOException) {
			logger.error("exception while getting vcsp endpoint {}", uri, ex);
			if (isCalledToVerifySubscription) {
				subscriptionProbeResult.setStatus(SubscribedLibraryTypes.ProbeResult.Status.UNKNOWN_ERROR);
				subscriptionProbeResult.setErrorMessages(
						Collections.singletonList(
								MessageKeys.http_request_error.getLocalizable(ex.getMessage())
						));
			}
			return VapiErrorBuilder
					.build(InternalServerError.class, MessageKeys.http_request_error, ex.getMessage());
		} else if (ex instanceof VcspBadRequestException) {
			// Takes the detailed message from the exception's JSON form and uses it for the log,
			// the probe message and the returned error.
			String detailedMessage = (String)((VcspBadRequestException)ex).createJson().getValue(Tag.DETAILED_MESSAGE);
			logger.error("Connect to VCSP server failed with bad request error {}", detailedMessage);
			if (isCalledToVerifySubscription) {
				subscriptionProbeResult.setStatus(SubscribedLibraryTypes.ProbeResult.Status.INVALID_URL);
				subscriptionProbeResult.setErrorMessages(
						Collections.singletonList(
								MessageKeys.http_request_error.getLocalizable(detailedMessage)
						));
			}
			return VapiErrorBuilder
					.build(InvalidArgument.class, MessageKeys.http_request_error, detailedMessage);
		} else if (ex instanceof VcspException) {
			logger.error("Connect to VCSP server by URL {} failed with VCSP exception.", uri, ex);
			if (isCalledToVerifySubscription) {
				subscriptionProbeResult.setStatus(SubscribedLibraryTypes.ProbeResult.Status.INVALID_URL);
				subscriptionProbeResult.setErrorMessages(
						Collections.singletonList(
								MessageKeys.connection_to_vcsp_server_failed.getLocalizable(uri.getHost())
						));
			}
			return VapiErrorBuilder
					.build(InternalServerError.class, MessageKeys.connection_to_vcsp_server_failed, uri.getHost());
		} else {
			// Anything not matched above is reported as a failed connection to the host and leaves
			// the probe result unchanged.
			logger.error("Connect to VCSP server by URL {} failed.", uri, ex);
			return VapiErrorBuilder
					.build(InternalServerError.class, MessageKeys.connection_to_vcsp_server_failed, uri.getHost());
		}
	}

	// thumbprint of the server certificate seen by the trust strategy, if any
	@Override
	public String getActualSslThumbprint() {
		if (thumbprintTrustStrategy == null) return null;
		return thumbprintTrustStrategy.getServerThumbprint();
	}

	/**
	 * Returns at once when the server's VCSP version is above 1. Otherwise it polls the file URL
	 * every CHECK_FOR_FILE_READY seconds: a status below 400 means ready, 503 means still
	 * preparing with progress in its JSON body, and any other status, e.g. 404, throws
	 * download_failed_due_to_status carrying that code.
	 */
	@Override
	public void prepareFile(URI fileUri) {
		// The first call fetches the library through getVcspVersion, which also rewrites the probe
		// result; a failure there propagates as the vAPI error from getLibrary.
		if (getVcspVersion() > 1) {
			return;
		}

		// lastSetMs marks the last time progress rose, not the start of polling. With
		// progressTimeoutMn 2 and a 5-second pause, about 24 polls with unchanged progress pass
		// before the timeout, fewer if the requests themselves take time.
		long lastSetMs = System.currentTimeMillis();
		int lastProgress = 0;
		HttpGet get = new HttpGet(fileUri.toString());
		HttpResponse response = null;

		// the timeout restarts whenever the reported progress increases
		while ((System.currentTimeMillis() - lastSetMs)
				< TimeUnit.MINUTES.toMillis(progressTimeoutMn)) {
			logger.debug("Waiting for remote file {} to become available", fileUri);
			try {
				response = postProcessAndExecuteInt(get);
				int statusCode = response.getStatusLine().getStatusCode();

				// The raw result from postProcessAndExecuteInt is used, so 3xx codes also count as
				// available here, unlike in postProcessAndExecute.
				if (statusCode < 400) {
					logger.debug("Status {}, file is available", statusCode);
					return;
				} else if (statusCode == HttpStatus.SC_SERVICE_UNAVAILABLE) {
					// service unavailable means the file is still being prepared; track its progress and
					// keep waiting.
					JsonMap responseJson = getJsonFile(response);
					Long progress = responseJson.getLong(Tag.PROGRESS);
					logger.debug("File is {} - progress is {}",
							responseJson.getString(Tag.MESSAGE), progress);
					// Only a strictly higher value resets the timer: progress 10 followed by 10
					// keeps the old deadline, while 25 restarts it. A missing progress value never
					// resets it.
					if (progress != null && progress.intValue() > lastProgress) {
						lastSetMs = System.currentTimeMillis();
						lastProgress = progress.intValue();
					}
					// wait for some time, then retry
					try {
						TimeUnit.SECONDS.sleep(CHECK_FOR_FILE_READY);
					} catch (InterruptedException e) {
						logger.error("Preparation for file {} was interrupted", fileUri);
					}
				} else {
					if (statusCode == HttpStatus.SC_NOT_FOUND) {
						logger.error("Received a response of {}. File was not found at {}.",
								response.getStatusLine().getStatusCode(), fileUri);
					} else {
						logger.error("Download of file failed: " + fileUri + ", Status line is '" +
								response.getStatusLine() + "'");
					}
					throw VapiErrorBuilder
							.build(InternalServerError.class, MessageKeys.download_failed_due_to_status,
									fileUri, response.getStatusLine().getStatusCode());
				}
			} catch (IOException e) {
				// Network failures end the wait at once with ResourceInaccessible instead of
				// polling again.
				logger.error("Connection to the http endpoint {} failed.", fileUri, e);
				throw new ResourceInaccessible();
			} finally {
				// Runs on every exit from an iteration, including return and throw, so each polled
				// reply releases its connection.
				if (response != null) EntityUtils.consumeQuietly(response.getEntity());
			}
		}

		// Reached when no progress increase was seen for progressTimeoutMn minutes, or immediately
		// when that value is 0.
		logger.error("Timed out while waiting for remote file {} to be prepared, waited {} minutes.",
				fileUri, progressTimeoutMn);
		throw new InternalServerError();
	}

	@Override
	public void close() {
		if (httpClient != null) {
			httpClient.getConnectionManager().shutdown();
		}
	}

	@Override
	public SubscribedLibraryTypes.ProbeResult getProbeResult() {
		// Returns the live object, so later getLibrary calls change what a caller holding it sees.
		return this.subscriptionProbeResult;
	}

	/**
	 * Looked up from the library document the first time prepareFile needs it, then cached in the
	 * volatile field.
	 */
	private Integer getVcspVersion() {
		if (vcspVersion == null) {
			synchronized (vcspVersionLock) {
				String vcspVersionStr = getLibrary().getVcspVersion();
				vcspVersion = determineVcspVersion(vcspVersionStr);
			}
		}
		assert vcspVersion != null;
		return vcspVersion;
	}

	/**
	 * isNumeric admits only digits, so "1.0" or "-1" give 0. A digit string too large for int,
	 * such as 99999999999, passes that check but overflows parseInt and also gives 0. "2" gives 2,
	 * which makes prepareFile return without polling.
	 */
	private Integer determineVcspVersion(String vcspVersionStr) {
		// missing or non-numeric versions default to 0, so prepared files are waited for
		if (vcspVersionStr == null || !StringUtils.isNumeric(vcspVersionStr)) return 0;

		Integer vcspVersion;
		try {
			vcspVersion = Integer.parseInt(vcspVersionStr);
		} catch (NumberFormatException e) {
			vcspVersion = 0;
		}
		return vcspVersion;
	}
}
