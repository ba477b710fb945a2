package net.torvibex.android.api;

/**
 * APIError
 *
 * Helpers for API error codes.
 *
 */

public class APIError
{

    /**
     * Tells whether the code is one of the given codes.
     * @param code Error code.
     * @param codes Codes to look for.
     * @return True if found.
     */
    public static boolean contains(int code, int[] codes)
    {

        for(int i : codes)
        {

            if(i == code)
            {
                return true;
            }

        }

        return false;

    }

}
