package im.hipe.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.jetbrains.annotations.Nullable;

/**
 * Generic server reply: {@code {"ok":true}} on success, or {@code {"ok":false,"error":{…}}}. Error
 * bodies of non-2xx responses are parsed into this class too.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class OkResponse {
    @JsonProperty("ok")
    private boolean mOk;
    @JsonProperty("error")
    private Error mError;

    public OkResponse() { }

    @JsonIgnore
    public boolean isOk() {
        return mOk;
    }

    /**
     * Null when the body has no "error" object.
     */
    @JsonIgnore
    @Nullable
    public Error getError() {
        return mError;
    }

    /**
     * The "error" object of a reply: a machine-readable code and a human-readable message.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Error {
        @JsonProperty("code")
        private String mCode;
        @JsonProperty("message")
        private String mMessage;

        public Error() { }

        /**
         * For example "API_Rejected".
         */
        @JsonIgnore
        public String getCode() {
            return mCode;
        }

        @Override
        public String toString() {
            return "Error{code=" + mCode + ", message=" + mMessage + "}";
        }
    }
}
