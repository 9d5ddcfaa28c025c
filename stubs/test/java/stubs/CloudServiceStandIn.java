/*
 * Stand-in for the cloud service app (package com.mivato.cloudservice): it keeps each joined
 * client's callback under its package name and sends it the messages that arrive for that app.
 */
package stubs;

import android.os.IBinder;
import android.os.RemoteException;

import com.mivato.cloudservice.aidl.IHttpCallback;
import com.mivato.cloudservice.aidl.IMivatoCloudService;
import com.mivato.cloudservice.sdk.HMessage;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CloudServiceStandIn extends IMivatoCloudService.Stub {
    private final Map<String, IHttpCallback> mClients = new ConcurrentHashMap<>();

    @Override
    public void join(IBinder client, String packageName, IHttpCallback callback) {
        mClients.put(packageName, callback);
    }

    @Override
    public void leave(String packageName) {
        mClients.remove(packageName);
    }

    /** Sends body to the client of packageName and returns its reply. */
    public HMessage send(String packageName, String body) throws RemoteException {
        IHttpCallback callback = mClients.get(packageName);
        if (callback == null) {
            throw new RemoteException("No client joined as " + packageName);
        }
        return callback.onHttpMessage(HMessage.createBodyMessage(body));
    }
}
