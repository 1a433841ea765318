/*
 * Turns a response body into text with the platform default charset, or into an empty string for
 * null.
 */
package com.pelleren.samsung.af.util;

public class StringUtil {
    public static String NewString(byte[] responseBody)
    {
        String response_text = "";
        try {
            if (responseBody != null)
                response_text = new String(responseBody);
        }
        catch(Exception e) {}

        return response_text;
    }
}
