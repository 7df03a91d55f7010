package com.vmware.cl.utils.transfer;

import com.vmware.cl.utils.file.ExtensionUtils;
import com.vmware.transfer.ItemType;
import com.vmware.transfer.TransferEndpoint;
import com.vmware.transfer.TransferEndpointState;
import com.vmware.transfer.TransferError;
import com.vmware.transfer.TransferItemState;
import com.vmware.transfer.TransferStatus;
import com.vmware.vcde.common.services.manifest.Manifest;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javax.net.ssl.SSLHandshakeException;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper class having utility methods related to Transfer Service SDK.
 */
public final class TransferUtils {

	private static final Logger logger = LoggerFactory.getLogger(TransferUtils.class);

	public static final String DISK_FILE_EXTENSION = ".vmdk";
	public static final String OVF_FILE_EXTENSION = ".ovf";
	public static final String MF_FILE_EXTENSION = ".mf";
	public static final String CERT_FILE_EXTENSION = ".cert";
	public static final String ISO_FILE_EXTENSION = ".iso";
	public static final String OVA_FILE_EXTENSION = ".ova";

	/** Source for items which are served over HTTP(S) */
	public static final URI HTTP_SERVED_ENDPOINT = URI.create("http:/");

	/**
	 * Transfer service URL scheme for endpoints that serve small textual resources, in which content is served in-memory (e.g. .ovf or .mf files
	 * etc.)
	 */
	public static final String TEXT_URI_SCHEME = "text";

	/** Source for items which are served as simple text */
	public static final URI TEXT_ENDPOINT = URI.create(TEXT_URI_SCHEME + ":/");

	/**
	 * Extensions are tested in the order disk, ovf, ova, mf, and anything else is FILE.
	 * enforceDiskAsFile turns a .vmdk into FILE.
	 */
	public static ItemType getTransferItemType(String fileName, boolean isOvaSupported, String libraryItemType, boolean enforceDiskAsFile) {
		assert fileName != null;
		if (matchesFileExtension(fileName, DISK_FILE_EXTENSION)) {
			return enforceDiskAsFile ? ItemType.FILE : ItemType.DISK;
		} else if (matchesFileExtension(fileName, OVF_FILE_EXTENSION)) {
			return ItemType.OVF;
		} else if (matchesFileExtension(fileName, OVA_FILE_EXTENSION)) {
			// An .ova becomes SOURCE_OVA only when OVA is supported and the library item type is
			// "ovf" in any case. The shorter overloads pass false and an empty type, so for them
			// an .ova is always FILE.
			return isOvaSupported && "ovf".equalsIgnoreCase(libraryItemType) ? ItemType.SOURCE_OVA : ItemType.FILE;
		} else if (matchesFileExtension(fileName, MF_FILE_EXTENSION)) {
			return ItemType.MANIFEST;
		}

		return ItemType.FILE;
	}

	public static ItemType getTransferItemType(String fileName, boolean enforceDiskAsFile) {
		return getTransferItemType(fileName, false, StringUtils.EMPTY, enforceDiskAsFile);
	}

	public static ItemType getTransferItemType(String fileName) {
		return getTransferItemType(fileName, false);
	}

	/**
	 * Performs a basic extension check using file extension.
	 * 
	 * @param fileName
	 * @param extension
	 *            required file extension
	 * @return true iff this file name matches the extension
	 */
	private static boolean matchesFileExtension(String fileName, String extension) {
		assert fileName != null;
		assert extension != null;

		// StringUtils.right returns the whole name when it is shorter than the extension, so
		// "vmdk" does not match ".vmdk". The comparison ignores case, so "disk.VMDK" matches.
		return extension.equalsIgnoreCase(StringUtils.right(fileName, extension.length()));
	}

	/**
	 * Computes the progress of TransferEndpointState as value in 0..100 range.
	 * 
	 * @param tes
	 *            endpoint state
	 * @return percentage of transfer completion 0 - transfer hasn't started 100 - transfer is complete
	 */
	public static int getTransferProgress(TransferEndpointState tes) {
		int progress = 0;

		Long size = tes.getSizeInBytes();
		if (size != null) {
			long transferred = tes.getBytesTransferred();
			// The result is truncated, not rounded: 999 of 1000 bytes gives 99. Nothing clamps it,
			// so transferred bytes beyond size yield more than 100.
			progress = (int) (((float) transferred / (float) size) * 100);
		}

		return progress;
	}

	/**
	 * Gets the transfer progress of TransferEndpointState as value in 0..100 range. It uses specified fallback {@code totalSize} in case the size isn't
	 * known.
	 * 
	 * @param tes
	 *            endpoint state
	 * @param totalSize
	 *            the number of bytes the file has
	 * @return percentage of transfer completion 0 - transfer hasn't started 100 - transfer is complete
	 */
	public static int getTransferProgress(TransferEndpointState tes, long totalSize) {
		Long size = tes.getSizeInBytes();
		if (size == null) {
			size = totalSize;
		}

		// Paranoia checking: Empty file should be reported 100% complete
		if (size == 0) {
			return 100;
		}

		int progress = 0;
		long transferred = tes.getBytesTransferred();
		// Overshoot is clamped: 3000 bytes reported against 2048 gives 100, not 146.
		if (transferred > size) {
			progress = 100;
		} else {
			progress = (int) (((float) transferred / (float) size) * 100);
		}

		return progress;
	}

	/**
	 * Simple helper to check if the transfer status indicates that the transfer is still in progress. Doesn't interpret what other statuses represent.
	 */
	public static boolean isInProgress(TransferStatus status) {
		// Any status other than DONE or ERROR, null included, counts as in progress.
		return !isTerminalStatus(status);
	}

	/**
	 * Simple helper to check if the transfer status indicates that the transfer has reached terminal state (DONE or ERROR) - i.e. no further work is
	 * expected.
	 * 
	 */
	public static boolean isTerminalStatus(TransferStatus status) {
		return TransferStatus.DONE.equals(status) || TransferStatus.ERROR.equals(status);
	}

	/**
	 * A a helper method to determine whether a transfer has started.
	 * 
	 * @param status
	 *            The status of the transfer.
	 * @return Whether the transfer has started.
	 */
	public static boolean hasTransferStarted(TransferStatus status) {
		// ERROR counts as not started, as does WAITING. Every other status, null included, counts
		// as started.
		return (!TransferStatus.ERROR.equals(status)) && (!TransferStatus.WAITING.equals(status));
	}

	/**
	 * Return a list of the transfers in the error state.
	 * 
	 * @param itemStates
	 *            The list of transfers.
	 * @return The list of failed transfers
	 */
	public static List<TransferItemState> getFailedItems(List<TransferItemState> itemStates) {
		Objects.requireNonNull(itemStates);
		// When nothing failed this is a shared immutable empty list, so callers must not add to
		// the result. A new list is allocated only on the first failure.
		List<TransferItemState> failedList = Collections.emptyList();
		for (TransferItemState tis : itemStates) {
			if (TransferStatus.ERROR.equals(tis.getStatus())) {
				if (failedList.isEmpty()) {
					failedList = new ArrayList<TransferItemState>();
				}
				failedList.add(tis);
			}
		}
		return failedList;
	}

	/**
	 * A helper method to determine whether a list of TransferItemStates finished successfully.
	 * 
	 * @param itemsState
	 *            The list of TransferItemState.
	 * @return Whether whether a list of TransferItemStates finished successfully.
	 */
	public static boolean isSuccessful(List<TransferItemState> itemsState) {
		assert itemsState != null;
		for (TransferItemState tis : itemsState) {
			if (!TransferStatus.DONE.equals(tis.getStatus())) {
				return false;
			}
		}

		// An empty list counts as successful.
		return true;
	}

	/**
	 * A helper method to construct an error message based on the list of TransferItemState.
	 * 
	 * @param itemsState
	 *            The list of TransferItemState.
	 * @return The error message describing the source and target errors of the items.
	 */
	public static String buildErrorMessage(List<TransferItemState> itemsState) {
		assert itemsState != null;
		StringBuilder sb = new StringBuilder();
		for (TransferItemState is : itemsState) {
			String itemName = is.getName();
			if (is.getSource() != null && is.getSource().getError() != null) {
				TransferError error = is.getSource().getError();
				sb.append(itemName).append(": source error: ").append(getTransferErrorMessage(error));
				sb.append("\r\n");
			}

			if (is.getTargets() != null) {
				for (TransferEndpointState tes : is.getTargets()) {
					TransferError error = tes.getError();
					if (tes.getError() != null) {
						sb.append(itemName).append(": target '").append(tes.getUri()).append("' error: ").append(getTransferErrorMessage(error));
						sb.append("\r\n");
					}
				}
			}
		}

		// Each error is one line ending in CRLF, and no errors yields an empty string.
		return sb.toString();
	}

	/**
	 * Attempt to execute an HTTP method on the client provided.
	 * 
	 * <p>
	 * If the request fails with {@link SSLHandshakeException} or {@link EOFException} it's retried a fixed number of times, waiting one second between
	 * retries, before giving up with a {@link RuntimeException}. Other errors are logged and rethrown without retry.
	 * 
	 * @param httpRequest
	 *            specific REST verb and resource URI specified by component for an underlying HTTP connection to be performed.
	 * @return the successful HttpResponse.
	 * @throws IOException
	 *             when the request fails with an I/O error other than the retried ones.
	 * @throws ClientProtocolException
	 *             in the case fo an HTTP protocol error.
	 */
	public static HttpResponse executeRequest(HttpClient client, HttpUriRequest httpRequest) throws IOException, ClientProtocolException {
		int retries = 3;
		boolean done = false;
		HttpResponse response = null;

		// -----------------------------------------------
		// Enter request retry loop
		// -----------------------------------------------
		while (retries-- >= 0) {
			try {
				response = client.execute(httpRequest);
				done = true;
			} catch (SSLHandshakeException ex) {
				logger.error("SSL error excuting http URL ({}): {}", httpRequest.getURI(), ex.getMessage());
				if (retries > 0) {
					done = false;
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						throw new RuntimeException("Failed to login", e);
					}
				} else {
					done = true;
					throw new RuntimeException("Failed to login", ex);
				}
			} catch (EOFException ex) {
				logger.error("Error excuting http URL ({}): {}", httpRequest.getURI(), ex.getMessage());
				if (retries > 0) {
					done = false;
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						throw new RuntimeException("Failed to login", e);
					}
				} else {
					done = true;
					throw new RuntimeException("Failed to login", ex);
				}
			}
			// No retry logic for FileNotFound and IO error
			catch (FileNotFoundException e) {
				logger.error("Error excuting http URL ({}): {}", httpRequest.getURI(), e.getMessage());
				throw e;
			} catch (IOException e) {
				logger.error("Error excuting http URL ({}): {}", httpRequest.getURI(), e.getMessage());
				throw e;
			} catch (RuntimeException e) {
				logger.error("Error excuting http URL ({}): {}", httpRequest.getURI(), e.getMessage());
				throw e;
			}
			if (done) {
				break;
			}
		}

		return response;
	}

	public static TransferEndpoint getHttpServedEndpoint() {
		TransferEndpoint result = new TransferEndpoint();
		result.setUri(HTTP_SERVED_ENDPOINT);
		return result;
	}

	public static List<TransferEndpoint> getHttpServedEndpointList() {
		TransferEndpoint endpoint = new TransferEndpoint();
		endpoint.setUri(HTTP_SERVED_ENDPOINT);
		return Collections.singletonList(endpoint);
	}

	/**
	 * Return statistics data related to progress of endpoints in specified list.
	 * 
	 * @param endpointsState
	 *            the endpoints state
	 * @return summarized transfer information
	 */
	public static StringBuilder getTransferEndpointStats(List<TransferEndpointState> endpointsState) {
		assert endpointsState != null;

		long targetsTotalSize = 0;
		long targetsTotalTransferred = 0;
		int targetsWaiting = 0;
		int targetsTransferring = 0;
		int targetsFailed = 0;
		int targetsDone = 0;
		int targetsValidating = 0;

		// If any target doesn't have "sizeInBytes" value set the sum is so too
		boolean knownTotalSize = true;

		// -----------------------------------------------
		// Summarize the target(s)
		// ----------------------------------------------
		for (TransferEndpointState endpoint : endpointsState) {
			Long endpointSizeInBytes = endpoint.getSizeInBytes();
			if (endpointSizeInBytes == null) {
				// Once any size is unknown the total stops accumulating and is shown as "?".
				// Transferred bytes and status counts still cover every endpoint.
				knownTotalSize = false;
			} else if (knownTotalSize) {
				targetsTotalSize += endpointSizeInBytes;
			}

			targetsTotalTransferred += endpoint.getBytesTransferred();

			TransferStatus targetStatus = endpoint.getStatus();
			if (TransferStatus.DONE.equals(targetStatus)) {
				targetsDone++;
			} else if (TransferStatus.ERROR.equals(targetStatus)) {
				targetsFailed++;
			} else if (TransferStatus.TRANSFERRING.equals(targetStatus)) {
				targetsTransferring++;
			} else if (TransferStatus.WAITING.equals(targetStatus)) {
				targetsWaiting++;
			} else if (TransferStatus.VALIDATING.equals(targetStatus)) {
				targetsValidating++;
			} else {
				assert false : "transfer server reported unknown endpoint status " + targetStatus;
			}
		}

		StringBuilder sb = new StringBuilder();

		String targetsSizeStr = knownTotalSize ? String.valueOf(targetsTotalSize) : "?";
		String targetsSizeStrHuman = knownTotalSize ? FileUtils.byteCountToDisplaySize(targetsTotalSize) : "?";
		// An empty list leaves both sums at 0; 0.0/0 is NaN, which casts to 0. Example: 512 of
		// 2048 bytes with one transferring target gives "512b/2048b (512 bytes/2 KB : 25%) - w:0
		// t:1 v:0 d:0 e:0".
		String targetsPercentage = knownTotalSize ? String.valueOf((int) (((double) targetsTotalTransferred / targetsTotalSize) * 100.0)) : "?";

		sb.append(targetsTotalTransferred).append("b/").append(targetsSizeStr).append("b");
		sb.append(" (").append(FileUtils.byteCountToDisplaySize(targetsTotalTransferred)).append("/").append(targetsSizeStrHuman);
		sb.append(" : ").append(targetsPercentage).append("%) - ");
		sb.append("w:").append(targetsWaiting).append(" t:").append(targetsTransferring).append(" v:").append(targetsValidating);
		sb.append(" d:").append(targetsDone).append(" e:").append(targetsFailed);
		return sb;
	}

	/**
	 * Return statistics data related to progress of specified transfer items.
	 * 
	 * @param itemsState
	 *            the transfer items state
	 * @return summarized transfer information
	 */
	public static StringBuilder getTransferStats(List<TransferItemState> itemsState) {
		int total = itemsState.size();
		List<TransferEndpointState> sources = new ArrayList<>(itemsState.size());
		List<TransferEndpointState> targets = new ArrayList<>();
		for (TransferItemState transferItemState : itemsState) {
			sources.add(transferItemState.getSource());
			// Each item's target list is added whole, so none may be null here. The source URI is
			// shown only when there is exactly one item.
			targets.addAll(transferItemState.getTargets());
		}

		StringBuilder sb = new StringBuilder();
		sb.append(total).append(" file(s)");

		sb.append(" | ");
		if (sources.size() == 1) {
			sb.append(" source [").append(sources.get(0).getUri()).append("]").append(": ");
		} else {
			sb.append(" source: ");
		}
		sb.append(getTransferEndpointStats(sources));

		sb.append(" | ");
		if (targets.size() == 1) {
			sb.append(" target [").append(targets.get(0).getUri()).append("]").append(": ");
		} else {
			sb.append(targets.size()).append(" target(s): ");
		}
		sb.append(getTransferEndpointStats(targets));
		return sb;
	}

	/**
	 * Build proper transfer error description string.
	 * 
	 * @param error
	 *            the transfer error
	 * @return the error description
	 */
	public static String getTransferErrorMessage(TransferError error) {
		// The error must not be null. An empty message yields the generic text even for a checksum
		// error; otherwise a checksum error also reports both checksums.
		if (StringUtils.isEmpty(error.getMessage())) {
			return "Unknown content transfer error.";
		}

		String errorMessage = error.getMessage();

		if (TransferError.Kind.CHECKSUM == error.getKind()) {
			errorMessage = String.format("%s: [actual checksum = %s; expected checksum = %s]", error.getMessage(), error.getActualChecksum(),
					error.getExpectedChecksum());
		}

		return errorMessage;
	}

	/**
	 * Checks if the endpoint contains small textual item of whose content is kept in-memory in the transfer service (like OVFs, manifests etc.)
	 * 
	 * @param state
	 *            the endpoint state
	 * @return true if the endpoint uses the text scheme
	 */
	public static boolean isTextEndpoint(TransferEndpointState state) {
		URI uri = state.getUri();
		// The endpoint URI must be non-null. The scheme match ignores case, so "TEXT:/x" also
		// counts.
		return TEXT_URI_SCHEME.equalsIgnoreCase(uri.getScheme());
	}

	/**
	 * Looks through the list of endpoint states and reads the in-memory .mf file if present.
	 * 
	 * @param targetStates
	 * @return {@link Manifest} instance or null if no such file is found
	 */
	public static Manifest getManifest(List<TransferEndpointState> targetStates) {
		Manifest manifest = null;

		if (targetStates == null) {
			return manifest;
		}

		for (TransferEndpointState state : targetStates) {
			if (isTextEndpoint(state) && ExtensionUtils.isManifestFile(state.getName())) {
				String manifestContent = state.getContent();
				if (StringUtils.isNotEmpty(manifestContent)) {
					// The first text .mf endpoint with non-empty content wins and later ones are
					// ignored. getBytes() encodes with the platform default charset.
					manifest = Manifest.fromBytes(manifestContent.getBytes());
					break;
				}
			}
		}

		return manifest;
	}

	/**
	 * Checks whether or not there are ongoing disk transfers in the specified status group.
	 * 
	 * @param transferItemStates
	 *            the status group
	 * @return fact whether at least one disk transfer is in progress.
	 */
	public static boolean isDiskTransferring(List<TransferItemState> transferItemStates) {
		if (CollectionUtils.isEmpty(transferItemStates)) {
			return false;
		}

		boolean isTransferring = false;
		for (TransferItemState item : transferItemStates) {
			String entryName = item.getName();

			if (item.getTargets() != null && !item.getTargets().isEmpty()) {
				// disk is assumed to be always on first position if present
				TransferEndpointState targetState = item.getTargets().get(0);
				// DONE and VALIDATING count here along with TRANSFERRING; only WAITING and ERROR
				// mean no disk activity. The disk test uses the item's name, not the target's.
				if (targetState != null && ExtensionUtils.isDiskFile(entryName) && item.getStatus() != TransferStatus.WAITING
						&& item.getStatus() != TransferStatus.ERROR) {
					isTransferring = true;
					break;
				}
			}

			// Sub-file targets are checked even when the item's own name is not a disk.
			if (isDiskTransferringForSubFile(item.getTargetEndpointStates())) {
				isTransferring = true;
				break;
			}
		}

		return isTransferring;
	}

	/**
	 * Checks whether or not there are ongoing disk transfers for sub files in the specified status group.
	 * 
	 * @param targetStates
	 *            target endpoints with transfer status group
	 * @return fact whether at least one disk transfer is in progress.
	 */
	public static boolean isDiskTransferringForSubFile(List<TransferEndpointState> targetStates) {
		if (CollectionUtils.isEmpty(targetStates)) {
			return false;
		}

		boolean isTransferring = false;
		for (TransferEndpointState state : targetStates) {
			String fileName = state.getName();
			// Same rule as for whole items: a disk whose status is anything but WAITING or ERROR
			// counts.
			if (ExtensionUtils.isDiskFile(fileName) && state.getStatus() != TransferStatus.WAITING && state.getStatus() != TransferStatus.ERROR) {
				isTransferring = true;
				break;
			}
		}

		return isTransferring;
	}

}
