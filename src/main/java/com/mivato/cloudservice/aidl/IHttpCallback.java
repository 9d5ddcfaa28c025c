/*
 * Binder interface through which a remote peer hands one HMessage to this process and gets one
 * HMessage back. The Stub side decodes an incoming transaction, calls onHttpMessage and writes the
 * result. The Proxy side does the reverse: it packs the argument and unpacks the reply. Both sides
 * encode a nullable message as an int flag, 1 for present and 0 for null, followed by the message
 * fields, so their write and read orders must stay in step.
 */
package com.mivato.cloudservice.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.mivato.cloudservice.sdk.HMessage;

/**
 * 微云服务 AIDL 后台回调 接口抽象层
 *
 */
public interface IHttpCallback extends IInterface {
    /**
     * Runs once per incoming transaction. Both the argument and the result may be null, and each
     * crosses the binder as a 0 flag.
     */
    HMessage onHttpMessage(HMessage message) throws RemoteException;

    public static abstract class Stub extends Binder implements IHttpCallback {
        /**
         * Proxy writes this token and onTransact checks it with enforceInterface, so both sides
         * must use the same string.
         */
        private static final String DESCRIPTOR = "com.mivato.cloudservice.aidl.IHttpCallback";
        static final int TRANSACTION_onHttpMessage = (IBinder.FIRST_CALL_TRANSACTION + 0);

        public Stub() {
            // Registering the descriptor lets asInterface hand back this object itself when caller
            // and implementation share a process.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IHttpCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            // A same-process binder yields the local Stub, so calls skip parceling; any other
            // binder is wrapped in a Proxy.
            IInterface o = binder.queryLocalInterface(DESCRIPTOR);
            if (o != null && o instanceof IHttpCallback) {
                return (IHttpCallback) o;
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
                case TRANSACTION_onHttpMessage:
                    // Rejects the call with an exception if the token the Proxy wrote does not
                    // match DESCRIPTOR.
                    data.enforceInterface(DESCRIPTOR);
                    HMessage requestMessage = null;
                    if (0 != data.readInt()) {
                        requestMessage = HMessage.CREATOR.createFromParcel(data);
                    }
                    HMessage responseMessage = onHttpMessage(requestMessage);
                    // The exception header goes first because the Proxy's readException consumes
                    // it before it reads the flag.
                    reply.writeNoException();
                    if (responseMessage != null) {
                        reply.writeInt(1);
                        responseMessage.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * 内部 Stub 的内部代理
         */
        private static class Proxy implements IHttpCallback {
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
            public HMessage onHttpMessage(HMessage message) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                HMessage _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (message != null) {
                        _data.writeInt(1);
                        message.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // Flags 0 make this a blocking call, so it returns only after the remote
                    // onTransact has written the reply.
                    mRemote.transact(TRANSACTION_onHttpMessage, _data, _reply, 0);
                    _reply.readException();
                    if (0 != _reply.readInt()) {
                        _result = HMessage.CREATOR.createFromParcel(_reply);
                    } else {
                        _result = null;
                    }
                } finally {
                    // Runs in finally, so both pooled parcels are returned even when transact or
                    // readException throws.
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
        }
    }
}
