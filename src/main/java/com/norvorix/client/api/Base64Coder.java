package com.norvorix.client.api;

/**
 * Standard Base64, with no line breaks.
 */
public class Base64Coder {

    public static char[] encode(byte[] in) {
        return java.util.Base64.getEncoder().encodeToString(in).toCharArray();
    }
}
