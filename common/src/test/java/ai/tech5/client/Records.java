package ai.tech5.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.mosip.kernel.biometrics.constant.BiometricType;
import io.mosip.kernel.biometrics.entities.BDBInfo;
import io.mosip.kernel.biometrics.entities.BIR;
import io.mosip.kernel.biometrics.entities.BiometricRecord;
import io.mosip.kernel.biometrics.entities.RegistryIDType;

import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * Builds records shaped as the host sends them: each BDB holds a few header bytes, then an image
 * signature and some bytes, so every call also goes through extractDataFromBDB.
 */
public final class Records {

	public static final List<BiometricType> ALL = List.of(BiometricType.FACE, BiometricType.FINGER,
			BiometricType.IRIS);

	static final byte[] JPEG_2000 = { 0, 0, 0, 0x0C, 0x6A, 0x50, 0x20, 0x20, 0x0D, 0x0A, (byte) 0x87, 0x0A };
	static final byte[] WSQ = { (byte) 0xFF, (byte) 0xA0, (byte) 0xFF, (byte) 0xA2, 0x00, 0x11 };

	private Records() {
	}

	/** Header, signature, then 64 bytes drawn from seed: other seeds give other images. */
	public static byte[] image(byte[] signature, int seed) {
		byte[] body = new byte[64];
		new Random(seed).nextBytes(body);
		byte[] bdb = new byte[4 + signature.length + body.length];
		bdb[0] = 0x46;
		System.arraycopy(signature, 0, bdb, 4, signature.length);
		System.arraycopy(body, 0, bdb, 4 + signature.length, body.length);
		return bdb;
	}

	/** 21 bytes whose image marker sits at an odd hex offset, so extractDataFromBDB cannot decode them. */
	public static byte[] undecodable() {
		return Arrays.copyOf(new byte[] { 0x10, 0, 0, 0, (byte) 0xC6, (byte) 0xA5, 0x02, 0x02, 0x0F }, 21);
	}

	public static BIR segment(BiometricType type, String formatType, byte[] bdb) {
		return new BIR.BIRBuilder().withBdb(bdb).withBdbInfo(new BDBInfo.BDBInfoBuilder().withType(List.of(type))
				.withFormat(new RegistryIDType("host", formatType)).build()).build();
	}

	public static BiometricRecord record(BIR... segments) {
		BiometricRecord record = new BiometricRecord();
		record.getSegments().addAll(List.of(segments));
		return record;
	}

	/** A face (format 8), finger (7) and iris (9) image, all drawn from seed. */
	public static BiometricRecord images(int seed) {
		return record(segment(BiometricType.FACE, "8", image(JPEG_2000, seed)),
				segment(BiometricType.FINGER, "7", image(WSQ, seed)),
				segment(BiometricType.IRIS, "9", image(JPEG_2000, seed)));
	}

	/** Checks the metadata MosipHelper.fillMeta writes on every segment of the record. */
	public static void assertFilled(BiometricRecord record, String owner) {
		for (BIR bir : record.getSegments()) {
			assertEquals(owner, bir.getBirInfo().getCreator());
			assertEquals(owner, bir.getBdbInfo().getFormat().getOrganization());
			assertEquals(owner, bir.getSbInfo().getFormat().getOrganization());
		}
	}
}
