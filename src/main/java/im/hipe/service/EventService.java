/*
 * Polls the server for events through its own Retrofit adapter and republishes them as local
 * broadcasts that EventBroadcastReceiver consumes. onCreate builds the adapter with 60-second
 * timeouts, a timestamp query parameter, a User-Agent header, and this class as error handler.
 * Each onLoop checks the static isStarted flag, reads the token from Storage, fetches events and
 * dispatches the DIALOG and DIALOG_UPDATE ones. handleError turns Retrofit failures into the
 * exception types onLoop tells apart, and those decide whether the next poll waits 50 seconds or
 * starts at once.
 */
package im.hipe.service;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.fenteren.libraries.utils.WHPLog;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.octo.android.robospice.exception.NetworkException;

import im.hipe.Constants;
import im.hipe.BuildConfig;
import im.hipe.Storage;
import im.hipe.application.HipeApplication;
import im.hipe.model.DialogObject;
import im.hipe.model.Event;
import im.hipe.model.EventList;
import im.hipe.model.HipeException;
import im.hipe.model.OkResponse;
import im.hipe.model.TokenObject;
import im.hipe.request.Hipe;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.jetbrains.annotations.NotNull;

import retrofit.ErrorHandler;
import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Client;
import retrofit.client.Request;
import retrofit.client.Response;
import retrofit.client.UrlConnectionClient;
import retrofit.converter.ConversionException;
import retrofit.converter.Converter;
import retrofit.converter.JacksonConverter;
import retrofit.mime.TypedInput;

public class EventService extends LoopService implements ErrorHandler {

	private static final String TAG = "hipe.EventService";

	private static final int RESPONSE_TIME_OUT = 60000; // 60 seconds
	/**
	 * Read by needStopPolling on every loop; once it is false, the next onLoop stops polling.
	 */
	public static boolean isStarted = false;

	private Hipe mRequestService;
	private Converter mConverter;
	private TokenObject mTokenObject;
	private boolean cancel = false;

	public EventService() {
		super( "EventService" );
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// handleError reuses this converter to parse error bodies; with WRITE_NULL_MAP_VALUES off,
		// null-valued map entries are dropped when request bodies are serialized.
		mConverter = new JacksonConverter( new ObjectMapper().configure(
				SerializationFeature.WRITE_NULL_MAP_VALUES, false ) );
		Client client = new UrlConnectionClient() {

			@Override
			protected HttpURLConnection openConnection( Request request ) throws IOException {
				HttpURLConnection connection = super.openConnection( request );
				connection.setConnectTimeout( RESPONSE_TIME_OUT );
				connection.setReadTimeout( RESPONSE_TIME_OUT );
				return connection;
			}
		};
		RestAdapter restAdapter = new RestAdapter.Builder().setServer( BuildConfig.serverUrl() )
				.setClient( client ).setConverter( mConverter )
				.setLogLevel( HipeApplication.REQUEST_LOG_LEVEL ).setErrorHandler( this )
				.setRequestInterceptor( new RequestInterceptor() {

					@Override
					public void intercept( RequestFacade request ) {
						// A current-millis timestamp query parameter makes each request URL differ
						// from the previous one.
						request.addQueryParam( "timestamp",
								String.valueOf( System.currentTimeMillis() ) );
						request.addHeader( "User-Agent", HipeApplication.getUserAgent() );
					}
				} ).build();
		mRequestService = restAdapter.create( Hipe.class );
		mTokenObject = Storage.instance.getTokenObject();
	}

	/**
	 * Stops polling.
	 */
	public void stopPolling() {
		stop();
		this.cancel = true;
	}

	private boolean needStopPolling() {
		return !isStarted;
	}

	@Override
	protected void onLoop() {
		if ( needStopPolling() ) {
			stopPolling();
		} else {
			// Network failures, server error codes and other exceptions each pause the loop for 50
			// seconds before the next poll; only NotAnsweredException skips the pause.
			try {
				TokenObject tokenObject = Storage.instance.getTokenObject();
				// The token is read afresh from Storage on each pass, so clearing it there stops
				// the service on the next pass.
				if ( tokenObject == null ) {
					Log.w( TAG, "token is null. Stopping..." );
					stop();
				} else {
					long uid = tokenObject.uid;
					String token = tokenObject.token;
					final EventList response = mRequestService.getEvents( uid, token );
					if ( response != null ) {
						handleResponse( response );
					}
				}
			} catch ( NetworkException ex ) {
				try {
					WHPLog.w( TAG, "", ex );
					Thread.sleep( 50000 );
				} catch ( Throwable th ) {
					WHPLog.e( TAG, "Error in Threar.sleep", th );
				}
			} catch ( NotAnsweredException ex ) {
				// no op. just recalling request
			} catch ( HipeException ex ) {
				String code = ex.getCode();
				Log.w( TAG, "Server error: code = " + code, ex );
				try {
					Thread.sleep( 50000 );
				} catch ( Throwable ignored ) {
				}
			} catch ( Exception ex ) {
				Log.w( TAG, "", ex );
				try {
					Thread.sleep( 50000 );
				} catch ( Throwable ignored ) {
				}
			}
		}
	}

	@Override
	public Throwable handleError( RetrofitError cause ) {
		Exception result = cause;
		if ( cause.isNetworkError() ) {
			result = new NetworkException( cause );
		} else {
			Throwable throwable = cause.getCause();
			if ( throwable instanceof ConversionException ) {
				throwable = throwable.getCause();
				// Comparing getClass matches JsonMappingException itself but not its subclasses;
				// such a body is reported as NotAnsweredException, which onLoop answers by polling
				// again at once.
				if ( throwable != null && throwable.getClass() == JsonMappingException.class ) {
					return new NotAnsweredException( cause );
				}
			}
			// Otherwise the error body is parsed as OkResponse and its error code becomes a
			// HipeException; with no body or an unparsable one, the original RetrofitError is
			// returned.
			Response response = cause.getResponse();
			if ( response != null ) {
				if ( response.getBody() != null ) {
					TypedInput body = response.getBody();
					OkResponse resp = null;
					try {
						resp = (OkResponse) mConverter.fromBody( body, OkResponse.class );
					} catch ( ConversionException ex ) {
						ex.printStackTrace();
					}
					if ( resp != null ) {
						result = new HipeException( resp.getError().getCode() );
					}
				}
			}
		}
		return result;
	}

	private static class NotAnsweredException extends IOException {

		private NotAnsweredException( Throwable cause ) {
			super( cause );
		}
	}

	/**
	 * Dispatches received events as local broadcasts.
	 * 
	 * @param eventList
	 *            response;
	 */
	private void handleResponse( @NotNull EventList eventList ) {
		Log.v( TAG, "handleResponse" );
		// Event types other than DIALOG and DIALOG_UPDATE are skipped.
		for ( Event event : eventList.events ) {
			switch ( event.getType() ) {
				case DIALOG:
					onNewDialog( event.event );
					break;
				case DIALOG_UPDATE:
					onDialogUpdated( event.event );
					break;
			}
		}
	}

	private void onNewDialog( @NotNull DialogObject dialog ) {
		// updateStatus runs before the dialog is put in the Intent, so receivers get the updated
		// status.
		dialog.updateStatus();
		Intent newDialogEvent = new Intent( Constants.ACTION_NEW_DIALOG );
		newDialogEvent.putExtra( Constants.EXTRA_DIALOG, dialog );
		LocalBroadcastManager.getInstance( getApplicationContext() )
				.sendBroadcast( newDialogEvent );
	}

	private void onDialogUpdated( @NotNull DialogObject dialog ) {
		dialog.updateStatus();
		Intent updateDialogEvent = new Intent( Constants.ACTION_DIALOG_UPDATED );
		updateDialogEvent.putExtra( Constants.EXTRA_DIALOG, dialog );
		LocalBroadcastManager.getInstance( getApplicationContext() ).sendBroadcast(
                updateDialogEvent );
	}

}
