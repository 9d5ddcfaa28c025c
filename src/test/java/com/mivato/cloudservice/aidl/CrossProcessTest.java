/*
 * Checks that the generated AIDL Proxy and Stub of IMivatoCloudService and IHttpCallback carry
 * calls and their arguments through a Parcel intact. asInterface is given a RemoteBinder, which is
 * not the Stub itself, so it returns the Proxy. The Proxy marshals each call into a transaction
 * that RemoteBinder forwards to the real Stub. Each test records what the implementation received
 * and compares it with what was sent.
 */
package com.mivato.cloudservice.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.mivato.cloudservice.sdk.HMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class CrossProcessTest {
    /** A binder that is not local, so asInterface gives the Proxy; it hands each call to the Stub's transact. */
    private static class RemoteBinder extends Binder {
        private final IBinder mStub;

        RemoteBinder(IBinder stub) {
            mStub = stub;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // transact on the Stub runs its own onTransact. That method unmarshals data, calls
            // join, leave or onHttpMessage, and writes any result into reply, which the Proxy then
            // reads.
            return mStub.transact(code, data, reply, flags);
        }
    }

    @Test
    public void joinAndLeaveReachTheServiceWithTheSameArguments() throws RemoteException {
        List<Object> calls = new ArrayList<>();
        IMivatoCloudService service = IMivatoCloudService.Stub.asInterface(new RemoteBinder(new IMivatoCloudService.Stub() {
            @Override
            public void join(IBinder client, String packageName, IHttpCallback callback) {
                // The assertion compares these with the original client and callback objects. The
                // callback comes out the same because its asInterface finds the local Stub in this
                // process.
                calls.addAll(asList("join", client, packageName, callback));
            }

            @Override
            public void leave(String packageName) {
                calls.addAll(asList("leave", packageName));
            }
        }));
        IBinder client = new Binder();
        IHttpCallback callback = new IHttpCallback.Stub() {
            @Override
            public HMessage onHttpMessage(HMessage message) {
                return message;
            }
        };

        // join and leave are void, so only the recorded list shows that both arrived, in order and
        // with their arguments.
        service.join(client, "com.example.app", callback);
        service.leave("com.example.app");
        assertEquals(asList("join", client, "com.example.app", callback, "leave", "com.example.app"), calls);
    }

    @Test
    public void httpMessageCarriesTheBodyBothWaysAndNullAsNull() throws RemoteException {
        List<HMessage> received = new ArrayList<>();
        IHttpCallback callback = IHttpCallback.Stub.asInterface(new RemoteBinder(new IHttpCallback.Stub() {
            @Override
            public HMessage onHttpMessage(HMessage message) {
                received.add(message);
                // Answering null with null lets the second call check that a null message travels
                // as null in both directions.
                return message == null ? null : HMessage.createBodyMessage("re: " + message.getBody());
            }
        }));

        // The reply "re: ping" shows that the message went over as "ping" and the new body came
        // back through the reply parcel.
        assertEquals("re: ping", callback.onHttpMessage(HMessage.createBodyMessage("ping")).getBody());
        assertEquals("ping", received.get(0).getBody());
        assertNull(callback.onHttpMessage(null));
        assertNull(received.get(1));
    }
}
