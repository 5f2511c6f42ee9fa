/*
 * Binds to the Google Play services advertising-id service, waits for its binder on the calling
 * thread, then makes two raw Binder calls for the id and the limit-tracking flag before unbinding.
 * The ServiceConnection hands the binder over through a one-slot queue, and transact handles the
 * Parcel protocol for each call.
 */
package com.velsavan.core.util.adid;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Reads the advertising id from Google Play services' advertising-id service. Blocking: call it
 * off the main thread. Without Google Play services it throws.
 */
public class AdvertisingIdClient {
    private static final String GMS_PACKAGE = "com.google.android.gms";
    private static final String INTERFACE = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";

    public static final class AdInfo {
        private final String id;
        private final boolean limitAdTrackingEnabled;

        AdInfo(String id, boolean limitAdTrackingEnabled) {
            this.id = id;
            this.limitAdTrackingEnabled = limitAdTrackingEnabled;
        }

        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTrackingEnabled;
        }
    }

    public static AdInfo getAdvertisingIdInfo(Context context) throws Exception {
        // The connection callback is delivered on the main thread, so waiting for it there would
        // stall until the timeout.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Cannot be called from the main thread");
        }
        // Throws NameNotFoundException when Google Play services is not installed, before any
        // binding is attempted.
        context.getPackageManager().getPackageInfo(GMS_PACKAGE, 0);

        final LinkedBlockingQueue<IBinder> binders = new LinkedBlockingQueue<>(1);
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // offer never blocks; if the slot is already full, a second connection is dropped.
                binders.offer(service);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START");
        intent.setPackage(GMS_PACKAGE);
        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            throw new IOException("Google Play services connection failed");
        }
        try {
            // Waits at most 10 seconds, and null means the service never connected.
            IBinder binder = binders.poll(10, TimeUnit.SECONDS);
            if (binder == null) {
                throw new IOException("Google Play services did not answer");
            }
            Parcel reply = transact(binder, 1, false);
            String id = reply.readString();
            reply.recycle();
            // Each reply is recycled after it is read, because transact leaves that to the caller.
            reply = transact(binder, 2, true);
            boolean limited = reply.readInt() != 0;
            reply.recycle();
            return new AdInfo(id, limited);
        } finally {
            // Runs on success, timeout and remote failure alike, since bindService succeeded
            // above.
            context.unbindService(connection);
        }
    }

    /**
     * Code 1 is getId, code 2 isLimitAdTrackingEnabled (which takes a "paramBoolean" of 1).
     */
    private static Parcel transact(IBinder binder, int code, boolean withFlag) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(INTERFACE);
            if (withFlag) {
                data.writeInt(1);
            }
            binder.transact(code, data, reply, 0);
            // Rethrows an exception that the remote side wrote into the reply, before any result
            // is read.
            reply.readException();
            return reply;
        } catch (RemoteException | RuntimeException e) {
            // On failure the reply is recycled here, since it never reaches the caller; data is
            // recycled in every case.
            reply.recycle();
            throw e;
        } finally {
            data.recycle();
        }
    }
}
