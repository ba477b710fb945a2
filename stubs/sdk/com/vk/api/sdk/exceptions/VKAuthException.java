// Stand-in for com.vk.api.sdk.exceptions.VKAuthException of the VK SDK for Android (3.x), which is not served.
package com.vk.api.sdk.exceptions;

public class VKAuthException extends Exception
{

    private boolean canceled;

    public VKAuthException(boolean canceled)
    {
        super(canceled ? "Sign-in canceled" : "Sign-in failed");
        this.canceled = canceled;
    }

    public boolean isCanceled()
    {
        return canceled;
    }

}
