/*
 * Defines a one-method Binder callback that carries a single string identifier across processes.
 * Stub is the receiving side: it registers itself under DESCRIPTOR, and onTransact reads the
 * string from the incoming Parcel and passes it to the subclass's onGetUdId. Proxy is the sending
 * side: it writes the interface token and the string, makes the transaction, and rethrows any
 * exception reported in the reply. asInterface picks between the two, returning the local object
 * when the binder is in the same process and wrapping it in a Proxy otherwise.
 */
package com.m4399.gamecenter.service.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ISdkTaskCallback extends IInterface {

    void onGetUdId(String udId) throws RemoteException;

    public abstract static class Stub extends Binder implements ISdkTaskCallback {

        /**
         * Written as the token by Proxy and checked by enforceInterface in the stub, so both ends
         * must use the same string.
         */
        private static final String DESCRIPTOR = "com.m4399.gamecenter.service.aidl.ISdkTaskCallback";

        /**
         * Proxy.onGetUdId and the switch in onTransact share this code; changing it on only one
         * side sends the call to the default branch.
         */
        static final int TRANSACTION_onGetUdId = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an ISdkTaskCallback interface, generating a proxy if
         * needed.
         */
        public static ISdkTaskCallback asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof ISdkTaskCallback))) {
                return ((ISdkTaskCallback) iin);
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
                case TRANSACTION_onGetUdId: {
                    // Rejects a parcel whose interface token differs from DESCRIPTOR before any
                    // argument is read.
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0;
                    _arg0 = data.readString();
                    this.onGetUdId(_arg0);
                    // Writes an empty exception header, so the proxy's readException returns
                    // normally.
                    reply.writeNoException();
                    return true;
                }
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements ISdkTaskCallback {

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
            public void onGetUdId(String udId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(udId);
                    mRemote.transact(Stub.TRANSACTION_onGetUdId, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
