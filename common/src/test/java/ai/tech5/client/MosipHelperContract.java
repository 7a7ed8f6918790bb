/*
 * Shared checks on a client's MosipHelper, passed in as its fillMeta and main methods. Before each
 * test a new ClientSDK runs init, because fillMeta acts only on loaded modalities. One test checks
 * the metadata written on a full record and that a 10-byte BDB is left alone. The other checks
 * that main prints a UTC timestamp.
 */
package ai.tech5.client;

import static ai.tech5.client.Records.images;
import static ai.tech5.client.Records.record;
import static ai.tech5.client.Records.segment;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.mosip.kernel.biometrics.constant.BiometricType;
import io.mosip.kernel.biometrics.entities.BIR;
import io.mosip.kernel.biometrics.entities.BiometricRecord;
import io.mosip.kernel.biometrics.spi.IBioApi;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.time.Instant;
import java.util.TimeZone;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** MosipHelper of the parts that hold one, once engines are loaded. */
public abstract class MosipHelperContract {

	private final Supplier<IBioApi> newSdk;
	private final UnaryOperator<BiometricRecord> fillMeta;
	private final Consumer<String[]> main;
	private final String owner;

	/** The part's ClientSDK and MosipHelper calls, and the owner its fillMeta writes. */
	protected MosipHelperContract(Supplier<IBioApi> newSdk, UnaryOperator<BiometricRecord> fillMeta,
			Consumer<String[]> main, String owner) {
		this.newSdk = newSdk;
		this.fillMeta = fillMeta;
		this.main = main;
		this.owner = owner;
	}

	/** fillMeta touches only the modalities whose engines init loaded. */
	@BeforeEach
	void start() {
		newSdk.get().init(null);
	}

	@Test
	void fillMetaRewritesEachModalityAndLeavesAShortBdbAlone() {
		BiometricRecord record = images(1);
		fillMeta.apply(record);
		Records.assertFilled(record, owner);

		BIR shortBir = segment(BiometricType.FACE, "8", new byte[10]);
		fillMeta.apply(record(shortBir));
		// The short BIR keeps what Records.segment gave it: no BIR info, host as format
		// organization, and its ten zero bytes.
		assertNull(shortBir.getBirInfo());
		assertEquals("host", shortBir.getBdbInfo().getFormat().getOrganization());
		assertArrayEquals(new byte[10], shortBir.getBdb());
	}

	/** The timestamp is the current UTC time in ISO 8601, whatever the host's time zone. */
	@Test
	void mainPrintsATimestamp() {
		PrintStream out = System.out;
		TimeZone zone = TimeZone.getDefault();
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Output and default zone are JVM-wide, so both are swapped only around the call and
		// restored in finally for later tests.
		System.setOut(new PrintStream(printed, true));
		// A zone 5.5 hours off UTC means that a local time printed with a Z suffix fails the
		// one-minute check below.
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
		try {
			main.accept(new String[0]);
		} finally {
			System.setOut(out);
			TimeZone.setDefault(zone);
		}
		String timestamp = printed.toString().trim();
		assertTrue(timestamp.matches("\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}\\.\\d{3}Z"), timestamp);
		// Within 60 seconds of now in either direction, which leaves room for the time the call
		// takes.
		assertTrue(Duration.between(Instant.parse(timestamp), Instant.now()).abs().getSeconds() < 60, timestamp);
	}
}
