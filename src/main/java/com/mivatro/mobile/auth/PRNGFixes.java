package com.mivatro.mobile.auth;

import android.os.Build;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.Provider;
import java.security.SecureRandomSpi;
import java.security.Security;

/**
 * Works around the weak seeding of SecureRandom on Android 4.1 to 4.3 (API 16 to 18) by putting a
 * SecureRandom backed by /dev/urandom ahead of every other provider. On other versions apply does
 * nothing.
 */
public final class PRNGFixes {

	private static final File URANDOM = new File("/dev/urandom");

	private static boolean applied = false;

	private PRNGFixes() {
	}

	/**
	 * Safe to call before every key or cipher operation; the provider is installed once.
	 */
	public static synchronized void apply() {
		if (applied || Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN || Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
			return;
		}
		Security.insertProviderAt(new UrandomProvider(), 1);
		applied = true;
	}

	private static class UrandomProvider extends Provider {
		private static final long serialVersionUID = 1L;

		UrandomProvider() {
			super("UrandomPRNG", 1.0, "SecureRandom backed by /dev/urandom");
			// new SecureRandom() and SecureRandom.getInstance("SHA1PRNG") both land here.
			put("SecureRandom.SHA1PRNG", UrandomSecureRandomSpi.class.getName());
		}
	}

	/**
	 * Public with a no-argument constructor, so the provider can create it by class name.
	 */
	public static class UrandomSecureRandomSpi extends SecureRandomSpi {
		private static final long serialVersionUID = 1L;

		/**
		 * The seed is mixed into the kernel pool; it never replaces it.
		 */
		@Override
		protected void engineSetSeed(byte[] seed) {
			try {
				OutputStream out = new FileOutputStream(URANDOM);
				try {
					out.write(seed);
				} finally {
					out.close();
				}
			} catch (IOException ignored) {
				// Mixing in is optional; the pool stays as it was.
			}
		}

		@Override
		protected void engineNextBytes(byte[] bytes) {
			try {
				DataInputStream in = new DataInputStream(new FileInputStream(URANDOM));
				try {
					in.readFully(bytes);
				} finally {
					in.close();
				}
			} catch (IOException e) {
				throw new SecurityException("Failed to read from " + URANDOM, e);
			}
		}

		@Override
		protected byte[] engineGenerateSeed(int numBytes) {
			byte[] seed = new byte[numBytes];
			engineNextBytes(seed);
			return seed;
		}
	}
}
