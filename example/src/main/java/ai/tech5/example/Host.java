/*
 * Command-line driver for one ClientSDK call. The first argument names the call. Later name=value
 * arguments either read a face, finger or iris file into a BIR segment of the current record or go
 * into a parameter map, and each -- starts a new record. The map goes to init and to the call; the
 * first record is the probe and the rest form match's gallery.
 */
package ai.tech5.example;

import ai.tech5.client.ClientSDK;

import io.mosip.kernel.biometrics.constant.BiometricType;
import io.mosip.kernel.biometrics.entities.BDBInfo;
import io.mosip.kernel.biometrics.entities.BIR;
import io.mosip.kernel.biometrics.entities.BiometricRecord;
import io.mosip.kernel.biometrics.entities.RegistryIDType;
import io.mosip.kernel.biometrics.model.MatchDecision;
import io.mosip.kernel.biometrics.model.QualityCheck;
import io.mosip.kernel.biometrics.model.Response;
import io.mosip.kernel.biometrics.spi.IBioApi;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Hex;

/**
 * Does the host's part: creates the ClientSDK of the part it is built against, calls init, then
 * the one method asked for, and prints the answer.
 */
public class Host {

	private static final String USAGE = "usage: <quality|extract|match> [key=value ...] face=FILE finger=FILE"
			+ " iris=FILE ... [-- face=FILE ... [-- ...]]";

	private static final Map<String, BiometricType> TYPES = Map.of("face", BiometricType.FACE, "finger",
			BiometricType.FINGER, "iris", BiometricType.IRIS);

	/**
	 * Format types attached per modality: face 8, finger 7, iris 9, as Records uses for the test
	 * records.
	 */
	private static final Map<String, String> FORMATS = Map.of("face", "8", "finger", "7", "iris", "9");

	public static void main(String[] args) throws IOException {
		if (args.length == 0) {
			System.out.println(USAGE);
			return;
		}
		// records.get(0) is the probe; each "--" starts the next gallery record.
		List<BiometricRecord> records = new ArrayList<>(List.of(new BiometricRecord()));
		Map<String, String> params = new HashMap<>();
		// subList(1, ...) skips the call name; args holds at least one element here.
		for (String arg : Arrays.asList(args).subList(1, args.length)) {
			int eq = arg.indexOf('=');
			// -- is tested before the equals check, since it has no = and would otherwise print
			// the usage.
			if (arg.equals("--")) {
				records.add(new BiometricRecord());
				continue;
			}
			if (eq < 0) {
				System.out.println(USAGE);
				return;
			}
			String key = arg.substring(0, eq);
			String value = arg.substring(eq + 1);
			// Any other key, such as faceThreshold, becomes a parameter, and a repeated key
			// overwrites the earlier value. A repeated modality key instead adds another segment.
			if (TYPES.containsKey(key)) {
				BIR bir = new BIR.BIRBuilder().withBdb(Files.readAllBytes(Path.of(value)))
						.withBdbInfo(new BDBInfo.BDBInfoBuilder().withType(List.of(TYPES.get(key)))
								.withFormat(new RegistryIDType("example", FORMATS.get(key))).build())
						.build();
				// Segments go to the newest record, so before any -- they belong to the probe.
				records.get(records.size() - 1).getSegments().add(bir);
			} else {
				params.put(key, value);
			}
		}
		List<BiometricType> modalities = List.of(BiometricType.FACE, BiometricType.FINGER, BiometricType.IRIS);
		IBioApi sdk = new ClientSDK();
		sdk.init(params);
		// An unknown call name is only caught in the default branch, after the files are read and
		// init has run.
		switch (args[0]) {
		case "quality":
			Response<QualityCheck> quality = sdk.checkQuality(records.get(0), modalities, params);
			if (printStatus(quality)) {
				quality.getResponse().getScores().forEach((type, score) -> System.out.println(type + ": " + score.getScore()));
			}
			break;
		case "extract":
			Response<BiometricRecord> extracted = sdk.extractTemplate(records.get(0), modalities, params);
			if (printStatus(extracted)) {
				for (BIR bir : extracted.getResponse().getSegments()) {
					byte[] bdb = bir.getBdb();
					// Prints the modality, format type, and either null or the BDB length with its
					// first bytes in hex. Math.min stops copyOf from zero-padding, so a 5-byte BDB
					// shows 10 hex digits, not 16.
					System.out.println(bir.getBdbInfo().getType().get(0) + " format " + bir.getBdbInfo().getFormat().getType()
							+ (bdb == null ? ": BDB null" : ": " + bdb.length + " bytes, "
									+ Hex.encodeHexString(Arrays.copyOf(bdb, Math.min(bdb.length, 8))) + "..."));
				}
			}
			break;
		case "match":
			// With no --, the gallery is a zero-length array.
			BiometricRecord[] gallery = records.subList(1, records.size()).toArray(new BiometricRecord[0]);
			Response<MatchDecision[]> matched = sdk.match(records.get(0), gallery, modalities, params);
			if (printStatus(matched)) {
				for (MatchDecision decision : matched.getResponse()) {
					StringBuilder line = new StringBuilder("gallery " + decision.getGalleryIndex() + ":");
					decision.getDecisions().forEach((type, d) -> line.append(' ').append(type).append(' ').append(d.getMatch()));
					System.out.println(line);
				}
			}
			break;
		default:
			System.out.println(USAGE);
		}
	}

	/** Prints the status line; true when there is a payload to print. */
	private static boolean printStatus(Response<?> response) {
		if (response == null) {
			System.out.println("response: null");
			return false;
		}
		System.out.println("status: " + response.getStatusCode() + " " + response.getStatusMessage());
		// The status line is already printed, so error codes still reach the user when the payload
		// is null.
		if (response.getResponse() == null) {
			System.out.println("payload: null");
		}
		return response.getResponse() != null;
	}
}
