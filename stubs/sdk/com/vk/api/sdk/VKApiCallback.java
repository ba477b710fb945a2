// Stand-in for com.vk.api.sdk.VKApiCallback of the VK SDK for Android (3.x), which is not served.
package com.vk.api.sdk;

public interface VKApiCallback<T>
{
    void success(T result);

    void fail(Exception error);
}
