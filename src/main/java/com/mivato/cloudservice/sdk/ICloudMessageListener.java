package com.mivato.cloudservice.sdk;

/**
 * 用于接收并返回对 报文 的 回调 接口抽象层
 */
public interface ICloudMessageListener {
    /**
     * Return null to send no reply message to the service.
     */
    HMessage onCloudMessage(HMessage message);
}
