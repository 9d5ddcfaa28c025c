package com.mivato.cloudservice.sdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.mivato.cloudservice.aidl.IHttpCallback;
import com.mivato.cloudservice.aidl.IMivatoCloudService;

/**
 * Mivato 微云服务 SDK 管理类 ( 绑定微服务，注册自己，回调数据等 )
 *
 */
@SuppressWarnings("unused")
public class MivatoCloudService {
    private static final String TAG = "MivatoCloudClient";

    private static final String SERVICE_PACKAGE = "com.mivato.cloudservice";
    private static final String SERVICE_ACTION ="com.mivato.cloudservice.aidl.IMivatoCloudService";

    /**
     * 用在 registerClient 构造里的 mContext 全局变量
     */
    private Context mContext = null;
    /**
     * 单例对象 静态变量
     */
    private static MivatoCloudService sInstance = null;
    /**
     * CloudService 核心 Binder 对象
     */
    private static IMivatoCloudService mMivatoCloudService = null;
    /**
     * 用在 register Client 里的 作为接收并返回对消息的回调接口抽象层
     */
    private ICloudMessageListener mListener = null;

    /**
     * 用在 构造函数里 的 客户端应用包名
     */
    private String mPackageName = null;

    /**
     * 消息报文主体 最大值 200K by Bytes
     */
    public static final int MAXSIZE = 200 * 1024;

    /**
     * 注册客户端，绑定微服务，使用微服务
     *
     * @param context : anywhere Activity or Service ... Applicative Context
     * @param listener : Interface ICloudMessageListener Callback
     */
    public static void registerClient(Context context, ICloudMessageListener listener) {
        // The context supplies both the package name and bindService, so it is required up front.
        if (null == context) {
            throw new NullPointerException("The context parameter cannot be null!");
        }
        // While an instance exists, later calls are ignored, including any with a different
        // listener.
        if (null == sInstance ) {
            sInstance = new MivatoCloudService(context, listener);
        }
    }

    /**
     * 注销客户端，解绑微服务，注销回调
     */
    public static void unregisterClient() {
        if (null == sInstance) {
            Log.w(TAG, "Unregister failed: MivatoCloudService is not register.");
            return;
        }
        // Until onServiceConnected runs there is nothing to leave, but the binding is still
        // released, so no join follows.
        if (null == mMivatoCloudService) {
            Log.w(TAG, "[" + sInstance.mPackageName + "] Mivato cloud service is not connected yet, unbinding only.");
        } else {
            try {
                // leave is sent while the binder is still bound. A RemoteException is only logged,
                // and unregistering continues.
                mMivatoCloudService.leave(sInstance.mPackageName);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        sInstance.mContext.unbindService(sInstance.mServiceConnection);
        Log.i(TAG, "[" + sInstance.mPackageName + "] Mivato cloud service success unregistered.");
        sInstance.mListener = null;
        sInstance.mContext = null;
        sInstance = null;
        mMivatoCloudService = null;
    }

    /**
     * Field initializers run before this body, so mServiceConnection and mCloudCallback already
     * exist when bindService uses them.
     */
    private MivatoCloudService(Context context, ICloudMessageListener listener) {
        mContext = context;
        mListener = listener;
        mPackageName = context.getPackageName();

        // Since Android 5.0, a service intent needs an explicit package to bind.
        Intent intent = new Intent(SERVICE_ACTION);
        intent.setPackage(SERVICE_PACKAGE);
        // Binding is asynchronous, so mMivatoCloudService stays null until onServiceConnected
        // runs.
        if (mContext.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE)) {
            Log.i(TAG, "[" + mPackageName + "] Mivato cloud service bind success.");
        } else {
            Log.e(TAG, "[" + mPackageName + "] Mivato cloud service bind failed!");
        }
    }

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.i(TAG, "[" + mPackageName + "] Mivato cloud service connected.");
            mMivatoCloudService = IMivatoCloudService.Stub.asInterface(service);
            try {
                // Sends the same package name that unregisterClient later passes to leave.
                mMivatoCloudService.join(service, mPackageName, mCloudCallback);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.i(TAG, "[" + mPackageName + "] Mivato cloud service disconnected.");
            // Releases this binding, so that it neither reconnects nor hears of a later death, and
            // clears the singleton so that a later registerClient binds again.
            mContext.unbindService(this);
            sInstance.mListener = null;
            sInstance.mContext = null;
            sInstance = null;
            mMivatoCloudService = null;
        }
    };

    private IHttpCallback mCloudCallback = new IHttpCallback.Stub() {
        @Override
        public HMessage onHttpMessage(HMessage message) {
            // After unregistering or a disconnect the listener is null, and the service receives a
            // null reply.
            if (null == mListener) {
                Log.w(TAG, "[" + mPackageName + "] ICloudMessageListener is unregister.");
                return null;
            }

            // 这里的 message 请求消息 在传输的过程中已经 序列化了
            HMessage respmessage = mListener.onCloudMessage(message);
            // Null responses and null bodies are returned without a size check.
            if (respmessage == null || respmessage.getBody() == null) {
                return respmessage;
            }

            // The limit counts bytes in the platform default charset, not characters. For example,
            // 102,400 three-byte characters make 307,200 bytes, which is over 204,800, so the
            // reply is replaced with null.
            if (respmessage.getBody().getBytes().length > MAXSIZE) {
                Log.e(TAG, "Size should be less than " + MAXSIZE +"B");
                return null;
            }
            return respmessage;
        }
    };

    /**
     * @return static IMivatoCloudService mMivatoCloudService
     */
    public static IMivatoCloudService getmMivatoCloudService() {
        return mMivatoCloudService;
    }
}
