package com.alteza.vncclient;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * RFB "VNC authentication": the 16-byte challenge is encrypted with DES in ECB mode, keyed with
 * the first 8 bytes of the password (padded with zeros), each key byte's bits in reverse order.
 */
public class VNCAuthentication {

	public byte[] EncryptChallenge(byte[] challenge, String password) throws VNCException {
		byte[] key = new byte[8];
		byte[] pwd = password.getBytes();
		for (int i = 0; i < key.length && i < pwd.length; i++)
			key[i] = (byte)(Integer.reverse(pwd[i] & 0xff) >>> 24);

		try {
			Cipher des = Cipher.getInstance("DES/ECB/NoPadding");
			des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DES"));
			return des.doFinal(challenge);
		} catch (GeneralSecurityException e) {
			throw new VNCException(e.getMessage(), VNCClient.ERR_ENCRYPTION_DES);
		}
	}
}
