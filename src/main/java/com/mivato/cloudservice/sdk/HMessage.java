/*
 * Parcelable that carries one string body as the argument and result of the binder calls. Callers
 * create it with createBodyMessage, and CREATOR rebuilds it from a parcel. Only the body is
 * parceled, so writeToParcel and the Parcel constructor must handle the same fields in the same
 * order.
 */
package com.mivato.cloudservice.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 自定义 消息报文 类
 *
 */
@SuppressWarnings("unused")
public class HMessage implements Parcelable, Cloneable {
    private String mBody;

    public static final Creator<HMessage> CREATOR = new Creator<HMessage>() {
        @Override
        public HMessage createFromParcel(Parcel source) {
            return new HMessage(source);
        }

        @Override
        public HMessage[] newArray(int size) {
            return new HMessage[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A null body is written and read back as null.
        dest.writeString(mBody);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    protected HMessage(Parcel source) {
        mBody = source.readString();
    }

    private HMessage(String body) {
        mBody = body;
    }

    private void setBody(String body) {
        this.mBody = body;
    }

    public String getBody() {
        return mBody;
    }

    public static HMessage createBodyMessage(String body) {
        return new HMessage(body);
    }
}
