/*
 * Defines a Binder interface that tells a receiver to play, stop or toggle playback. A receiver
 * extends Stub and implements the three methods; onTransact checks the interface token and maps
 * each incoming transaction code to one of them. A sender gets an IAudioPlayCallback from
 * asInterface. That returns the local object in the same process, or wraps a remote binder in
 * Proxy. Each proxy call is one-way, writes only the token and carries no arguments or reply.
 */
package com.evrenia.player;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IAudioPlayCallback extends IInterface{
    void onPlay() throws RemoteException;
    void onStop() throws RemoteException;
    void onTogglePlay() throws RemoteException;

    abstract public static class Stub extends Binder implements IAudioPlayCallback{
        private static final String DESCRIPTOR = "com.evrenia.player.IAudioPlayCallback";

        /**
         * Construct the stub at attach it to the interface.
         */
        public Stub()
        {
            // Registers this object under DESCRIPTOR, so queryLocalInterface in the same process
            // returns it directly instead of a proxy.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an IAudioPlayCallback interface, generating a proxy if needed.
         */
        public static IAudioPlayCallback asInterface(IBinder obj)
        {
            if ((obj == null))
            {
                return null;
            }
            // A same-process binder yields the Stub itself. A remote binder yields null here and
            // is wrapped in a new Proxy on each call.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IAudioPlayCallback)))
            {
                return ((IAudioPlayCallback)iin);
            }
            return new IAudioPlayCallback.Stub.Proxy(obj);
        }

        @Override
        public IBinder asBinder()
        {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
        {
            switch (code)
            {
                case INTERFACE_TRANSACTION:
                {
                    // INTERFACE_TRANSACTION asks for the descriptor and is answered without
                    // checking a token.
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_onPlay:
                {
                    // enforceInterface throws SecurityException when the token written by the
                    // sender differs from DESCRIPTOR.
                    data.enforceInterface(DESCRIPTOR);
                    this.onPlay();
                    return true;
                }
                case TRANSACTION_onStop:
                {
                    data.enforceInterface(DESCRIPTOR);
                    this.onStop();
                    return true;
                }
                case TRANSACTION_onTogglePlay:
                {
                    data.enforceInterface(DESCRIPTOR);
                    this.onTogglePlay();
                    return true;
                }

                default:
                {
                    // Unknown codes, including the system's own transactions, fall back to
                    // Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        /**
         * Both sides must agree on these codes: Proxy sends them and onTransact dispatches on
         * them, as three consecutive values starting at FIRST_CALL_TRANSACTION.
         */
        static final int TRANSACTION_onPlay        = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_onStop        = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_onTogglePlay  = IBinder.FIRST_CALL_TRANSACTION + 2;

        private static class Proxy implements IAudioPlayCallback{
            private IBinder mRemote;

            Proxy(IBinder remote){ mRemote = remote; }

            @Override
            public IBinder asBinder() { return mRemote; }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void onPlay() throws RemoteException
            {
                Parcel data = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // FLAG_ONEWAY with a null reply makes transact return without waiting for the
                    // receiver, so its exceptions are not reported back to the caller.
                    mRemote.transact(Stub.TRANSACTION_onPlay, data, null, FLAG_ONEWAY);
                }
                finally
                {
                    // Recycling in finally returns the parcel to the pool even when transact
                    // throws.
                    data.recycle();
                }

            }
            @Override
            public void onStop() throws RemoteException
            {
                Parcel data = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_onStop, data, null, FLAG_ONEWAY);
                }
                finally
                {
                    data.recycle();
                }

            }
            @Override
            public void onTogglePlay() throws RemoteException
            {
                Parcel data = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_onTogglePlay, data, null, FLAG_ONEWAY);
                }
                finally
                {
                    data.recycle();
                }

            }
        }
    }
}
