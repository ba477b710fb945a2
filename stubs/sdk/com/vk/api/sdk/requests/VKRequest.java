// Stand-in for com.vk.api.sdk.requests.VKRequest of the VK SDK for Android (3.x), which is not served.
package com.vk.api.sdk.requests;

import java.util.HashMap;

public class VKRequest<T>
{

    private String method;
    private HashMap<String, String> params = new HashMap<>();

    public VKRequest(String method, String version)
    {
        this.method = method;
    }

    public VKRequest<T> addParam(String name, String value)
    {
        params.put(name, value);
        return this;
    }

    public String getMethod()
    {
        return method;
    }

    public HashMap<String, String> getParams()
    {
        return params;
    }

}
