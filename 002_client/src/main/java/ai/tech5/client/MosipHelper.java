/*
 * Rewrites the metadata of biometric record segments so each qualifying face, finger or iris
 * segment gets a freshly built header set marked raw, unencrypted and for verification, while its
 * biometric data bytes stay as they were. fillMeta walks the record's segments in place and
 * returns the same record, with static load flags on ClientSDK deciding which modalities are
 * touched. getDate is a standalone UTC timestamp formatter that main prints; fillMeta does not use
 * it.
 */
package ai.tech5.client;

import io.mosip.kernel.biometrics.constant.BiometricType;
import io.mosip.kernel.biometrics.constant.ProcessedLevelType;
import io.mosip.kernel.biometrics.constant.PurposeType;
import io.mosip.kernel.biometrics.entities.BDBInfo;
import io.mosip.kernel.biometrics.entities.BIR;
import io.mosip.kernel.biometrics.entities.BIRInfo;
import io.mosip.kernel.biometrics.entities.BiometricRecord;
import io.mosip.kernel.biometrics.entities.RegistryIDType;
import io.mosip.kernel.biometrics.entities.SBInfo;
import io.mosip.kernel.biometrics.entities.VersionType;

import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;

public class MosipHelper {

	/**
	 * The current time in UTC, to the millisecond, which the trailing 'Z' names.
	 */
	public static String getDate() {
		final String isoDatePattern = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(isoDatePattern);
		// Without this the formatter would use the JVM default zone, and the literal 'Z' suffix
		// would mislabel local time as UTC. A new formatter is built per call because
		// SimpleDateFormat instances are not thread-safe.
		simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		String dateString = simpleDateFormat.format(new Date());
		return dateString;
	}

	/**
	 * Prints one timestamp from getDate to standard output; fillMeta plays no part.
	 */
	public static void main(String[] args) {
		System.out.println(getDate());
	}

	/**
	 * Mutates each matching segment in place and returns the same record it was given. Segments
	 * that are null, lack data, hold 10 bytes or fewer, or whose first listed type matches no
	 * enabled modality keep their existing metadata.
	 */
	public BiometricRecord fillMeta(BiometricRecord birData) {
		for (BIR bir : birData.getSegments()) {
			// Data length must exceed 10 bytes, so a segment with exactly 10 bytes is skipped just
			// like one with none.
			if (bir != null && bir.getBdb() != null && bir.getBdb().length > 10) {
				// Only the first entry of the segment's type list is compared, by its string
				// value. Branches are tried face, then finger, then iris, so at most one of them
				// rewrites a segment.
				if (ClientSDK.loadFace && BiometricType.FACE.value()
						.equals(String.valueOf(bir.getBdbInfo().getType().get(0).value()))) {
					// All metadata objects are built before any setter runs, so an exception while
					// building leaves this segment's old metadata whole; the exception is printed
					// and the loop moves on to the next segment.
					try {
						// creating sb info instance
						RegistryIDType format = new RegistryIDType("Examplesoft", "8");
						SBInfo.SBInfoBuilder sbInfoBuilder = new SBInfo.SBInfoBuilder();
						sbInfoBuilder.setFormatOwner(format);
						SBInfo sbInfo = new SBInfo(sbInfoBuilder);

						// creating biometric information
						BIRInfo.BIRInfoBuilder birInfoBuilder = new BIRInfo.BIRInfoBuilder();
						birInfoBuilder.withCreationDate(LocalDateTime.now());
						birInfoBuilder.withCreator("Examplesoft");
						birInfoBuilder.withIndex("");
						birInfoBuilder.withIntegrity(true);
						birInfoBuilder.withPayload("payload".getBytes());
						BIRInfo birInfo = birInfoBuilder.build();

						// creating version for BIR and cbeffversion
						VersionType version = new VersionType(1, 1);
						VersionType cbeffversion = new VersionType(1, 1);

						// creating biometric data block information
						BDBInfo.BDBInfoBuilder bdbInfoBuilder = new BDBInfo.BDBInfoBuilder();
						bdbInfoBuilder.withEncryption(false);
						bdbInfoBuilder.withFormat(format);
						bdbInfoBuilder.withLevel(ProcessedLevelType.RAW);
						bdbInfoBuilder.withCreationDate(LocalDateTime.now());
						// Unlike the finger and iris branches, no subtype is carried over here, so
						// the rebuilt face header has none.
						bdbInfoBuilder.withType(Arrays.asList(BiometricType.FACE));
						bdbInfoBuilder.withPurpose(PurposeType.VERIFY);
						bdbInfoBuilder.withFeatureExtractionAlgorithm(format);
						bdbInfoBuilder.withComparisonAlgorithm(format);
						bdbInfoBuilder.withCompressionAlgorithm(format);
						BDBInfo bdbInfo = bdbInfoBuilder.build();
						byte[] sb = "sb".getBytes();

						// setting all values
						bir.setBdbInfo(bdbInfo);
						bir.setBirInfo(birInfo);
						bir.setCbeffversion(cbeffversion);
						bir.setSb(sb);
						bir.setSbInfo(sbInfo);
						bir.setVersion(version);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else if (ClientSDK.loadFinger && BiometricType.FINGER.value()
						.equals(String.valueOf(bir.getBdbInfo().getType().get(0).value()))) {
					try {
						// creating sb info instance
						RegistryIDType format = new RegistryIDType("Examplesoft", "7");
						SBInfo.SBInfoBuilder sbInfoBuilder = new SBInfo.SBInfoBuilder();
						sbInfoBuilder.setFormatOwner(format);
						SBInfo sbInfo = new SBInfo(sbInfoBuilder);

						// creating biometric information
						BIRInfo.BIRInfoBuilder birInfoBuilder = new BIRInfo.BIRInfoBuilder();
						birInfoBuilder.withCreationDate(LocalDateTime.now());
						birInfoBuilder.withCreator("Examplesoft");
						birInfoBuilder.withIndex("");
						birInfoBuilder.withIntegrity(true);
						birInfoBuilder.withPayload("payload".getBytes());
						BIRInfo birInfo = birInfoBuilder.build();

						// creating version for BIR and cbeffversion
						VersionType version = new VersionType(1, 1);
						VersionType cbeffversion = new VersionType(1, 1);

						// creating biometric data block information
						BDBInfo.BDBInfoBuilder bdbInfoBuilder = new BDBInfo.BDBInfoBuilder();
						bdbInfoBuilder.withEncryption(false);
						bdbInfoBuilder.withFormat(format);
						bdbInfoBuilder.withLevel(ProcessedLevelType.RAW);
						bdbInfoBuilder.withCreationDate(LocalDateTime.now());
						bdbInfoBuilder.withType(Arrays.asList(BiometricType.FINGER));
						// The incoming subtype, such as a specific finger position, is read from
						// the old header here, before setBdbInfo replaces that header further
						// down; moving the setters above this line would lose it.
						bdbInfoBuilder.withSubtype(bir.getBdbInfo().getSubtype());
						bdbInfoBuilder.withPurpose(PurposeType.VERIFY);
						bdbInfoBuilder.withFeatureExtractionAlgorithm(format);
						bdbInfoBuilder.withComparisonAlgorithm(format);
						bdbInfoBuilder.withCompressionAlgorithm(format);
						BDBInfo bdbInfo = bdbInfoBuilder.build();
						byte[] sb = "sb".getBytes();

						// setting all values
						bir.setBdbInfo(bdbInfo);
						bir.setBirInfo(birInfo);
						bir.setCbeffversion(cbeffversion);
						bir.setSb(sb);
						bir.setSbInfo(sbInfo);
						bir.setVersion(version);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else if (ClientSDK.loadIris && BiometricType.IRIS.value()
						.equals(String.valueOf(bir.getBdbInfo().getType().get(0).value()))) {
					try {
						// creating sb info instance
						RegistryIDType format = new RegistryIDType("Examplesoft", "9");
						SBInfo.SBInfoBuilder sbInfoBuilder = new SBInfo.SBInfoBuilder();
						sbInfoBuilder.setFormatOwner(format);
						SBInfo sbInfo = new SBInfo(sbInfoBuilder);

						// creating biometric information
						BIRInfo.BIRInfoBuilder birInfoBuilder = new BIRInfo.BIRInfoBuilder();
						birInfoBuilder.withCreationDate(LocalDateTime.now());
						birInfoBuilder.withCreator("Examplesoft");
						birInfoBuilder.withIndex("");
						birInfoBuilder.withIntegrity(true);
						birInfoBuilder.withPayload("payload".getBytes());
						BIRInfo birInfo = birInfoBuilder.build();

						// creating version for BIR and cbeffversion
						VersionType version = new VersionType(1, 1);
						VersionType cbeffversion = new VersionType(1, 1);

						// creating biometric data block information
						BDBInfo.BDBInfoBuilder bdbInfoBuilder = new BDBInfo.BDBInfoBuilder();
						bdbInfoBuilder.withEncryption(false);
						bdbInfoBuilder.withFormat(format);
						bdbInfoBuilder.withLevel(ProcessedLevelType.RAW);
						bdbInfoBuilder.withCreationDate(LocalDateTime.now());
						bdbInfoBuilder.withType(Arrays.asList(BiometricType.IRIS));
						bdbInfoBuilder.withSubtype(bir.getBdbInfo().getSubtype());
						bdbInfoBuilder.withPurpose(PurposeType.VERIFY);
						bdbInfoBuilder.withFeatureExtractionAlgorithm(format);
						bdbInfoBuilder.withComparisonAlgorithm(format);
						bdbInfoBuilder.withCompressionAlgorithm(format);
						BDBInfo bdbInfo = bdbInfoBuilder.build();
						byte[] sb = "sb".getBytes();

						// setting all values
						bir.setBdbInfo(bdbInfo);
						bir.setBirInfo(birInfo);
						bir.setCbeffversion(cbeffversion);
						bir.setSb(sb);
						bir.setSbInfo(sbInfo);
						bir.setVersion(version);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}

		return birData;
	}

}
