/*
 * Guards requests for published libraries. doFilter takes the library id from the second path
 * segment, looks the library up, and answers 404 when the id is malformed, unknown or unpublished.
 * A library with no authentication is passed straight down the filter chain. For Basic
 * authentication, the Authorization header is decoded into user and password and checked against
 * the stored user name and password through the crypto service. Each rejection goes to a shared
 * scheduled executor, which sends the 401 challenge after a random delay while the request is held
 * open in async mode.
 */
package com.vmware.cl.vcsp.auth;

import com.google.common.base.Charsets;
import com.google.common.net.HttpHeaders;
import com.vmware.cl.model.LibraryEntity;
import com.vmware.cl.repositories.LibraryRepository;
import com.vmware.cl.utils.ClsIdUtils;
import com.vmware.cl.vcsp.utils.UriUtils;
import com.vmware.content.library.PublishInfo;
import com.vmware.vcde.crypto.CryptoService;

import java.io.IOException;
import java.util.Enumeration;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.servlet.AsyncContext;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("vcspAuthenticationFilter")
public class AuthenticationFilter implements Filter {

    /**
     * Runs on the scheduled executor once the delay has passed, and finishes a rejected request
     * that denyAuth put into async mode.
     */
    private static class AuthenticationDenialProcessor implements Runnable {
        private final static Logger logger = LoggerFactory.getLogger(AuthenticationDenialProcessor.class);

        private final AsyncContext context;

        private AuthenticationDenialProcessor(AsyncContext context) {
            this.context = context;
        }

        @Override
        public void run() {
            try {
                HttpServletResponse response = (HttpServletResponse) this.context.getResponse();
                // The challenge header tells the client to retry with Basic credentials for the
                // VCSP realm.
                response.setHeader(HttpHeaders.WWW_AUTHENTICATE, "Basic realm=\"" + VCSP_REALM + "\"");
                response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
            } catch (Exception e) {
                logger.error("Unexpected exception while processing denial of request {}", context.getRequest(), e.getCause());
            } finally {
                // Completing the context in finally ends the held request even when setting the
                // header or sending the error throws; otherwise the request would stay open.
                context.complete();
            }
        }
    }

    private static final Logger logger = LoggerFactory.getLogger(AuthenticationFilter.class);

    private static final String LINE_SEPARATOR = System.lineSeparator();
    private static final String VCSP_REALM = "VCSP Authentication";
    /**
     * The default executor built by the constructor has this many threads, and every delayed 401
     * response runs on it.
     */
    private static final int SCHEDULED_EXECUTOR_THREAD_POOL_SIZE = 1;

    /**
     * Bounds in milliseconds for the random wait before a failed authentication is answered; the
     * autowired constructor passes these defaults.
     */
    private static final long FAILED_AUTHENTICATION_DELAY_MAX_MS = 5000;
    private static final long FAILED_AUTHENTICATION_DELAY_MIN_MS = 1000;

    private final long minFailedAuthenticationDelay;
    private final long maxFailedAuthenticationDelay;

    private final LibraryRepository libraryRepository;
    private final CryptoService cryptoService;
    private final ScheduledExecutorService scheduledExecutor;

    @Autowired
    public AuthenticationFilter(CryptoService cryptoService, LibraryRepository libraryRepository) {
        this(cryptoService, libraryRepository,  FAILED_AUTHENTICATION_DELAY_MIN_MS, FAILED_AUTHENTICATION_DELAY_MAX_MS,
                null);
    }

    /**
     * Accepts custom delay bounds and an executor; a null executor is replaced by a new one-thread
     * pool. The delay range is max minus min, so equal bounds give a fixed delay.
     */
    public AuthenticationFilter(CryptoService cryptoService, LibraryRepository libraryRepository,
                                long minFailedAuthenticationDelay, long maxFailedAuthenticationDelay,
                                ScheduledExecutorService scheduledExecutor) {

        // Fields are final. Set in constructor.
        this.libraryRepository = libraryRepository;
        this.cryptoService = cryptoService;
        this.minFailedAuthenticationDelay = minFailedAuthenticationDelay;
        this.maxFailedAuthenticationDelay = maxFailedAuthenticationDelay;
        this.scheduledExecutor = (scheduledExecutor == null) ?
                new ScheduledThreadPoolExecutor(SCHEDULED_EXECUTOR_THREAD_POOL_SIZE) : scheduledExecutor;
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest httpRequest = (HttpServletRequest) request;
        HttpServletResponse httpResponse = (HttpServletResponse) response;

        logRequest(httpRequest);

        String pathInfo = httpRequest.getPathInfo();
        // Path info such as "/lib/abc/items" splits to ["", "lib", "abc", "items"] because of the
        // leading slash. The library id is therefore at index 2, and fewer than three parts means
        // there is no id.
        String[] parts = pathInfo.split("/");
        if (parts.length <= 2) {
            notFound(httpResponse);
            return;
        }

        String libraryId = parts[2];
        if (libraryId == null || ClsIdUtils.isInvalidId(libraryId)) {
            notFound(httpResponse);
            return;
        }

        // The id is converted to the library URI used as the repository key. An unpublished
        // library gets the same 404 as a missing one.
        LibraryEntity libraryModel = libraryRepository.findOne(UriUtils.toLibraryURI(libraryId));
        if (libraryModel == null || !libraryModel.isPublished()) {
            notFound(httpResponse);
            return;
        }

        PublishInfo.AuthenticationMethod authenticationMethod = libraryModel.getPublishAuthenticationMethod();
        if (PublishInfo.AuthenticationMethod.NONE.equals(authenticationMethod)) {
            acceptAuth(httpRequest, httpResponse, chain);
        } else if (PublishInfo.AuthenticationMethod.BASIC.equals(authenticationMethod)) {
            String username = libraryModel.getPublishUserName();
            char[] expectedPassword = libraryModel.getPublishPassword();

            // A missing header, or one with no space between scheme and token, is denied; the
            // scheme word itself is not checked.
            String auth = httpRequest.getHeader(HttpHeaders.AUTHORIZATION);
            if (auth == null) {
                denyAuth(httpRequest);
                return;
            }

            int index = auth.indexOf(' ');
            if (index == -1) {
                denyAuth(httpRequest);
                return;
            }

            // The text after the first space is Base64-decoded as UTF-8 and split at the first
            // colon only, so a password may itself contain colons. "user:" gives ["user", ""] and
            // "user" gives ["user"].
            String[] credentials = StringUtils.splitPreserveAllTokens(
                    new String(Base64.decodeBase64(auth.substring(index)), Charsets.UTF_8),
                    ":",
                    2
            );

            // An empty decoded string yields no tokens and is denied.
            if (credentials.length == 0) {
                denyAuth(httpRequest);
                return;
            }

            if (username.equals(credentials[0])) {
                char[] clientPassword;
                if (credentials.length == 2) {
                    clientPassword = credentials[1].toCharArray();
                } else {
                    clientPassword = null;
                }

                // An empty or absent client password is accepted only when the library also stores
                // no password; if one is stored, control falls through to the denial below.
                if (ArrayUtils.isEmpty(clientPassword)) {
                    if (ArrayUtils.isEmpty(expectedPassword)) {
                        acceptAuth(httpRequest, httpResponse, chain);
                        return;
                    }
                } else {
                    // A password sent to a library with no stored password is rejected without
                    // calling the crypto service.
                    if (ArrayUtils.isEmpty(expectedPassword)) {
                        denyAuth(httpRequest);
                        return;
                    }
                    // The clear-text password is checked against the stored value with the crypto
                    // service's hash check, not compared directly.
                    if (cryptoService.checkHash(clientPassword, expectedPassword)) {
                        acceptAuth(httpRequest, httpResponse, chain);
                        return;
                    }
                }
            }

            // Reached on a wrong user name, a failed hash check, or an empty password where one is
            // stored.
            denyAuth(httpRequest);
        }
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        // Do nothing.
    }

    @Override
    public void destroy() {
        // Do nothing.
    }

    public long getMinFailedAuthenticationDelay() {
        return minFailedAuthenticationDelay;
    }

    public long getMaxFailedAuthenticationDelay() {
        return maxFailedAuthenticationDelay;
    }

    /**
     * Puts the request in async mode so doFilter can return while the response stays open. It then
     * schedules the 401 at a wait from min up to, but not including, max. With the defaults 1000
     * and 5000 and a random value of 0.5, the wait is floor(0.5 * 4000 + 1000) = 3000 ms.
     */
    private void denyAuth(HttpServletRequest httpRequest) throws IOException {
        AsyncContext context = httpRequest.startAsync();

        long timeRange = maxFailedAuthenticationDelay - minFailedAuthenticationDelay;
        long waitTime = (long) Math.floor(Math.random() * timeRange + minFailedAuthenticationDelay);

        AuthenticationDenialProcessor processor = new AuthenticationDenialProcessor(context);
        scheduledExecutor.schedule(processor, waitTime, TimeUnit.MILLISECONDS);
    }

    private void notFound(HttpServletResponse httpResponse) throws IOException {
        httpResponse.sendError(HttpServletResponse.SC_NOT_FOUND);
    }

    /**
     * Builds the request dump only when debug logging is on. The Authorization header is matched
     * case-insensitively and its value replaced by a placeholder, so credentials never reach the
     * log.
     */
    private void logRequest(HttpServletRequest httpRequest) {
        if (logger.isDebugEnabled()) {
            StringBuilder sb = new StringBuilder();
            sb.append("vcsp request from ").append(httpRequest.getRemoteHost()).append(LINE_SEPARATOR);
            sb.append(httpRequest.getMethod().toUpperCase());
            sb.append(" ").append(httpRequest.getRequestURL().toString());
            sb.append(LINE_SEPARATOR);
            sb.append("HEADERS:").append(LINE_SEPARATOR);
            Enumeration<String> headers = httpRequest.getHeaderNames();
            while(headers.hasMoreElements()) {
                String header = headers.nextElement();
                if (HttpHeaders.AUTHORIZATION.compareToIgnoreCase(header) == 0) {
                    sb.append("\t").append(header).append(": ").append("<secret>").append(LINE_SEPARATOR);
                } else {
                    sb.append("\t").append(header).append(": ").append(httpRequest.getHeader(header))
                            .append(LINE_SEPARATOR);
                }
            }

            logger.debug(sb.toString());
        }
    }

    /**
     * Passes the request on down the chain; any exception is logged with the request URL and
     * rethrown unchanged.
     */
    private void acceptAuth(HttpServletRequest httpRequest, HttpServletResponse httpResponse, FilterChain chain)
            throws IOException, ServletException {
        logger.debug("Authentication succeeded for request {}.", httpRequest.getPathInfo());
        try {
            chain.doFilter(httpRequest, httpResponse);
        } catch (Exception e) {
            logger.error("error handling request {}", httpRequest.getRequestURL().toString(), e);
            throw e;
        }
    }
}
