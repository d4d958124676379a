package com.welvavex.empower.em940;

import android.os.Handler;
import android.os.IInterface;
import android.os.Looper;

/*
 * Quasi-abstract class used to manage relaying calls from remote callback IPC stubs to EM940 API
 * client code.
 */
abstract class AbstractRelay<S extends IInterface, L> {
    private final L mListener;
    /**
     * Guards mHandler, which replaceHandler may change while binder threads read it to post
     * callbacks.
     */
    private final Object mHandlerLock = new Object();
    private Handler mHandler;

    private AbstractRelay() {
        // Don't allow the default constructor to be called
        throw new UnsupportedOperationException();
    }

    /**
     * If no handler is given, callbacks go to the calling thread's looper, so a null handler is
     * only allowed on a thread that has a looper.
     */
    AbstractRelay(L listener, Handler handler) {
        Util.requireNonNull(listener, "listener is null!");
        mListener = listener;
        if (handler == null) {
            Looper callerLooper = Looper.myLooper();
            if (callerLooper == null) {
                throw new IllegalArgumentException(
                        "No handler given, and current thread has no looper!");
            }
            handler = new Handler(callerLooper);
        }
        mHandler = handler;
    }

    L getListener() {
        return mListener;
    }

    Handler getHandler() {
        synchronized (mHandlerLock) {
            return mHandler;
        }
    }

    /**
     * A null handler keeps the current one if it already runs on the caller's looper, and
     * otherwise binds to the caller's looper.
     */
    void replaceHandler(Handler newHandler) {
        synchronized (mHandlerLock) {
            if (newHandler == null) {
                if (mHandler.getLooper() == Looper.myLooper()) {
                    newHandler = mHandler;
                } else {
                    newHandler = new Handler(Looper.myLooper());
                }
            }
            mHandler = newHandler;
        }
    }

    /*
     * Calls the same post method on the internal Handler mHandler. This is to abstract away the
     * need to synchronize this class' implementation to safeguard getHandler():
     */
    boolean postToHandler(final Runnable r) {
        // The handler is read under the lock at each post, so a replaced handler applies from the
        // next callback on.
        return getHandler().post(r);
    }

    abstract S getStub();
}
