package im.hipe.model;

import java.io.Serializable;

/**
 * What is needed to invite a temporary (not yet registered) recipient by SMS: the auth token the
 * server issued for them and their phone number. Client-only; passed in an Intent extra.
 */
public class SmsToken implements Serializable {
    private static final long serialVersionUID = 1L;

    public final String authToken;
    public final String phone;

    public SmsToken(String authToken, String phone) {
        this.authToken = authToken;
        this.phone = phone;
    }
}
