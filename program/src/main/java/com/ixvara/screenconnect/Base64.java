package com.ixvara.screenconnect;

/**
 * Standard Base64 text, as launch parameters and resource overrides carry it.
 */
public class Base64 {
    private Base64() {
    }

    public static byte[] decode(String text) {
        return java.util.Base64.getMimeDecoder().decode(text);
    }
}
