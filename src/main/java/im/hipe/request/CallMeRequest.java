package im.hipe.request;

import im.hipe.model.OkResponse;

import org.jetbrains.annotations.NotNull;

/**
 * Asks the server to call the given number. Unlike most requests here, it sends no stored token.
 */
public class CallMeRequest extends BaseRequest<OkResponse, Hipe>
{
    private String mPhoneNumber;

    public CallMeRequest(@NotNull String phoneNumber)
    {
        super(OkResponse.class, Hipe.class);
        // Null is rejected at construction, so the request can never be sent without a number.
        if (phoneNumber == null)
        {
            throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", new Object[] { "phoneNumber", "im/hipe/request/CallMeRequest", "<init>" }));
        }
        mPhoneNumber = phoneNumber;
    }

    @Override
    public OkResponse loadDataFromNetwork() throws Exception
    {
        return getService().requestCall(mPhoneNumber);
    }
}
