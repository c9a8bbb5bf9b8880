package im.hipe.request;

import im.hipe.model.OkResponse;

/**
 * Checks the SMS code sent to the phone; a wrong code comes back as API_Rejected.
 */
public class CheckCodeRequest extends BaseRequest<OkResponse, Hipe> {
    private String mPhone;
    private String mCode;

    public CheckCodeRequest(String phone, String code) {
        super(OkResponse.class, Hipe.class);
        this.mPhone = phone;
        this.mCode = code;
    }

    @Override
    public OkResponse loadDataFromNetwork() throws Exception {
        return getService().checkCode(mPhone, mCode);
    }
}
