// Stand-in for com.vk.api.sdk.auth.VKAuthCallback of the VK SDK for Android (3.x), which is not served.
package com.vk.api.sdk.auth;

import com.vk.api.sdk.exceptions.VKAuthException;

public interface VKAuthCallback
{
    void onLogin(VKAccessToken token);

    void onLoginFailed(VKAuthException exception);
}
