/*
 * Declares a cross-process control interface for a task: ask whether it is running, stop it,
 * request an identifier, and register or unregister ISdkTaskCallback listeners. Stub receives
 * calls, checks the interface token, reads arguments in the order Proxy wrote them, calls the
 * matching abstract method, and writes a no-exception header followed by any result. Proxy puts
 * each call into freshly obtained Parcels, makes a blocking transact with flags 0, rethrows remote
 * exceptions through readException, and recycles both parcels in finally. Only isTaskRunning
 * returns a value in its reply; getGameBoxUdId's reply holds only the exception header.
 */
package com.m4399.gamecenter.service.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ITaskBinder extends IInterface {

    boolean isTaskRunning() throws RemoteException;

    void stopRunningTask() throws RemoteException;

    void registerCallback(ISdkTaskCallback cb) throws RemoteException;

    void unregisterCallback(ISdkTaskCallback cb) throws RemoteException;

    void getGameBoxUdId() throws RemoteException;

    public abstract static class Stub extends Binder implements ITaskBinder {

        private static final String DESCRIPTOR = "com.m4399.gamecenter.service.aidl.ITaskBinder";

        /**
         * Codes run from FIRST_CALL_TRANSACTION+0 to +4; a peer built with a different order would
         * send a code to the wrong method.
         */
        static final int TRANSACTION_isTaskRunning = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_stopRunningTask = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_registerCallback = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_unregisterCallback = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_getGameBoxUdId = IBinder.FIRST_CALL_TRANSACTION + 4;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an ITaskBinder interface, generating a proxy if
         * needed.
         */
        public static ITaskBinder asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // A same-process binder comes back as the local object, so calls skip parceling; a
            // binder from another process gets a Proxy.
            if (((iin != null) && (iin instanceof ITaskBinder))) {
                return ((ITaskBinder) iin);
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_isTaskRunning: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result = this.isTaskRunning();
                    reply.writeNoException();
                    // Booleans cross as ints, 1 for true and 0 for false; the proxy treats any
                    // non-zero value as true.
                    reply.writeInt(((_result) ? (1) : (0)));
                    return true;
                }
                case TRANSACTION_stopRunningTask: {
                    data.enforceInterface(DESCRIPTOR);
                    this.stopRunningTask();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_registerCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    ISdkTaskCallback _arg0;
                    // The callback arrives as a raw binder and is wrapped by
                    // ISdkTaskCallback.Stub.asInterface, so a null binder gives a null callback
                    // and a remote one becomes a Proxy that calls back into the registering
                    // process.
                    _arg0 = ISdkTaskCallback.Stub.asInterface(data.readStrongBinder());
                    this.registerCallback(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_unregisterCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    ISdkTaskCallback _arg0;
                    // Each remote call builds a new Proxy here, so the object passed to
                    // unregisterCallback is not the instance registerCallback got; matching by
                    // object identity fails across processes, while the binder from asBinder()
                    // stays the same handle.
                    _arg0 = ISdkTaskCallback.Stub.asInterface(data.readStrongBinder());
                    this.unregisterCallback(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getGameBoxUdId: {
                    data.enforceInterface(DESCRIPTOR);
                    this.getGameBoxUdId();
                    reply.writeNoException();
                    return true;
                }
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements ITaskBinder {

            /**
             * Every call goes through this binder; asBinder returns it so the proxy itself can be
             * passed on in another call.
             */
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public boolean isTaskRunning() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Flags 0 make this a two-way call, and the calling thread blocks until the
                    // remote onTransact returns.
                    mRemote.transact(Stub.TRANSACTION_isTaskRunning, _data, _reply, 0);
                    // Must be read before the result, because the stub writes the exception header
                    // first.
                    _reply.readException();
                    _result = (0 != _reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void stopRunningTask() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_stopRunningTask, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void registerCallback(ISdkTaskCallback cb) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A null callback is sent as a null binder and reaches the stub's
                    // registerCallback as null.
                    _data.writeStrongBinder((((cb != null)) ? (cb.asBinder()) : (null)));
                    mRemote.transact(Stub.TRANSACTION_registerCallback, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void unregisterCallback(ISdkTaskCallback cb) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Same binder encoding as registerCallback, so the stub receives the
                    // callback's underlying binder.
                    _data.writeStrongBinder((((cb != null)) ? (cb.asBinder()) : (null)));
                    mRemote.transact(Stub.TRANSACTION_unregisterCallback, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void getGameBoxUdId() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getGameBoxUdId, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
