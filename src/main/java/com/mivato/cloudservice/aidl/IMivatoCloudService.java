/*
 * Binder interface a client uses to register with a remote service and to leave it. join sends the
 * client's binder, its package name and an IHttpCallback binder that the service can later use to
 * send messages back; leave sends only the package name. Proxy writes the arguments in a fixed
 * order, and the Stub's onTransact reads them back in that same order before calling the
 * implementation. Both calls block, and their reply carries only the exception header.
 */
package com.mivato.cloudservice.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * 微云服务 核心 AIDL 接口抽象层
 *
 */
public interface IMivatoCloudService extends IInterface {
    /**
     * callback may be null: it crosses as a null binder, and IHttpCallback.Stub.asInterface turns
     * it back into null on the receiving side.
     */
    void join(IBinder client, String packageName, IHttpCallback callback) throws RemoteException;

    void leave(String packageName) throws RemoteException;

    public static abstract class Stub extends Binder implements IMivatoCloudService {

        private static final String DESCRIPTOR = "com.mivato.cloudservice.aidl.IMivatoCloudService";

        /**
         * Proxy and onTransact must agree on both codes, because the code alone selects which
         * method runs.
         */
        static final int TRANSACTION_join = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_leave = (IBinder.FIRST_CALL_TRANSACTION + 1);

        public Stub() {
            // Lets asInterface return this object directly to callers in the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * 类型转换，把 IBinder 对象转换为 IMivatoCloudService 对象供客户端调用
         * @param binder The IBinder of the service
         * @return 同进程时返回本地对象，否则返回 IMivatoCloudService 的内部代理
         */
        public static IMivatoCloudService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface o = binder.queryLocalInterface(DESCRIPTOR);
            if (o != null && o instanceof IMivatoCloudService) {
                return (IMivatoCloudService) o;
            }
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_join:
                    data.enforceInterface(DESCRIPTOR);
                    // Reads client binder, package name and callback binder, the order Proxy.join
                    // writes them; Java's left-to-right argument evaluation keeps that order. A
                    // local callback is used as is, and a remote one goes through its Proxy.
                    join( data.readStrongBinder(), data.readString(), IHttpCallback.Stub.asInterface(data.readStrongBinder()) );
                    reply.writeNoException();
                    return true;
                case TRANSACTION_leave:
                    data.enforceInterface(DESCRIPTOR);
                    // The package name is the only argument, so it must match the string sent to
                    // join for the implementation to pair them.
                    leave( data.readString() );
                    reply.writeNoException();
                    return true;
            }
            // Codes other than these two fall through to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * 内部 Stub 的内部代理
         */
        private static class Proxy implements IMivatoCloudService {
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
            public void join(IBinder client, String packageName, IHttpCallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder(client);
                    _data.writeString(packageName);
                    // A null callback is sent as a null binder instead of being dereferenced.
                    _data.writeStrongBinder( (callback != null) ? callback.asBinder() : null );
                    mRemote.transact(TRANSACTION_join, _data, _reply, 0);
                    // Rethrows any exception the service reported while running join.
                    _reply.readException();
                } finally {
                    // Runs in finally, so the parcels go back to the pool even when the call
                    // fails.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void leave(String packageName) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(packageName);
                    mRemote.transact(TRANSACTION_leave, _data, _reply, 0);
                    // Rethrows any exception the service reported while running leave.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }

}
