package im.hipe.service;

import android.app.Application;
import android.content.Context;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.octo.android.robospice.SpiceService;
import com.octo.android.robospice.networkstate.NetworkStateChecker;
import com.octo.android.robospice.persistence.CacheManager;
import com.octo.android.robospice.persistence.exception.CacheCreationException;
import com.octo.android.robospice.persistence.retrofit.RetrofitObjectPersisterFactory;

import im.hipe.application.HipeApplication;

import retrofit.converter.JacksonConverter;

/**
 * RoboSpice service for local work (files, bitmaps, the offline copy of messages being sent). Its
 * cache keeps MessageRequest objects as JSON, and it needs no network.
 */
public class OfflineSpiceService extends SpiceService {

	@Override
	public CacheManager createCacheManager( Application application ) throws CacheCreationException {
		CacheManager cacheManager = new CacheManager();
		cacheManager.addPersister( new RetrofitObjectPersisterFactory( application,
				new JacksonConverter( new ObjectMapper() ), HipeApplication.getCache() ) );
		return cacheManager;
	}

	@Override
	protected NetworkStateChecker getNetworkStateChecker() {
		return new NetworkStateChecker() {

			@Override
			public boolean isNetworkAvailable( Context context ) {
				return true;
			}

			@Override
			public void checkPermissions( Context context ) {
			}
		};
	}
}
