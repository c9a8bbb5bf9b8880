package im.hipe.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * A started service whose worker thread calls {@link #onLoop()} over and over until
 * {@link #stop()}; then the service stops itself. Starting it again while the thread runs does
 * nothing.
 */
public abstract class LoopService extends Service {

	private final String mName;
	private Thread mThread;
	private volatile boolean mStopped;

	public LoopService( String name ) {
		mName = name;
	}

	@Override
	public int onStartCommand( Intent intent, int flags, int startId ) {
		synchronized ( this ) {
			if ( mThread == null || !mThread.isAlive() ) {
				mStopped = false;
				mThread = new Thread( new Runnable() {

					@Override
					public void run() {
						while ( !mStopped ) {
							onLoop();
						}
						stopSelf();
					}
				}, mName );
				mThread.start();
			}
		}
		return START_STICKY;
	}

	/**
	 * Ends the loop after the current pass.
	 */
	protected void stop() {
		mStopped = true;
	}

	/**
	 * One pass of the loop, on the worker thread.
	 */
	protected abstract void onLoop();

	@Override
	public void onDestroy() {
		stop();
		super.onDestroy();
	}

	@Override
	public IBinder onBind( Intent intent ) {
		return null;
	}
}
