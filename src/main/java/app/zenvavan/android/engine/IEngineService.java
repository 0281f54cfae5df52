/*
 * The binder interface of the engine's Shizuku user service, written as the aidl tool would
 * generate it from:
 *
 *   interface IEngineService {
 *       void destroy() = 16777114;   // Shizuku's own code for ending a user service
 *       void start(String token) = 1;
 *       boolean isStarted() = 2;
 *   }
 */
package app.zenvavan.android.engine;

public interface IEngineService extends android.os.IInterface {

    /** Local-side IPC implementation stub class. */
    public static abstract class Stub extends android.os.Binder implements IEngineService {
        private static final java.lang.String DESCRIPTOR = "app.zenvavan.android.engine.IEngineService";

        static final int TRANSACTION_destroy = 16777114;
        static final int TRANSACTION_start = android.os.IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_isStarted = android.os.IBinder.FIRST_CALL_TRANSACTION + 1;

        /** Construct the stub and attach it to the interface. */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an IEngineService interface, generating a proxy if needed.
         */
        public static IEngineService asInterface(android.os.IBinder obj) {
            if (obj == null) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof IEngineService) {
                return (IEngineService) iin;
            }
            return new IEngineService.Stub.Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags)
                throws android.os.RemoteException {
            java.lang.String descriptor = DESCRIPTOR;
            if (code >= android.os.IBinder.FIRST_CALL_TRANSACTION && code <= android.os.IBinder.LAST_CALL_TRANSACTION) {
                data.enforceInterface(descriptor);
            }
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(descriptor);
                    return true;
                }
                case TRANSACTION_destroy: {
                    this.destroy();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_start: {
                    java.lang.String token = data.readString();
                    this.start(token);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_isStarted: {
                    boolean result = this.isStarted();
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IEngineService {
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return mRemote;
            }

            public java.lang.String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void destroy() throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_destroy, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void start(java.lang.String token) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(token);
                    mRemote.transact(Stub.TRANSACTION_start, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean isStarted() throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                boolean result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_isStarted, data, reply, 0);
                    reply.readException();
                    result = (0 != reply.readInt());
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }
        }
    }

    /** Ends the user service's process (Shizuku sends this when it unbinds for good). */
    void destroy() throws android.os.RemoteException;

    /** Starts the engine with the app's token; later calls are ignored. */
    void start(java.lang.String token) throws android.os.RemoteException;

    boolean isStarted() throws android.os.RemoteException;
}
