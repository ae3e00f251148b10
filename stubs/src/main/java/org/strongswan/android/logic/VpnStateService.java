// Stand-in for strongSwan's VPN state service (org.strongswan.android.logic.VpnStateService):
// the bound service that holds the tunnel's state and tells its listeners of each change.
package org.strongswan.android.logic;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VpnStateService extends Service {

    private static final Logger logger = LoggerFactory.getLogger(VpnStateService.class);

    public enum State {
        DISABLED, CONNECTING, CONNECTED, DISCONNECTING
    }

    /** LoginFragment passes the ordinal to VpnMananger.connectFailure, so the order is fixed. */
    public enum ErrorState {
        NO_ERROR, AUTH_FAILED, PEER_AUTH_FAILED, LOOKUP_FAILED, UNREACHABLE, GENERIC_ERROR
    }

    public interface VpnStateListener {
        void stateChanged();
    }

    public class LocalBinder extends Binder {
        public VpnStateService getService() {
            return VpnStateService.this;
        }
    }

    // Static because callers read the state on the class; they stand for the one service's fields.
    private static State sState = State.DISABLED;
    private static ErrorState sError = ErrorState.NO_ERROR;
    private static final List<VpnStateListener> sListeners = new ArrayList<>();

    private final IBinder mBinder = new LocalBinder();

    @Override
    public void onCreate() {
        super.onCreate();
        // a new state service starts disabled, without error or listeners
        sState = State.DISABLED;
        sError = ErrorState.NO_ERROR;
        sListeners.clear();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public static State getState() {
        return sState;
    }

    public static ErrorState getErrorState() {
        return sError;
    }

    public void registerListener(VpnStateListener listener) {
        sListeners.add(listener);
    }

    public void unregisterListener(VpnStateListener listener) {
        sListeners.remove(listener);
    }

    /** Stops the daemon; the state goes to DISCONNECTING, then DISABLED without error. */
    public void disconnect() {
        stopService(new Intent(this, CharonVpnService.class));
        change(State.DISCONNECTING, null);
        change(State.DISABLED, ErrorState.NO_ERROR);
    }

    /**
     * Applies a change on the main thread and then notifies the listeners there, so each listener
     * sees the state of that change. A null argument leaves that part as it is.
     */
    static void change(final State state, final ErrorState error) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (state != null) {
                    sState = state;
                }
                if (error != null) {
                    sError = error;
                }
                logger.info("state {}, error {}", sState, sError);
                // a copy, as listeners unregister themselves while being notified
                for (VpnStateListener listener : new ArrayList<>(sListeners)) {
                    listener.stateChanged();
                }
            }
        });
    }
}
