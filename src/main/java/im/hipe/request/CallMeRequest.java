/*
 * Asks the service to place a call to the given phone number and returns its OkResponse; unlike
 * most requests here, it sends no uid or token.
 */
package im.hipe.request;

import im.hipe.model.OkResponse;

import org.jetbrains.annotations.NotNull;

public class CallMeRequest extends BaseRequest<OkResponse, Hipe>
{
    private String mPhoneNumber;

    public CallMeRequest(@NotNull String phoneNumber)
    {
        super(OkResponse.class, Hipe.class);
        // Enforces the annotation at runtime, so a null number fails when the request is built,
        // not when it runs.
        if (phoneNumber == null)
        {
            throw new IllegalArgumentException("Argument for @NotNull parameter 'phoneNumber' of im/hipe/request/CallMeRequest.<init> must not be null");
        }
        mPhoneNumber = phoneNumber;
    }

    @Override
    public OkResponse loadDataFromNetwork() throws Exception
    {
        return getService().requestCall(mPhoneNumber);
    }
}
