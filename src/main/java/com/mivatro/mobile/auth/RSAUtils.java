/*
 * Provides RSA helpers for the app's auth code: 2048-bit key generation, encryption with a CRC32
 * integrity prefix, SHA256withRSA signing, fingerprints, Base64 and gzip framing, and key storage
 * as armoured text files. Text methods chain the byte-level ones: UTF-8 bytes go to crcEncrypt,
 * then encrypt, and optionally get signed, gzipped and Base64-encoded, and the decrypt side undoes
 * these steps in reverse order. Cipher, KeyFactory and KeyPairGenerator lookups use the "BC"
 * provider, each preceded by PRNGFixes.apply(). Keys persist as a private key file only, and
 * readKeyPair rebuilds the public key from it through toPair.
 */
package com.mivatro.mobile.auth;

import android.content.Context;
import android.os.Environment;
import android.util.Base64;

import com.mivatro.mobile.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.zip.CRC32;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.codegist.common.io.Files;

public class RSAUtils {

	/**
	 * Indexed by a 4-bit nibble value 0..15 to get its uppercase hex digit.
	 */
	protected final static char[] hexArray = "0123456789ABCDEF".toCharArray();

	/**
	 * UTF-8 is supported on every Java platform, so the catch should not run; if it did, the
	 * method would return null.
	 */
	public static byte[] utf8(String s) {
		byte[] utf8 = null;
		try {
			utf8 = s.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
		}
		return utf8;
	}

	public static String utf8ToString(byte[] utf8) {
		String s = null;
		try {
			s = new String(utf8, "UTF-8");
		} catch (UnsupportedEncodingException e) {
		}
		return s;
	}

	/**
	 * Produces a fresh 2048-bit pair, so a SHA256withRSA signature made with its private key is
	 * 256 bytes.
	 */
	public static KeyPair generateKeyPair()
			throws NoSuchAlgorithmException, NoSuchProviderException {
		PRNGFixes.apply();
		KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA", "BC");
		keyGen.initialize(2048);
		KeyPair keyPair = keyGen.generateKeyPair();
		return keyPair;
	}

	/**
	 * Returns an uninitialised cipher; encrypt and decrypt re-init it on every call, so one
	 * instance serves both directions, but not concurrently, since init and doFinal change its
	 * state.
	 */
	public static Cipher createCipher() throws NoSuchAlgorithmException,
			NoSuchPaddingException, NoSuchProviderException {
		PRNGFixes.apply();
		Cipher cipher = Cipher.getInstance("RSA", "BC");
		return cipher;
	}

	private static KeyFactory getKeyFactory() throws NoSuchAlgorithmException,
			NoSuchProviderException {
		PRNGFixes.apply();
		KeyFactory keyFactory = KeyFactory.getInstance("RSA", "BC");
		return keyFactory;
	}

	public static String signUtf8(PrivateKey privateKey,
			String text) throws InvalidKeyException, NoSuchAlgorithmException,
			SignatureException {
		// Signs the UTF-8 bytes of the text as is, with no CRC prefix or encryption, and returns
		// the signature in Base64.
		return base64Encode(sign(utf8(text), privateKey));
	}

	public static boolean verifyUtf8(PublicKey publicKey, String text,
			String signature) throws InvalidKeyException, SignatureException, NoSuchAlgorithmException {
		return verifySignature(utf8(text), base64Decode(signature),
				publicKey);
	}

	public static String signEncryptUtf8(Cipher cipher,
			PublicKey publicKey, PrivateKey privateKey, String text) throws InvalidKeyException,
			IllegalBlockSizeException, BadPaddingException,
			NoSuchAlgorithmException, SignatureException {
		byte[] utf8 = utf8(text);
		byte[] messageBytes = crcEncrypt(cipher, publicKey, utf8);
		// The signature covers the ciphertext, not the plaintext, so verifyDecryptUtf8 can check
		// it before decrypting.
		byte[] signatureBytes = sign(messageBytes, privateKey);

		// Example: a 256-byte ciphertext and a 256-byte signature give 4 + 256 + 256 = 516 bytes
		// before Base64.
		ByteBuffer combo = ByteBuffer.allocate(signatureBytes.length + 4
				+ messageBytes.length);
		// ByteBuffer writes big-endian by default, and verifyDecryptUtf8 reads it back the same
		// way with getInt.
		combo.putInt(messageBytes.length);
		combo.put(messageBytes);
		combo.put(signatureBytes);

		return base64Encode(combo.array());
	}

	public static String verifyDecryptUtf8(Cipher cipher,
			PrivateKey privateKey, PublicKey publicKey, String text) throws InvalidKeyException,
			SignatureException, NoSuchAlgorithmException,
			IllegalBlockSizeException, BadPaddingException {
		byte[] combo = base64Decode(text);

		ByteBuffer buf = ByteBuffer.allocate(combo.length);
		buf.put(combo);
		// Resets the position to 0 so the reads below start at the length prefix.
		buf.rewind();

		int messageLength = buf.getInt();
		/*
		 * Framing: 4-byte message length, message bytes, then signature.
		 */

		byte[] messageBytes = new byte[messageLength];
		// A length prefix larger than the remaining bytes makes this get throw, and a negative one
		// fails at the array allocation above.
		buf.get(messageBytes);

		if (publicKey != null) {
			/*
			 * signature is the rest of the buffer; skipped without a public key.
			 */
			byte[] sigBytes = new byte[buf.remaining()];
			buf.get(sigBytes);
			// A failed check throws before decryption, so the caller never gets plaintext from a
			// frame whose signature does not match.
			if (!verifySignature(messageBytes, sigBytes, publicKey)) {
				throw new SignatureException("Invalid signature");
			}
		}

		return utf8ToString(crcDecrypt(cipher, privateKey, messageBytes));
	}

	public static String encryptUtf8(Cipher cipher, PublicKey publicKey, String text)
			throws InvalidKeyException, IllegalBlockSizeException,
			BadPaddingException {
		return base64Encode(crcEncrypt(cipher, publicKey, utf8(text)));
	}

	public static String decryptUtf8(Cipher cipher, PrivateKey privateKey, String text)
			throws InvalidKeyException, IllegalBlockSizeException,
			BadPaddingException {
		return utf8ToString(crcDecrypt(cipher, privateKey, base64Decode(text)));
	}

	/**
	 * Compression is applied to the ciphertext, after encryption; zipDecryptUtf8 reverses this by
	 * un-gzipping first and decrypting second.
	 */
	public static String zipEncryptUtf8(Cipher cipher, PublicKey publicKey, String text)
			throws InvalidKeyException, IllegalBlockSizeException,
			BadPaddingException, IOException {
		return base64Encode(zipBytes(crcEncrypt(cipher, publicKey,
				text.getBytes("UTF-8"))));
	}

	public static String zipDecryptUtf8(Cipher cipher, PrivateKey privateKey, String text)
			throws InvalidKeyException, IllegalBlockSizeException,
			BadPaddingException, IOException {
		return new String(crcDecrypt(cipher, privateKey,
				unzipBytes(base64Decode(text))), "UTF-8");
	}

	public static long getCRC32(byte[] input) {
		CRC32 crc = new CRC32();
		crc.update(input);
		return crc.getValue();
	}

	/**
	 * Needed because getInt returns a signed int while getCRC32 returns 0..2^32-1. For example,
	 * CRC 0xFFFFFFFF is read back as -1, and masking turns it into 4294967295 so the comparison in
	 * crcDecrypt holds.
	 */
	public static long getUnsignedInt(int x) {
		return ((long) x) & 0xffffffffL;
	}

	public static byte[] encrypt(Cipher cipher, PublicKey publicKey, byte[] input)
			throws InvalidKeyException, IllegalBlockSizeException,
			BadPaddingException {
		cipher.init(Cipher.ENCRYPT_MODE, publicKey);
		return cipher.doFinal(input);
	}

	/**
	 * The plaintext plus its 4 CRC bytes goes through a single doFinal, so together they must fit
	 * within one RSA block for the key.
	 */
	public static byte[] crcEncrypt(Cipher cipher, PublicKey publicKey, byte[] input)
			throws InvalidKeyException, IllegalBlockSizeException,
			BadPaddingException {
		ByteBuffer b = ByteBuffer.allocate(input.length + 4);
		// The cast keeps the low 32 bits, which hold the whole CRC value.
		b.putInt((int) getCRC32(input));
		b.put(input);

		return encrypt(cipher, publicKey, b.array());
	}

	public static byte[] decrypt(Cipher cipher, PrivateKey privateKey, byte[] input)
			throws InvalidKeyException, IllegalBlockSizeException,
			BadPaddingException {
		cipher.init(Cipher.DECRYPT_MODE, privateKey);
		try {
			return cipher.doFinal(input);
		} catch (RuntimeException ex) {
			if (ex.getMessage().contains("input too large")) {
				throw new InvalidKeyException("Public/private key mismatch");
			} else {
				throw ex;
			}
		}
	}

	/**
	 * Recovers the payload by checking the 4-byte CRC prefix against the rest. Each failed match
	 * moves on to another leading-zero count, and if none fits, it assumes the wrong key was used.
	 */
	public static byte[] crcDecrypt(Cipher cipher, PrivateKey privateKey, byte[] input)
			throws InvalidKeyException, IllegalBlockSizeException,
			BadPaddingException {
		byte[] raw = decrypt(cipher, privateKey, input);

		// Raw RSA drops the block's leading zero bytes, which may be the CRC's: put them back
		for (int zeros = Math.max(0, 4 - raw.length); zeros <= 4; zeros++) {
			ByteBuffer b = ByteBuffer.allocate(raw.length + zeros);
			b.position(zeros);
			b.put(raw);
			b.rewind();
			long crc32 = getUnsignedInt(b.getInt());
			byte[] data = new byte[b.remaining()];
			b.get(data);

			if (getCRC32(data) == crc32) {
				return data;
			}
		}

		throw new InvalidKeyException("Public/private key mismatch");
	}

	public static byte[] sign(byte[] data, PrivateKey privateKey)
			throws InvalidKeyException, NoSuchAlgorithmException,
			SignatureException {
		PRNGFixes.apply();
		// Uses the default provider lookup, unlike the cipher and key factory, which ask for "BC".
		Signature signer = Signature.getInstance("SHA256withRSA");
		signer.initSign(privateKey);
		signer.update(data);
 
		return signer.sign();
	}

	public static boolean verifySignature(byte[] data, byte[] sigBytes, PublicKey publicKey)
			throws InvalidKeyException, SignatureException,
			NoSuchAlgorithmException {
		PRNGFixes.apply();
		Signature verifier = Signature.getInstance("SHA256withRSA");
		verifier.initVerify(publicKey);
		verifier.update(data);

		return verifier.verify(sigBytes);
	}

	/**
	 * An MD5 digest is 16 bytes, so the result is 16 hex pairs joined by the delimiter, 47
	 * characters in all.
	 */
	public static String fingerprint(byte[] input) throws NoSuchAlgorithmException {
		PRNGFixes.apply();
		MessageDigest md = MessageDigest.getInstance("MD5");
		return bytesToHex(md.digest(input), ':');
	}

	public static String fingerprint(String input) throws NoSuchAlgorithmException {
		return fingerprint(utf8(input));
	}

	public static String fingerprint(PublicKey publicKey) throws NoSuchAlgorithmException {
		return fingerprint(publicKey.getEncoded());
	}

	public static String fingerprint64(byte[] input) throws NoSuchAlgorithmException {
		PRNGFixes.apply();
		MessageDigest md = MessageDigest.getInstance("MD5");
		// Base64.DEFAULT ends its output with a newline, which trim removes; the 16-byte digest
		// leaves 24 characters.
		return base64Encode(md.digest(input)).trim();
	}

	public static String fingerprint64(String input) throws NoSuchAlgorithmException {
		return fingerprint64(utf8(input));
	}

	public static String fingerprint64(PublicKey publicKey) throws NoSuchAlgorithmException {
		return fingerprint64(publicKey.getEncoded());
	}

	public static String bytesToHex(byte[] bytes) {
	    char[] hexChars = new char[bytes.length * 2];
	    int v;
	    for ( int j = 0; j < bytes.length; j++ ) {
	        // Masking with 0xFF stops sign extension, so byte -1 becomes 255 and prints as "FF"
	        // instead of indexing out of range.
	        v = bytes[j] & 0xFF;
	        hexChars[j * 2] = hexArray[v >>> 4];
	        hexChars[j * 2 + 1] = hexArray[v & 0x0F];
	    }
	    return new String(hexChars);
	}

	/**
	 * Hex encoding with a delimiter between bytes.
	 */
	public static String bytesToHex(byte[] bytes, char delim) {
	    // Without this early return, the array size 3*0 - 1 would be negative.
	    if (bytes.length == 0) {
	        return "";
	    }
	    // Each byte takes two digits plus a delimiter, except the last. Example: {0x0A, 0xFF} with
	    // ':' gives "0A:FF", which is 3*2 - 1 = 5 characters.
	    char[] hexChars = new char[bytes.length*3 - 1];
	    int v, j;
	    for ( j = 0; j < bytes.length-1; j++ ) {
	        v = bytes[j] & 0xFF;
	        hexChars[j*3] = hexArray[v >>> 4];
	        hexChars[j*3 + 1] = hexArray[v & 0x0F];
	        hexChars[j*3 + 2] = delim;
	    }
	    // After the loop, j equals bytes.length - 1, so this writes the last byte without a
	    // trailing delimiter.
	    v = bytes[j] & 0xFF;
	    hexChars[j*3] = hexArray[v >>> 4];
	    hexChars[j*3 + 1] = hexArray[v & 0x0F];
	    return new String(hexChars);
	}

	/**
	 * Copies one byte per read until end of stream and flushes; it does not close either stream.
	 */
	public static void copy(InputStream in, OutputStream out) throws IOException {
		int i = in.read();
		while (-1 != i) {
			out.write(i);
			i = in.read();
		}
		out.flush();
	}

	public static byte[] zipBytes(byte[] in) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		GZIPOutputStream os = new GZIPOutputStream(baos);
		os.write(in);
		// Closing before toByteArray makes the gzip stream finish and write its trailer; without
		// it the bytes would be incomplete.
		os.close();

		return baos.toByteArray();
	}

	public static byte[] unzipBytes(byte[] in) throws IOException {
		GZIPInputStream is = new GZIPInputStream(new ByteArrayInputStream(in));
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			copy(is, baos);

			return baos.toByteArray();
		} finally {
			is.close();
			baos.close();
		}
	}

	public static String base64Encode(byte[] in) {
		// DEFAULT wraps long output across lines and adds a trailing newline; base64Decode with
		// DEFAULT accepts that form again.
		return Base64.encodeToString(in, Base64.DEFAULT);
	}

	public static byte[] base64Decode(String inString) {
		return Base64.decode(inString, Base64.DEFAULT);
	}

	public static String toString(PublicKey publicKey) throws InvalidKeySpecException,
			NoSuchAlgorithmException, NoSuchProviderException {
		return base64Encode(getKeyFactory().getKeySpec(publicKey, X509EncodedKeySpec.class)
				.getEncoded());
	}

	public static String toString(PrivateKey privateKey) throws InvalidKeySpecException,
			NoSuchAlgorithmException, NoSuchProviderException {
		byte[] clear = getKeyFactory().getKeySpec(privateKey, PKCS8EncodedKeySpec.class)
				.getEncoded();
		try {
			return base64Encode(clear);
		} finally {
			// Overwrites the encoded key bytes in the finally block, so they are cleared even if
			// encoding throws.
			Arrays.fill(clear, (byte) 0);
		}
	}

	public static PrivateKey privateKeyFromString(String privateKeyString)
			throws InvalidKeySpecException, NoSuchAlgorithmException,
			NoSuchProviderException {
		byte[] clear = base64Decode(privateKeyString);
		try {
			PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(clear);
			KeyFactory fact = getKeyFactory();
			PrivateKey priv = fact.generatePrivate(keySpec);

			return priv;
		} finally {
			// The decoded key bytes are cleared once the key object is built or construction
			// fails.
			Arrays.fill(clear, (byte) 0);
		}
	}

	public static PublicKey publicKeyFromString(String publicKeyString)
			throws NoSuchAlgorithmException, InvalidKeySpecException,
			NoSuchProviderException {
		X509EncodedKeySpec keySpec = new X509EncodedKeySpec(
				base64Decode(publicKeyString));
		KeyFactory keyFactory = getKeyFactory();
		PublicKey pubKey = keyFactory.generatePublic(keySpec);

		return pubKey;
	}

	/**
	 * The file name comes from a string resource and sits in the app's internal files directory
	 * returned by getKeyDir.
	 */
	public static File getPrivateKeyFile(Context context) {
		return new File(getKeyDir(context), context
				.getString(R.string.private_key_file));
	}

	public static File getPublicKeyFile(Context context) {
		return new File(getKeyDir(context), context
				.getString(R.string.public_key_file));
	}

	public static File getKeyDir(Context context) {
		return context.getFilesDir();
	}
	
	/**
	 * The context argument is not used; the result is the external storage root.
	 */
	public static File getSdDir(Context context){
		return Environment.getExternalStorageDirectory();
	}

	/**
	 * Uses the same file name resource as getPrivateKeyFile, but in the external storage root
	 * instead of the internal files directory.
	 */
	public static File getImportFile(Context context){
		return new File(getSdDir(context), context.getString(R.string.private_key_file));
	}
	
	public static KeyPair readKeyPair(File privateKeyFile)
			throws IOException, NoSuchAlgorithmException,
			InvalidKeySpecException, NoSuchProviderException {

		RSAPrivateCrtKey privKey;

		// A missing file gives null rather than an exception, so callers must check for null.
		if (privateKeyFile.exists() == false) {
			return null;
		} else {
			// Removes the BEGIN/END lines that writeKey adds, leaving Base64 text whose line
			// breaks base64Decode accepts. A key without CRT parameters would make this cast fail.
			privKey = (RSAPrivateCrtKey) privateKeyFromString(Files.toString(
					privateKeyFile).replaceAll(
					"-+(BEGIN|END) RSA PRIVATE KEY-+", ""));
		}

		return toPair(privKey);
	}

	/**
	 * Rebuilds the public key from the private key's modulus and public exponent, which is why
	 * only the private key needs to be stored.
	 */
	public static KeyPair toPair(RSAPrivateCrtKey privKey)
			throws NoSuchProviderException, NoSuchAlgorithmException,
			InvalidKeySpecException {
		RSAPublicKeySpec publicKeySpec = new java.security.spec.RSAPublicKeySpec(
				privKey.getModulus(), privKey.getPublicExponent());
		KeyFactory keyFactory = getKeyFactory();
		PublicKey publicKey = keyFactory.generatePublic(publicKeySpec);
		return new java.security.KeyPair(publicKey, privKey);
	}

	public static void writeKey(PrintWriter out, String key, boolean isPrivate) {
		out.println(String.format("-----BEGIN RSA %s KEY-----",
				isPrivate?"PRIVATE":"PUBLIC"));
		// Printed without a newline, since the key text from base64Encode already ends with one,
		// so the END line starts on its own line.
		out.print(key);
		out.println(String.format("-----END RSA %s KEY-----",
				isPrivate?"PRIVATE":"PUBLIC"));
	}

	public static void writeKeyFile(File keyFile, String key, boolean isPrivate)
			throws FileNotFoundException {
		// The PrintWriter creates or truncates the file, and the finally block closes it even if
		// writing fails.
		PrintWriter out = new PrintWriter(keyFile);
		try {
			writeKey(out, key, isPrivate);
		} finally {
			out.close();
		}
	}

	/**
	 * Only the private half is written; the public key in the pair is dropped and later recovered
	 * by readKeyPair through toPair.
	 */
	public static void writeKeyPair(KeyPair keys, File privateKeyFile)
			throws IOException, NoSuchAlgorithmException,
			InvalidKeySpecException, NoSuchProviderException {
		File dir = privateKeyFile.getParentFile();
		if (dir.exists() == false) {
			dir.mkdirs();
		}

		writeKeyFile(privateKeyFile, toString(keys.getPrivate()), true);
	}


}
