// Stand-in for com.vk.api.sdk.auth.VKAccessToken of the VK SDK for Android (3.x), which is not served.
package com.vk.api.sdk.auth;

public class VKAccessToken
{

    private String email;

    public VKAccessToken(String email)
    {
        this.email = email;
    }

    public String getEmail()
    {
        return email;
    }

}
