/*
 * Reversibly scrambles strings by XOR-ing their bytes with a repeating key and wrapping the result
 * in Base64; decode undoes both steps in the opposite order and needs the same key.
 */
package com.elravo.cloudraiders;

import com.elravo.cloudraiders.util.Base64;

public class Utilz {

  public String encode(String text, String key) {
    return base64Encode(xorWithKey(text.getBytes(), key.getBytes()));
  }

  public String decode(String text, String key) {
    return new String(xorWithKey(base64Decode(text), key.getBytes()));
  }

  /**
   * Key bytes repeat cyclically, so a 3-byte key covers text bytes 0,1,2,0,1,2 and so on; an empty
   * key makes the modulo throw ArithmeticException.
   */
  private byte[] xorWithKey(byte[] text, byte[] key) {
    byte[] out = new byte[text.length];
    for (int i = 0; i < text.length; ++i) {
      out[i] = (byte) (text[i] ^ key[i % key.length]);
    }
    return out;
  }

  // base 64

  private byte[] base64Decode(String str) {
    try {
      return Base64.decode(str);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  private String base64Encode(byte[] data) {
    return Base64.encode(data).replaceAll("\\s", "");
  }
}
