// Stand-in for com.vk.api.sdk.auth.VKScope of the VK SDK for Android (3.x), which is not served.
package com.vk.api.sdk.auth;

public enum VKScope
{
    EMAIL, PHOTOS
}
