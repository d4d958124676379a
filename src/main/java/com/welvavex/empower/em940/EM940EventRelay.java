/*
 * Adapts the remote IEM940EventListener binder interface to the client's EM940EventListener. Each
 * incoming binder call captures its int argument and posts a runnable to the relay's current
 * handler, so client code runs on that handler's thread rather than the binder thread. Exceptions
 * from client code are caught and logged with their message only, so they never reach the remote
 * caller.
 */
package com.welvavex.empower.em940;

import android.os.Handler;
import android.util.Log;

import com.welvavex.empower.em940.internal.IEM940EventListener;

class EM940EventRelay extends AbstractRelay<IEM940EventListener, EM940EventListener> {
    private static final String TAG = "EM940EventRelay";
    
    EM940EventRelay(EM940EventListener listener, Handler handler) {
        super(listener, handler);
    }

    /**
     * Each relay has one stub. EM940Device registers it remotely and checks its liveness before
     * reusing the relay, so reuse keeps the same binder identity.
     */
    private final IEM940EventListener.Stub mStub = new IEM940EventListener.Stub() {

        @Override
        public void onBytesAvailable(final int numBytes) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        getListener().onBytesAvailable(numBytes);
                    } catch (Exception e) {
                        Log.e(TAG, "Exception while calling client code: " + e.getMessage());
                    }
                }
            };
            // The handler is read under the relay's lock at post time. A handler swapped by
            // replaceHandler applies only to events that arrive afterwards; runnables already
            // posted still run on the old handler.
            getHandler().post(runnable);
        }

        @Override
        public void onLineStatusChanged(final int lineStatus) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        getListener().onLineStatusChanged(lineStatus);
                    } catch (Exception e) {
                        Log.e(TAG, "Exception while calling client code: " + e.getMessage());
                    }
                }
            };    
            getHandler().post(runnable);
        }
        
        @Override
        public void onModemStatusChanged(final int modemStatus) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        getListener().onModemStatusChanged(modemStatus);
                    } catch (Exception e) {
                        Log.e(TAG, "Exception while calling client code: " + e.getMessage());
                    }
                }
            };
            getHandler().post(runnable);
        }
    };

    @Override
    public IEM940EventListener getStub() {
        return mStub;
    }
}
