/*
 * Listens through LocalBroadcastManager for the new-dialog and dialog-updated broadcasts that
 * EventService sends, stores each dialog in Storage, then tells an optional DialogObserver.
 * register and unregister must alternate, tracked by isRegistered, and calling either twice in a
 * row throws. Storage is always updated before the observer hears of the dialog, so an observer
 * reading Storage already sees the change.
 */
package im.hipe.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import im.hipe.Constants;
import im.hipe.Storage;
import im.hipe.model.DialogObject;

import org.jetbrains.annotations.NotNull;

public class EventBroadcastReceiver extends BroadcastReceiver {

    private boolean isRegistered;
    private Context mContext;
    private DialogObserver mDialogObserver;

    public EventBroadcastReceiver( @NotNull Context context ) {
        super();
        // Only the application context is kept, so the receiver holds no reference to an Activity
        // or other short-lived context passed in.
        mContext = context.getApplicationContext();
    }

    public void register() {
        if ( isRegistered ) {
            throw new IllegalStateException( "Already registered!" );
        }
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction( Constants.ACTION_DIALOG_UPDATED );
        intentFilter.addAction( Constants.ACTION_NEW_DIALOG );
        LocalBroadcastManager.getInstance( mContext )
                .registerReceiver( this, intentFilter );
        isRegistered = true;
    }

    public void unregister() {
        if ( !isRegistered ) {
            throw new IllegalArgumentException( "Receiver is not registered!" );
        }
        LocalBroadcastManager.getInstance( mContext ).unregisterReceiver( this );
        isRegistered = false;
    }

    /**
     * Passing null detaches the observer; dialogs still reach Storage while none is set.
     */
    public void setDialogObserver( DialogObserver dialogObserver ) {
        mDialogObserver = dialogObserver;
    }

    @Override
    public void onReceive( Context context, Intent intent ) {
        String action = intent.getAction();
        DialogObject dialog;
        // Actions other than these two fall through and are ignored; both carry the dialog under
        // EXTRA_DIALOG, and a missing extra throws.
        switch ( action ) {
            case Constants.ACTION_NEW_DIALOG:
                dialog = intent.getParcelableExtra( Constants.EXTRA_DIALOG );
                if (dialog == null) {
                    throw new NullPointerException("Dialog is null");
                }
                onNewDialog( dialog );
                break;
            case Constants.ACTION_DIALOG_UPDATED:
                dialog = intent.getParcelableExtra( Constants.EXTRA_DIALOG );
                if (dialog == null) {
                    throw new NullPointerException("Dialog is null");
                }
                // Updates reach Storage and the observer as a new DialogObject built from the
                // received one, whereas new dialogs are passed on as received.
                onDialogUpdated( new DialogObject( dialog ) );
                break;
        }
    }

    private void onNewDialog( @NotNull DialogObject dialog ) {
        Storage.instance.addDialog( dialog );
        if ( mDialogObserver != null ) {
            mDialogObserver.onNewDialog( dialog );
        }
    }

    private void onDialogUpdated( @NotNull DialogObject dialog ) {
        Storage.instance.updateDialog( dialog );
        if ( mDialogObserver != null ) {
            mDialogObserver.onDialogUpdated( dialog );
        }
    }

    public interface DialogObserver {
        void onNewDialog( @NotNull DialogObject dialog );
        void onDialogUpdated( @NotNull DialogObject dialog );
    }

}
