/*
 * Registers an account by sending the phone, SMS code and password to the server without any
 * stored token, returning the LoginResponse; the arguments are passed on as given.
 */
package im.hipe.request;

import im.hipe.model.LoginResponse;

public class RegisterRequest extends BaseRequest<LoginResponse, Hipe> {
    private String mPhone;
    private String mCode;
    private String mPassword;

    public RegisterRequest(String phone, String code, String password) {
        super(LoginResponse.class, Hipe.class);
        this.mPhone = phone;
        this.mCode = code;
        this.mPassword = password;
    }

    @Override
    public LoginResponse loadDataFromNetwork() throws Exception {
        return getService().register(mPhone, mCode, mPassword);
    }

}
