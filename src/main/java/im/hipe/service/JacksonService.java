/*
 * Configures the RoboSpice service that runs Retrofit requests against the Hipe interface with
 * Jackson conversion, the server URL from BuildConfig and HipeApplication's cache folder. Each
 * request gets a timestamp query parameter and an Accept-Language header taken from the app's
 * current locale, and errors go through RetrofitErrorHandler built with the service's converter.
 * DefaultRetryPolicy by default allows two retries 2500 ms apart and gives up at once when the
 * failure wraps a HipeException.
 */
package im.hipe.service;

import android.util.Log;

import com.octo.android.robospice.exception.NetworkException;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.retrofit.RetrofitJackson2SpiceService;
import com.octo.android.robospice.retry.RetryPolicy;

import im.hipe.BuildConfig;
import im.hipe.application.HipeApplication;
import im.hipe.model.HipeException;
import im.hipe.request.Hipe;

import java.io.File;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;

import roboguice.util.temp.Ln;

public class JacksonService extends RetrofitJackson2SpiceService {

	@Override
	protected RestAdapter.Builder createRestAdapterBuilder() {
		return super.createRestAdapterBuilder()
                .setLogLevel( HipeApplication.REQUEST_LOG_LEVEL )
                .setErrorHandler( new RetrofitErrorHandler( getConverter() ) )
                .setRequestInterceptor( new RequestInterceptor() {

					@Override
					public void intercept( RequestFacade request ) {
						request.addQueryParam( "timestamp",
								String.valueOf( System.currentTimeMillis() ) );
						String lang = HipeApplication.getInstance().getResources()
								.getConfiguration().locale.getLanguage();
						request.addHeader( "Accept-Language", lang );
					}
				} );
	}

	@Override
	public void onCreate() {
		super.onCreate();
		addRetrofitInterface( Hipe.class );
		// Lowers RoboSpice's own Ln logging to errors only.
		Ln.getConfig().setLoggingLevel( Log.ERROR );
	}

	@Override
	protected String getServerUrl() {
		return BuildConfig.serverUrl();
	}

	@Override
	public File getCacheFolder() {
		return HipeApplication.getCache();
	}

	public static class DefaultRetryPolicy implements RetryPolicy {

		public static final int DEFAULT_RETRY_COUNT = 2;
		public static final long DEFAULT_DELAY_BEFORE_RETRY = 2500;
		/**
		 * A multiplier of 1 keeps the delay constant, so every retry waits 2500 ms.
		 */
		public static final float DEFAULT_BACKOFF_MULT = 1f;

		private int retryCount = DEFAULT_RETRY_COUNT;
		private long delayBeforeRetry = DEFAULT_DELAY_BEFORE_RETRY;
		private float backOffMultiplier = DEFAULT_BACKOFF_MULT;

		public DefaultRetryPolicy() {
			this( DEFAULT_RETRY_COUNT, DEFAULT_DELAY_BEFORE_RETRY, DEFAULT_BACKOFF_MULT );
		}

		public DefaultRetryPolicy( int retryCount, long delayBeforeRetry, float backOffMultiplier ) {
			this.retryCount = retryCount;
			this.delayBeforeRetry = delayBeforeRetry;
			this.backOffMultiplier = backOffMultiplier;
		}

		@Override
		public int getRetryCount() {
			return retryCount;
		}

		@Override
		public void retry( SpiceException e ) {
			if ( e instanceof NetworkException ) {
				NetworkException networkException = (NetworkException) e;
				Throwable t = networkException.getCause();
				// A HipeException cause ends retrying by zeroing the count; any other failure uses
				// up one retry.
				if ( t instanceof HipeException ) {
					retryCount = 0;
					return;
				}
			}
			retryCount--;
			// The delay grows geometrically with backOffMultiplier and the cast truncates:
			// starting at 2500 ms with a multiplier of 1.5, the next delays are 3750 and then 5625
			// ms.
			delayBeforeRetry = (long) ( delayBeforeRetry * backOffMultiplier );
		}

		@Override
		public long getDelayBeforeRetry() {
			return delayBeforeRetry;
		}
	}
}
