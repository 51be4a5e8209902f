package com.telnelio.ijump.service;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

/**
 * ResultReceiver passed to the services as the "result_receiver" extra. It hands each result to
 * an IReceiver together with the request code given here, so one IReceiver can tell its requests
 * apart. setReceiver(null) detaches it (e.g. in onDestroy); later results are then dropped.
 */
public class ServiceResultReceiver extends ResultReceiver {

    public interface IReceiver {
        void onReceiveResult(int requestCode, int resultCode, Bundle resultData);
    }

    /**
     * This is volatile because setReceiver may run on a different thread from the one the Handler
     * delivers results on.
     */
    private volatile IReceiver mReceiver;
    private final int mRequestCode;

    public ServiceResultReceiver(Handler handler, IReceiver receiver, int requestCode) {
        super(handler);
        mReceiver = receiver;
        mRequestCode = requestCode;
    }

    public ServiceResultReceiver(Handler handler, IReceiver receiver) {
        this(handler, receiver, 0);
    }

    /**
     * Results are delivered on the main thread.
     */
    public ServiceResultReceiver(IReceiver receiver) {
        this(new Handler(Looper.getMainLooper()), receiver, 0);
    }

    public void setReceiver(IReceiver receiver) {
        mReceiver = receiver;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        // Read the field once so that a setReceiver(null) from another thread between the check
        // and the call cannot turn into a NullPointerException.
        IReceiver receiver = mReceiver;
        if (receiver != null) {
            receiver.onReceiveResult(mRequestCode, resultCode, resultData);
        }
    }
}
