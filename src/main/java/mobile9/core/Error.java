package mobile9.core;

import mobile9.R;
import mobile9.util.ResourcesUtil;

public enum Error {
    NETWORK(R.string.error_network),
    DATA(R.string.error_data),
    // A message that the backend sends, carried by the Result
    CUSTOM(R.string.error_data);

    private final int messageId;

    Error(int messageId) {
        this.messageId = messageId;
    }

    public String getMessage() {
        return ResourcesUtil.getString(messageId);
    }
}
