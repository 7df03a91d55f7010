package com.vmware.cl.utils.transfer;

import com.vmware.cl.transfer.TransferSessionCleaner;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

/**
 * HTTP input stream implementation. Note: This stream delays resolving the URL and establishing HTTP connection until the very first read request is
 * received, upon which the corresponding operation is then delegated to the underlying HTTP entity stream.
 */
public class HttpInputStream extends InputStream {

	private final URI uri;
	private final URI transferSessionId;
	private final HttpClient httpClient;
	private final TransferSessionCleaner transferSessionCleaner;
	private InputStream httpStream;

	/**
	 * Constructs the stream instance using provided <var>uri</var> for resolution upon first read request.
	 * 
	 * @param uri
	 *            URI of the resource to read bytes from.
	 */
	public HttpInputStream(HttpClient httpClient, TransferSessionCleaner transferSessionCleaner, URI uri, URI transferSessionId) {
		this.uri = uri;
		this.httpClient = httpClient;
		this.transferSessionCleaner = transferSessionCleaner;
		this.transferSessionId = transferSessionId;
	}

	private void openUnderlyingStream() throws IOException {
		// Only the first call sends the GET; later calls reuse the entity stream. Any status other
		// than 200, including other 2xx codes, fails the read with an IOException.
		if (httpStream == null) {
			final HttpGet httpget = new HttpGet(uri);
			final HttpResponse response = httpClient.execute(httpget);
			if (HttpStatus.SC_OK != response.getStatusLine().getStatusCode()) {
				httpget.abort();
				throw new IOException("Request to " + uri + " failed. Status line: " + response.getStatusLine());
			}
			final HttpEntity httpEntity = response.getEntity();
			if (httpEntity == null) {
				httpget.abort();
				throw new IOException("Empty server response from " + uri);
			}
			httpStream = httpEntity.getContent();
		}
		assert (this.httpStream != null);
	}

	/**
	 * Causes the underlying HTTP request to be resolved and delegates to read the next byte of data.
	 * 
	 * @see InputStream#read()
	 */
	@Override
	public int read() throws IOException {
		openUnderlyingStream();
		return this.httpStream.read();
	}

	/**
	 * Causes the underlying HTTP request to be resolved and delegates to read some number of bytes into specified <var>buffer</var>.
	 * 
	 * @see InputStream#read(byte[])
	 */
	@Override
	public int read(byte b[]) throws IOException {
		openUnderlyingStream();
		return this.httpStream.read(b);
	}

	/**
	 * Causes the underlying HTTP request to be resolved and delegates to read some number of bytes into specified <var>buffer</var> at the specified
	 * <var>offset</var> capped at provided amount of bytes to read.
	 * 
	 * @see InputStream#read(byte[], int, int)
	 */
	@Override
	public int read(byte b[], int off, int len) throws IOException {
		openUnderlyingStream();
		return this.httpStream.read(b, off, len);
	}

	/**
	 * Causes the underlying HTTP request to be resolved and delegates to skip bypassing over provided amount of bytes.
	 * 
	 * @see InputStream#skip(long)
	 */
	@Override
	public long skip(long n) throws IOException {
		openUnderlyingStream();
		return this.httpStream.skip(n);
	}

	/**
	 * Causes the underlying HTTP request to be resolved and returns the available bytes to read before blocking.
	 * 
	 * @see InputStream#available()
	 */
	@Override
	public int available() throws IOException {
		// Even this call sends the request if it has not been sent yet.
		openUnderlyingStream();
		return this.httpStream.available();
	}

	/**
	 * Marking file stream is not supported.
	 */
	@Override
	public boolean markSupported() {
		return false;
	}

	/**
	 * Resetting file stream is not implemented by this implementation.
	 */
	@Override
	public synchronized void reset() throws IOException {
		// Callers are expected to check markSupported() first. This and mark() throw
		// AssertionError, not IOException.
		throw new AssertionError("Not implemented");
	}

	/**
	 * Marking file stream is not implemented by this implementation.
	 * 
	 * @see InputStream#mark(int)
	 */
	@Override
	public synchronized void mark(int readlimit) {
		throw new AssertionError("Not implemented");
	}

	/**
	 * Closes this input stream: releases the transfer session (if any), closes the underlying HTTP entity stream if it was opened and shuts down the
	 * connection manager of the HTTP client.
	 * 
	 * @see InputStream#close()
	 */
	@Override
	public void close() throws IOException {
		super.close();
		// Release failures are ignored so the HTTP stream below is still closed.
		try {
			if (this.transferSessionId != null) {
				this.transferSessionCleaner.releaseSession(this.transferSessionId);
			}
		} catch (Exception e) {
			// swallow silently
		}
		if (httpStream != null) {
			try {
				httpStream.close();
			} finally {
				// In finally so the client's connection manager is shut down even when closing the
				// entity stream throws. The client passed in cannot serve further requests after
				// this.
				httpClient.getConnectionManager().shutdown();
			}
			// Cleared so a later close neither closes the stream nor shuts down the client a
			// second time. The session release above still runs on every close.
			httpStream = null;
		}
	}

	public URI getTransferSessionId() {
		return this.transferSessionId;
	}
}
