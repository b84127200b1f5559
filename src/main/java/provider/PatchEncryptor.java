/*
 * Encrypts a patch buffer with AES in ECB mode and PKCS5 padding, using a fixed 32-byte key held
 * in a static field.
 */
package provider;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the patch file using AES.
 *
 */
public class PatchEncryptor {
	// 32-byte AES key; fill in the real key bytes
	private static final byte[] key = new byte[32];

	/**
	 * Builds a new cipher on each call and encrypts the whole buffer at once. On any listed crypto
	 * exception it prints the trace and returns null.
	 */
	public static byte[] encrypt(byte[] buf) {
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			SecretKeySpec secretKey = new SecretKeySpec(key, "AES");
			cipher.init(Cipher.ENCRYPT_MODE, secretKey);
			return cipher.doFinal(buf);
		} catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | IllegalBlockSizeException | BadPaddingException e) {
			e.printStackTrace();
		}

		return null;
	}
}
