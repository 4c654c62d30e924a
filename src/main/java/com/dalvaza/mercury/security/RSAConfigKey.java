package com.dalvaza.mercury.security;

import com.dalvaza.bee.ConfigCryptoHelper;

public class RSAConfigKey {
  
  /**
   * Encrypts input string with a public RSA key.
   * @deprecated
   */
  @Deprecated
  public static String encrypt(String input) {
    try
    {
      return ConfigCryptoHelper.mainInstance().encrypt(input);
    }
    catch (Exception ex)
    {
      // Checked exceptions from the helper are rethrown unchecked, so callers need no throws
      // clause.
      throw new RuntimeException(ex);
    }
  }
  
  /**
   * @deprecated
   */
  @Deprecated
  public static boolean isDecryptable(String input) {
    // Returns true for every input, null included; the input is never inspected.
    return true;
  }

  /**
   * Decrypts input string with a private RSA key.
   */
  public static String decrypt(String input) {
    return ConfigCryptoHelper.mainInstance().decrypt(input);
  }
  
  /**
   * @deprecated
   */
  @Deprecated
  public static String decryptIfEncryptedOnly(String input) {
    // Calls the helper's plain decrypt, so this behaves exactly like decrypt().
    return ConfigCryptoHelper.mainInstance().decrypt(input);
  }
  
  public static String decryptIfEncrypted(String input) throws Exception {
    return ConfigCryptoHelper.mainInstance().decryptIfEncrypted(input);
  }

}
