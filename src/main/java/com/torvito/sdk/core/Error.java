/*
 * Failure kinds carried in Result. Each resolves its message from a string resource through
 * ResourcesUtil, which must be initialized first.
 */
package com.torvito.sdk.core;

import com.torvito.sdk.R;
import com.torvito.sdk.util.ResourcesUtil;

public enum Error {
	OFFLINE(R.string.error_offline),
	NETWORK(R.string.error_network),
	DATA(R.string.error_data),
	EMPTY(R.string.error_empty);

	private final int mMessageId;

	Error(int messageId) {
		mMessageId = messageId;
	}

	public String getMessage() {
		return ResourcesUtil.getString(mMessageId);
	}
}
