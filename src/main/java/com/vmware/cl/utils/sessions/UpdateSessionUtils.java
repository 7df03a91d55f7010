package com.vmware.cl.utils.sessions;

import com.vmware.cl.sessions.update.UpdateSessionFile;
import com.vmware.cl.typeadapter.TypeAdapter;
import com.vmware.cl.utils.CertMessageConverter;
import com.vmware.cl.utils.transfer.TransferUtils;
import com.vmware.content.library.item.updatesession.PreviewWarningInfo;

import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Collection of helper methods to get update session values.
 */
public final class UpdateSessionUtils {

	/**
	 * Gets all the transfer error messages for the file.
	 */
	public static String getAllTargetErrorMessages(UpdateSessionFile updateSessionFile) {

		String errorMessage = StringUtils.EMPTY;

		// Add disk error message (if any)
		if (updateSessionFile.getTargetTransferError() != null) {
			errorMessage = TransferUtils.getTransferErrorMessage(updateSessionFile.getTargetTransferError());
		}

		// Append error messages for sub-files (if any)
		Set<String> subFiles = updateSessionFile.getSubFileSet();
		if (subFiles.isEmpty()) {
			return errorMessage;
		}

		// Each non-null sub-file error is appended in the set's iteration order and joined by ";
		// ". The separator is skipped while the message is still empty, so a file with no error of
		// its own starts with the first sub-file message. Every name in the set must resolve to a
		// sub-file.
		for (String subFileName : subFiles) {
			UpdateSessionFile subFile = updateSessionFile.getSubFile(subFileName);
			if (subFile.getTargetTransferError() != null) {
				if (StringUtils.isNotEmpty(errorMessage)) {
					errorMessage += "; ";
				}
				errorMessage += TransferUtils.getTransferErrorMessage(subFile.getTargetTransferError());
			}
		}

		return errorMessage;
	}

	/**
	 * Check if the update session file needs to be transferred to storage backing.
	 */
	public static boolean shouldTransferToStorageBacking(TypeAdapter typeAdapter, String srcFileName) {
		boolean transferToStorageBacking = true;
		// A null adapter means every file is transferred.
		if (typeAdapter != null && typeAdapter.isFileOptional(srcFileName)) {
			transferToStorageBacking = false;
		}
		return transferToStorageBacking;
	}

	/**
	 * Joins warning messages with single spaces and leaves no trailing space. The counter stands
	 * in for an index, which a set does not have. An empty set yields an empty string.
	 */
	public static String getErrMsgForNotAckedWarnings(Set<PreviewWarningInfo> notAckedWarnings) {
		StringBuilder sb = new StringBuilder();
		int numOfWarnings = notAckedWarnings.size();
		int counter = 0;
		for (PreviewWarningInfo previewWarningInfo : notAckedWarnings) {
			counter++;
			sb.append(CertMessageConverter.getPreviewWarningMessage(previewWarningInfo.getType()));
			if (counter < numOfWarnings) {
				sb.append(" ");
			}
		}
		return sb.toString();
	}
}
