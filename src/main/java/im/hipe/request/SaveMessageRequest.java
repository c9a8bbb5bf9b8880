/*
 * Wraps a MessageRequest in a spice request that makes no network call: loadDataFromNetwork just
 * hands back the object it was built with.
 */
package im.hipe.request;

import com.octo.android.robospice.request.SpiceRequest;

import im.hipe.model.MessageRequest;

import org.jetbrains.annotations.NotNull;

public class SaveMessageRequest extends SpiceRequest<MessageRequest> {
    private MessageRequest mMessageRequest;
    private String mCacheKey;

    public SaveMessageRequest(@NotNull MessageRequest messageRequest) {
        super(MessageRequest.class);
        if (messageRequest == null) throw new IllegalArgumentException("messageRequest can't be null");
        mMessageRequest = messageRequest;
    }

    @Override
    public MessageRequest loadDataFromNetwork() throws Exception {
        return mMessageRequest;
    }

    public String getCacheKey() {
        // The key is fixed on the first call from the current milliseconds, so later calls on the
        // same instance return the same key.
        if (mCacheKey == null) {
            mCacheKey = String.valueOf(System.currentTimeMillis());
        }
        return mCacheKey;
    }
}
