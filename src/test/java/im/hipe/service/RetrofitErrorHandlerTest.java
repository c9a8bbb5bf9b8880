/*
 * Checks how RetrofitErrorHandler turns a RetrofitError into the exception that request listeners
 * receive. httpError wraps a body in a 400 response and passes it through the handler. The tests
 * check that a JSON error body becomes a HipeException carrying its code, a non-JSON body becomes
 * a plain SpiceException, and a network error becomes a NetworkException.
 */
package im.hipe.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.octo.android.robospice.exception.NetworkException;
import com.octo.android.robospice.persistence.exception.SpiceException;

import org.junit.Test;

import java.io.IOException;
import java.util.Collections;

import im.hipe.model.HipeException;
import im.hipe.model.OkResponse;
import retrofit.RetrofitError;
import retrofit.client.Header;
import retrofit.client.Response;
import retrofit.converter.Converter;
import retrofit.converter.JacksonConverter;
import retrofit.mime.TypedByteArray;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Server and network failures as the requests' listeners see them.
 */
public class RetrofitErrorHandlerTest {

    private final Converter mConverter = new JacksonConverter(new ObjectMapper());
    /**
     * The handler gets the same Jackson converter that built the error, so it can read the body
     * back with it.
     */
    private final RetrofitErrorHandler mHandler = new RetrofitErrorHandler(mConverter);

    private Throwable httpError(String body) {
        Response response = new Response(400, "Bad Request", Collections.<Header>emptyList(),
                new TypedByteArray("application/json", body.getBytes()));
        // The body is declared as OkResponse, as the login call would declare it.
        return mHandler.handleError(RetrofitError.httpError("http://127.0.0.1/api/auth/login/", response, mConverter, OkResponse.class));
    }

    @Test
    public void errorBodyBecomesHipeExceptionWithItsCode() {
        // The shape of the error reply: ok false and an error object with code and message. Only
        // the code is checked.
        Throwable error = httpError("{\"ok\":false,\"error\":{\"code\":\"API_AuthFailed\",\"message\":\"wrong password\"}}");
        assertTrue(error instanceof HipeException);
        assertEquals("API_AuthFailed", ((HipeException) error).getCode());
    }

    @Test
    public void otherFailures() {
        // A body that is not JSON still gives a SpiceException, but not a HipeException.
        Throwable error = httpError("<html>Bad gateway</html>");
        assertTrue(error instanceof SpiceException);
        assertFalse(error instanceof HipeException);
        error = mHandler.handleError(RetrofitError.networkError("http://127.0.0.1/api/dialogs/", new IOException("refused")));
        // A connection failure, with no response at all, gives RoboSpice's NetworkException.
        assertTrue(error instanceof NetworkException);
    }
}
