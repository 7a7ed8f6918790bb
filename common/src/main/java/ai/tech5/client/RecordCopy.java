package ai.tech5.client;

import io.mosip.kernel.biometrics.entities.BIR;
import io.mosip.kernel.biometrics.entities.BiometricRecord;

/**
 * Copies of the records that match hands to extractTemplate, which replaces BDBs in place: the
 * caller's records keep their images, so a later call with them works the same.
 */
public final class RecordCopy {

	private RecordCopy() {
	}

	/** A new record with a new BIR per segment, holding that segment's BDB and BDB info. */
	public static BiometricRecord of(BiometricRecord record) {
		BiometricRecord copy = new BiometricRecord();
		for (BIR bir : record.getSegments()) {
			copy.getSegments().add(bir == null ? null
					: new BIR.BIRBuilder().withBdbInfo(bir.getBdbInfo()).withBdb(bir.getBdb()).build());
		}
		return copy;
	}
}
