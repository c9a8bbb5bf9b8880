package im.hipe.model;

import com.octo.android.robospice.persistence.exception.SpiceException;

import org.jetbrains.annotations.NotNull;

/**
 * Error reported by the server in the body of a non-2xx response, as
 * {@code {"ok":false,"error":{"code":"API_…"}}}. It reaches request listeners as the cause of a
 * NetworkException.
 */
public class HipeException extends SpiceException {

    @NotNull
    private final String mCode;

    /**
     * A null code is stored as "", so callers can switch on getCode() safely.
     */
    public HipeException(String code) {
        super("Server error: " + code);
        mCode = code == null ? "" : code;
    }

    /**
     * The server's error code, for example "API_RateLimit". Never null.
     */
    @NotNull
    public String getCode() {
        return mCode;
    }
}
