/*
 * Static helpers for a reversible text encoding, plus thread-id and MD5 hex helpers. The encoding
 * XORs bytes with a key joined from four static parts in the order 3, 2, 1, 4, then wraps the
 * result in Base64 and URL encoding. Decode peels these layers off in reverse order, and the
 * URLSafe variants add one more URL-encoding layer around Encode and Decode. Every string method
 * catches exceptions and returns an empty string, so callers get "" both on failure and for empty
 * input.
 */
package com.jalnolix.gsservices.utils;

import android.util.Base64;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.security.MessageDigest;

public class GSUtils {
    private static String keyPart1 = "YOUR_KEY_PART_1";
    private static String keyPart2 = "YOUR_KEY_PART_2";

    private static String keyPart3 = "YOUR_KEY_PART_3";
    private static String keyPart4 = "YOUR_KEY_PART_4";

    /**
     * Undoes Encode's layers in reverse: URL-decode, strip trailing '=', Base64-decode, then XOR
     * byte i with key byte i % keyLength and append one char per byte. The key must be joined in
     * the same part order Encode uses. The decoded text is written to the debug log.
     */
    public static String Decode(String encodedMessage)
    {
        try {
            String bufEncodedMessage = URLDecoder.decode(encodedMessage, "UTF-8");
            // Removes every trailing '=' before Base64 decoding, and the length check stops the
            // loop on an empty string.
            while (bufEncodedMessage.length() > 0 && bufEncodedMessage.endsWith("="))
            {
                bufEncodedMessage =  bufEncodedMessage.substring(0, bufEncodedMessage.length()-1);
            }

            byte[] data = Base64.decode(bufEncodedMessage, Base64.DEFAULT);
            String key = keyPart3 + keyPart2 + keyPart1 + keyPart4;
            byte[] keyBytes = key.getBytes();
            StringBuffer decoded = new StringBuffer();
            for (int i = 0; i < data.length; ++i) {
                char ch = (char) data[i];
                // The key bytes repeat in a cycle: with a 10-byte key, data byte 12 is XORed with
                // key byte 2.
                int keyPosition = i % keyBytes.length;
                char dec = (char) ((char)ch ^ (char)keyBytes[keyPosition]);
                decoded.append( (char) dec );
            }
            String out = decoded.toString();
            GSLogger.d("" + out);
            return out;
        }
        catch (Exception ex)
        {
            GSLogger.d("!!!! D FAIL: " + ex.getMessage() + " / ");
        }
        return "";
    }

    /**
     * Counterpart of EncodeURLSafe. After Decode removes the XOR and Base64 layers, one more
     * URL-decode undoes the URL-encoding EncodeURLSafe applied before encoding.
     */
    public static String DecodeURLSafe(String encodedMessage)
    {
        try
        {
            String decode1 = Decode(encodedMessage);
            return URLDecoder.decode(decode1, "UTF-8");
        }
        catch (Exception ex)
        {
            GSLogger.e("DecodeURLSafe: exception: " + ex.getMessage());
        }
        return "";
    }

    /**
     * Takes the platform-default-charset bytes and XORs each with the cycling key. It
     * Base64-encodes them with DEFAULT flags, which can insert line breaks, then URL-encodes so
     * breaks and '+' survive in a query string. The result is logged at debug level.
     */
    public static String Encode(String data)
    {
        try
        {
            byte[] dataBytes = data.getBytes();
            String key = keyPart3 + keyPart2 + keyPart1 + keyPart4;
            byte[] keyBytes = key.getBytes();

            // The buffer holds exactly one byte per input byte, so array() returns only the XORed
            // bytes with no slack.
            ByteBuffer byteBuf = ByteBuffer.allocate(dataBytes.length);
            for (int i = 0; i < dataBytes.length; ++i) {
                char ch = (char) dataBytes[i];
                int keyPosition = i % keyBytes.length;
                char enc = (char) ((char)ch ^ (char)keyBytes[keyPosition]);
                byteBuf.put((byte)enc);
            }

            byte[] encByte = byteBuf.array();

            String outString = Base64.encodeToString(encByte, Base64.DEFAULT);
            String encode = URLEncoder.encode(outString, "UTF-8");
            GSLogger.d("" + encode);
            return encode;
        }
        catch (Exception ex)
        {
            GSLogger.d("!!!! D FAIL: " + ex.getMessage() + " / ");
        }
        return "";
    }

    /**
     * URL-encodes the plain text first, so Encode only ever XORs ASCII characters. Reversing it
     * needs DecodeURLSafe, which undoes both URL layers.
     */
    public static String EncodeURLSafe(String decode)
    {
        try
        {
            String decode1 = URLEncoder.encode(decode, "UTF-8");
            return Encode(decode1);
        }
        catch (Exception ex)
        {
            GSLogger.e("EncodeURLSafe: exception: " + ex.getMessage());
        }
        return "";
    }

    public static long GetCUrrenntThreadID()
    {
        return Thread.currentThread().getId();
    }

    /**
     * Produces 32 lowercase hex characters from the default-charset bytes. Each byte is masked to
     * 0–255 and left-padded to two digits, so 0x0A becomes "0a", not "a". Any exception, including
     * a null source, gives an empty string.
     */
    public static String GetMD5Hash(String source)
    {
        MessageDigest messageDigest = null;
        try {
            messageDigest = MessageDigest.getInstance("MD5");
        //Create MD5 Hash
            messageDigest.update(source.getBytes());
        byte messageDigestMD5[] = messageDigest.digest();

        //Create Hex String
        StringBuilder hexString = new StringBuilder();
        for (byte aMessageDigest : messageDigestMD5) {
                String h = Integer.toHexString(0xFF & aMessageDigest);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
        }
        return hexString.toString();
        }
        catch (Exception ex)
        {
        }
        return  "";
    }

}
