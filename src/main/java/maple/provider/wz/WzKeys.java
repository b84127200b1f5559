package maple.provider.wz;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The wz keys used to decrypt the content of a package. Use
 * {@link WzKeys#getDefault(MapleRegion)} to fetch the default keys for a
 * region.
 */
public class WzKeys {

  // Placeholder: the real key bytes go at every fourth index (0, 4, ..., 124).
  private static final byte[] defaultKey = new byte[128];

  private final byte[] key;
  private final byte[] iv;

  private final byte[] trimmedKey;
  private final byte[] expandedIv;

  private byte[] mutableKey = new byte[0];
  private final Cipher mutableKeyCipher;

  /**
   * Creates the keys.
   *
   * @param iv
   *          The IV.
   * @param key
   *          The key.
   */
  public WzKeys(final byte[] iv, final byte[] key) {
    this.iv = iv;
    this.key = key;

    this.trimmedKey = trimKey(key);

    // The 4-byte IV repeated four times fills one 16-byte AES block, so iv must hold at least 4
    // bytes.
    this.expandedIv = new byte[16];
    for (int i = 0; i < this.expandedIv.length; i += 4) {
      this.expandedIv[i + 0] = iv[0];
      this.expandedIv[i + 1] = iv[1];
      this.expandedIv[i + 2] = iv[2];
      this.expandedIv[i + 3] = iv[3];
    }

    Cipher mutableKeyCipher = null;
    try {
      // If the cipher cannot be set up, the error is printed and the field stays null.
      mutableKeyCipher = Cipher.getInstance("AES/ECB/NoPadding");
      final SecretKeySpec skey = new SecretKeySpec(getTrimmedKey(), "AES");
      mutableKeyCipher.init(Cipher.ENCRYPT_MODE, skey);
    } catch (Exception e) {
      e.printStackTrace();
    }
    this.mutableKeyCipher = mutableKeyCipher;

    // Builds the first 4096 bytes of the mutable key up front.
    expandMutableKey(1);
  }

  /**
   * Creates a copy of this {@link WzKeys} instance.
   *
   * @return The copy of this instance.
   */
  @Override
  public WzKeys clone() {
    // The new instance rebuilds its mutable key from the same iv and key arrays; the arrays are
    // shared.
    return new WzKeys(iv, key);
  }

  /**
   * Gets the key.
   *
   * @return The key.
   */
  public byte[] getKey() {
    return key;
  }

  /**
   * Gets the IV.
   *
   * @return The IV.
   */
  public byte[] getIv() {
    return iv;
  }

  /**
   * Gets the trimmed key.
   *
   * @return The trimmed key.
   */
  public byte[] getTrimmedKey() {
    return trimmedKey;
  }

  /**
   * Gets the expanded IV.
   *
   * @return The expanded IV.
   */
  public byte[] getExpandedIv() {
    return expandedIv;
  }

  /**
   * Gets the default keys for the given region.
   *
   * @param region
   *          The region.
   * @return The default keys.
   */
  public static WzKeys getDefault(final MapleRegion region) {
    return new WzKeys(getIVByRegion(region), defaultKey);
  }

  /**
   * Gets the IV by a region.
   *
   * @param region
   *          The region.
   * @return The IV.
   */
  public static byte[] getIVByRegion(final MapleRegion region) {
    switch (region) {
      case GLOBAL:
        return new byte[] { 0x4D, 0x23, (byte) 0xC7, 0x2B };
      case SEA:
        return new byte[] { (byte) 0xB9, 0x7D, 0x63, (byte) 0xE9 };
      case SEA2:
        return new byte[] { 0x2E, 0x2B, 0x33, 0x01 };
      case BMS:
      case CLASSIC:
        return new byte[] { 0, 0, 0, 0 };
    }
    // Reached only for a region not listed above.
    return null;
  }

  /**
   * Gets the default key.
   *
   * @return The default key.
   */
  public static byte[] getDefaultKey() {
    return defaultKey;
  }

  /**
   * Trims the key to 32 bytes
   *
   * @param fullKey
   *          The fullKey to trim
   * @return The trimmed key.
   */
  private static byte[] trimKey(final byte[] fullKey) {
    // Takes every 16th byte into every 4th slot. For a 128-byte key, bytes 0, 16, ..., 112 go to
    // slots 0, 4, ..., 28, and the other slots stay zero.
    final byte[] ret = new byte[32];
    for (int i = 0; i < fullKey.length; i += 16) {
      ret[i / 4] = fullKey[i];
    }
    return ret;
  }

  /**
   * Gets the mutable key byte at an index.
   *
   * @param index
   *          The index.
   * @return The mutable key byte.
   */
  public byte getMutableKeyByte(int index) {
    // The key grows lazily; any index past the end triggers a regrow large enough to cover it.
    if (index >= mutableKey.length) {
      expandMutableKey(index + 1);
    }
    return mutableKey[index];
  }

  private void expandMutableKey(int size) {
    // We pad up to the nearest 4KB. This decreases the cost of recomputation.
    size &= ~0xFFF;
    // Rounding down to a multiple of 4096 and then adding 4096 always exceeds the request: 1
    // becomes 4096, 4096 becomes 8192, and 5000 becomes 8192.
    size += 4096;
    final byte[] newKey = new byte[size];
    if (isZeroArray(iv)) {
      // Default to 0.
      mutableKey = newKey;
      return;
    }

    // Bytes already computed are kept and the chain resumes at the old length. Each 16-byte block
    // is the AES encryption of the block before it, and the first block encrypts the expanded IV.
    System.arraycopy(mutableKey, 0, newKey, 0, mutableKey.length);
    int start = mutableKey.length;
    try {
      for (int i = start; i < newKey.length; i += 16) {
        if (i == 0) {
          mutableKeyCipher.doFinal(getExpandedIv(), 0, 16, newKey, i);
        } else {
          mutableKeyCipher.doFinal(newKey, i - 16, 16, newKey, i);
        }
      }
    }
    catch(Exception e) {
      e.printStackTrace();
    }
    mutableKey = newKey;
  }

  private static boolean isZeroArray(byte[] array) {
    for (int i = 0; i < array.length; i++) {
      if (array[i] != 0) {
        return false;
      }
    }
    return true;
  }
}
