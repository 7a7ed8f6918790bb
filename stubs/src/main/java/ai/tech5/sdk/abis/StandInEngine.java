package ai.tech5.sdk.abis;

import java.lang.reflect.Field;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import sun.misc.Unsafe;

/**
 * Stand-in for the vendor engines: the plain computations that the face, finger and iris
 * stand-ins share. It does no recognition: a template is a digest of the image bytes, so only the
 * same image matches.
 */
public final class StandInEngine {

	/** Score of two equal templates; unrelated ones score near 0. The clients' threshold is 6.0. */
	public static final double SAME_SCORE = 10.0;

	private static final byte[][] SIGNATURES = {
			{ 0, 0, 0, 0x0C, 0x6A, 0x50, 0x20, 0x20 }, // JPEG 2000 file
			{ (byte) 0xFF, 0x4F, (byte) 0xFF, 0x51 }, // JPEG 2000 code stream
			{ (byte) 0xFF, (byte) 0xA0 }, // WSQ
			{ (byte) 0xFF, (byte) 0xD8 }, // JPEG
			{ (byte) 0x89, 0x50, 0x4E, 0x47 } }; // PNG

	private static final Unsafe UNSAFE;

	static {
		try {
			Field field = Unsafe.class.getDeclaredField("theUnsafe");
			field.setAccessible(true);
			UNSAFE = (Unsafe) field.get(null);
		} catch (ReflectiveOperationException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	private StandInEngine() {
	}

	/** True when the data starts with one of the image signatures the engines read. */
	public static boolean isImage(byte[] data) {
		for (byte[] signature : SIGNATURES) {
			if (startsWith(data, signature)) {
				return true;
			}
		}
		return false;
	}

	public static boolean startsWith(byte[] data, byte[] prefix) {
		if (data == null || data.length < prefix.length) {
			return false;
		}
		for (int i = 0; i < prefix.length; i++) {
			if (data[i] != prefix[i]) {
				return false;
			}
		}
		return true;
	}

	/** The template of an image: its SHA-256 digest, so the same image gives the same template. */
	public static byte[] template(byte[] image) {
		try {
			return MessageDigest.getInstance("SHA-256").digest(image);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/** SAME_SCORE times the share of positions at which both templates hold the same byte. */
	public static double score(byte[] a, byte[] b) {
		if (a == null || b == null || a.length == 0 || b.length == 0) {
			return 0;
		}
		int equal = 0;
		for (int i = 0; i < Math.min(a.length, b.length); i++) {
			if (a[i] == b[i]) {
				equal++;
			}
		}
		return SAME_SCORE * equal / Math.max(a.length, b.length);
	}

	/** Share of the 256 byte values that occur in the data, 0..1. */
	public static double spread(byte[] data) {
		boolean[] seen = new boolean[256];
		int distinct = 0;
		for (byte b : data) {
			if (!seen[b & 0xFF]) {
				seen[b & 0xFF] = true;
				distinct++;
			}
		}
		return distinct / 256.0;
	}

	/**
	 * Writes a result into a boxed Integer, Byte or Double that the caller passed, as the native
	 * library does: the caller reads that same object after the call.
	 */
	public static void handBack(Number box, double value) {
		try {
			long offset = UNSAFE.objectFieldOffset(box.getClass().getDeclaredField("value"));
			if (box instanceof Integer) {
				UNSAFE.putInt(box, offset, (int) value);
			} else if (box instanceof Byte) {
				UNSAFE.putByte(box, offset, (byte) value);
			} else {
				UNSAFE.putDouble(box, offset, value);
			}
		} catch (NoSuchFieldException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
