package net.torvibex.android.utils;

import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Signatures
 *
 * It contains a collection of functions that generate values for signature parameters, that is, for
 * those network requests that must be confirmed by the server.
 *
 */

public class Signatures
{

    /**
     * Returns IP address.
     * @return IP address.
     */
    public static String getIPAddress()
    {
        return NetworkUtils.getIPAddress(true);
    }

    /**
     * Computes an MD5 hash.
     * @param value String to hash.
     * @return MD5 hash.
     */
    public static String md5(String value)
    {

        try
        {

            // getBytes uses the platform default charset. A null value throws
            // NullPointerException, which is not caught here.
            byte[] data = MessageDigest.getInstance("MD5").digest(value.getBytes());

            StringBuilder buffer = new StringBuilder();

            for (byte i : data)
            {
                // Adding 0x100 forces three hex digits, so substring(1,3) keeps a leading zero:
                // byte 0x0A gives "10a", then "0a". The result is 32 lowercase hex chars.
                buffer.append(Integer.toHexString(0x0100 + (i & 0x00FF)).substring(1, 3));
            }

            return buffer.toString();

        }

        catch (NoSuchAlgorithmException ex)
        {
            return null;
        }

    }

    /**
     * Performs Base64 encoding.
     * @param value String to encode.
     * @return Base64 string.
     */
    public static String base64Encode(String value)
    {

        try
        {
            // NO_WRAP leaves out line breaks. A null value is caught and gives null.
            return Base64.encodeToString(value.getBytes("UTF-8"), Base64.NO_WRAP);
        }

        catch(Exception ex)
        {
            return null;
        }

    }

    /**
     * Performs Base64 decoding.
     * @param value Base64 string.
     * @return Decoded string.
     */
    public static String base64Decode(String value)
    {

        try
        {

            // Invalid Base64 throws IllegalArgumentException, which is caught and gives null.
            byte[] data = Base64.decode(value, Base64.NO_WRAP);
            return new String(data, "UTF-8");

        }

        catch(Exception ex)
        {
            return null;
        }

    }

    /**
     * Returns the Accept-Language value.
     * @return Accept-Language value.
     */
    public static String getAcceptLanguage()
    {
        // A fixed value, independent of the device locale.
        return "en-US,en;q=0.8,ru;q=0.6,uk;q=0.4";
    }

    /**
     * Returns User-Agent.
     * @return User-Agent.
     */
    public static String getUserAgent()
    {
        // A fixed string, not taken from the device.
        return "Mozilla/5.0 (Linux; Android 7.1; Mi A1 Build/N2G47H) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/58.0.3029.83 Mobile Safari/537.36";
    }

}
