/*
 * Client test classes inherit these JUnit checks by passing their ClientSDK constructor and
 * expected version. Before every test a fresh ClientSDK runs init(null). reload changes the static
 * prop through reflection and clears the static init state, so the next init reads the changed
 * config. Tests that use it restore the old value in finally, because that static state outlives
 * the test instance.
 */
package ai.tech5.client;

import static ai.tech5.client.Records.ALL;
import static ai.tech5.client.Records.JPEG_2000;
import static ai.tech5.client.Records.image;
import static ai.tech5.client.Records.images;
import static ai.tech5.client.Records.record;
import static ai.tech5.client.Records.segment;
import static ai.tech5.client.Records.undecodable;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.mosip.kernel.biometrics.constant.BiometricFunction;
import io.mosip.kernel.biometrics.constant.BiometricType;
import io.mosip.kernel.biometrics.constant.Match;
import io.mosip.kernel.biometrics.entities.BIR;
import io.mosip.kernel.biometrics.entities.BiometricRecord;
import io.mosip.kernel.biometrics.model.MatchDecision;
import io.mosip.kernel.biometrics.model.Response;
import io.mosip.kernel.biometrics.model.SDKInfo;
import io.mosip.kernel.biometrics.spi.IBioApi;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The calls every part answers, made on the part's ClientSDK as the host makes them, with the
 * root config.properties and the engine stand-in.
 */
public abstract class BioApiContract {

	/**
	 * Called once per test by start, so no instance fields carry over between tests.
	 */
	private final Supplier<IBioApi> newSdk;
	private final String version;
	protected IBioApi sdk;

	/** The part's ClientSDK constructor and the sdkVersion its init reports. */
	protected BioApiContract(Supplier<IBioApi> newSdk, String version) {
		this.newSdk = newSdk;
		this.version = version;
	}

	@BeforeEach
	void start() {
		sdk = newSdk.get();
		sdk.init(null);
	}

	/**
	 * Sets a config.properties key (null removes it) and runs init again on the part's static
	 * state as a new JVM would find it; returns what that init answers.
	 */
	protected SDKInfo reload(String key, String value) throws ReflectiveOperationException {
		Class<?> type = sdk.getClass();
		// getField sees only public fields and get(null) needs a static one, so prop and the four
		// flags must stay public static on ClientSDK.
		Properties prop = (Properties) type.getField("prop").get(null);
		if (value == null) {
			prop.remove(key);
		} else {
			prop.setProperty(key, value);
		}
		// All four flags go back to false, the value a fresh JVM gives a boolean static, so the
		// next init finds no earlier load recorded.
		for (String flag : List.of("isAlreadyInitialized", "loadFace", "loadFinger", "loadIris")) {
			type.getField(flag).setBoolean(null, false);
		}
		// sdkInfo is found by scanning instead of getField, so a ClientSDK without a public
		// sdkInfo field raises no NoSuchFieldException.
		for (Field field : type.getFields()) {
			if (field.getName().equals("sdkInfo")) {
				field.set(null, null);
			}
		}
		return sdk.init(null);
	}

	@Test
	void initNamesThePartAndListsItsMethods() {
		SDKInfo info = sdk.init(null);
		assertEquals(version, info.getSdkVersion());
		for (BiometricFunction function : List.of(BiometricFunction.EXTRACT, BiometricFunction.MATCH,
				BiometricFunction.QUALITY_CHECK)) {
			assertEquals(ALL, info.getSupportedMethods().get(function));
		}
	}

	/** Face init fails without the licensing cache path: that init is no success, the next one loads. */
	@Test
	void initAfterAFailedInitLoadsAgain() throws ReflectiveOperationException {
		Properties prop = (Properties) sdk.getClass().getField("prop").get(null);
		String cachePath = prop.getProperty("RemoteLicensingCachePath");
		try {
			SDKInfo failed = null;
			try {
				// Without the path, init either returns null or throws NullPointerException; both
				// leave failed null, as the assertion needs.
				failed = reload("RemoteLicensingCachePath", null);
			} catch (NullPointerException e) {
				// 002's init lets the failure out
			}
			assertNull(failed);
			// Set directly rather than through reload, so the flags stay as the failed init left
			// them and the plain init below must load again by itself.
			prop.setProperty("RemoteLicensingCachePath", cachePath);
			assertEquals(version, sdk.init(null).getSdkVersion());
			assertEquals(MosipErrorCodes.SUCCESS_CODE, sdk.checkQuality(images(1), ALL, null).getStatusCode());
		} finally {
			reload("RemoteLicensingCachePath", cachePath);
		}
	}

	@Test
	void checkQualityScoresEachModality() {
		var response = sdk.checkQuality(images(1), ALL, null);
		assertEquals(MosipErrorCodes.SUCCESS_CODE, response.getStatusCode());
		// One score per requested modality and no extras; Set.copyOf turns ALL into a set so the
		// key set compares equal.
		assertEquals(Set.copyOf(ALL), response.getResponse().getScores().keySet());

		// mostly zero bytes: a face the engine finds occluded and blurred scores below a clear one
		byte[] poorFace = Arrays.copyOf(image(JPEG_2000, 1), 10000);
		var poor = sdk.checkQuality(record(segment(BiometricType.FACE, "8", poorFace)), ALL, null);
		assertTrue(poor.getResponse().getScores().get(BiometricType.FACE).getScore() < response.getResponse().getScores()
				.get(BiometricType.FACE).getScore());
	}

	@Test
	void checkQualityRefusesShortBdbAndFingerTemplate() {
		// Ten zero bytes must be refused as too short, with the quality-check-failed code rather
		// than the invalid-input one.
		var tooShort = sdk.checkQuality(record(segment(BiometricType.FACE, "8", new byte[10])), ALL, null);
		assertEquals(MosipErrorCodes.QUALITY_CHECK_FAILED_CODE, tooShort.getStatusCode());

		// FMR then zeros to 36 bytes, a finger BDB that already holds a template; it must be
		// refused as invalid finger input.
		byte[] template = Arrays.copyOf(new byte[] { 'F', 'M', 'R', 0 }, 36);
		var templated = sdk.checkQuality(record(segment(BiometricType.FINGER, "7", template)), ALL, null);
		assertEquals(MosipErrorCodes.INVALID_INPUT_PARAMETER_CODE, templated.getStatusCode());
		assertEquals(MosipErrorCodes.INVALID_INPUT_PARAMETER_FINGER, templated.getStatusMessage());
	}

	@Test
	void extractTemplateTurnsImagesIntoTemplatesAndPassesOtherFormats() {
		BiometricRecord record = images(1);
		// Added after the three images, so it sits at index 3, where the check below expects the
		// same bytes back; the undecodable face lands at index 4.
		byte[] otherFormat = image(JPEG_2000, 2);
		record.getSegments().add(segment(BiometricType.FACE, "2", otherFormat));
		// a face that cannot be decoded fails extraction
		record.getSegments().add(segment(BiometricType.FACE, "8", undecodable()));
		List<byte[]> before = record.getSegments().stream().map(BIR::getBdb).collect(Collectors.toList());

		List<BIR> segments = sdk.extractTemplate(record, ALL, null).getResponse().getSegments();
		// Indexes 0 to 2 are the face, finger and iris of images(1). Each must come back non-null
		// and differ from its input, and the finger must start with FMR.
		for (int i = 0; i < 3; i++) {
			assertNotNull(segments.get(i).getBdb());
			assertFalse(Arrays.equals(before.get(i), segments.get(i).getBdb()));
		}
		assertEquals("FMR", new String(segments.get(1).getBdb(), 0, 3));
		assertArrayEquals(otherFormat, segments.get(3).getBdb());
		assertNull(segments.get(4).getBdb());
	}

	/** A second call with the same records decides the same: match keeps the caller's images. */
	@Test
	void matchDecidesPerModalityInGalleryOrder() {
		BiometricRecord probe = images(1);
		// Index 0 holds seed-2 images and index 1 the probe's own, so every modality must read
		// NOT_MATCHED then MATCHED.
		BiometricRecord[] gallery = { images(2), images(1) };
		// Two rounds: if match altered the probe's or gallery's images, the second round would
		// decide differently.
		for (int call = 0; call < 2; call++) {
			Response<MatchDecision[]> response = sdk.match(probe, gallery, ALL, null);
			assertEquals(MosipErrorCodes.SUCCESS_CODE, response.getStatusCode());
			MatchDecision[] decisions = response.getResponse();
			assertEquals(2, decisions.length);
			for (int i = 0; i < 2; i++) {
				assertEquals(i, decisions[i].getGalleryIndex());
				for (BiometricType type : ALL) {
					assertEquals(i == 0 ? Match.NOT_MATCHED : Match.MATCHED, decisions[i].getDecisions().get(type).getMatch());
				}
			}
		}
	}

	@Test
	void thresholdAboveTheScoreTurnsAMatchIntoNotMatched() {
		// 11 is above StandInEngine.SAME_SCORE of 10, the score of identical templates, so even
		// the probe against itself must be NOT_MATCHED.
		Map<String, String> flags = Map.of("faceThreshold", "11", "fingerThreshold", "11", "irisThreshold", "11");
		MatchDecision decision = sdk.match(images(1), new BiometricRecord[] { images(1) }, ALL, flags)
				.getResponse()[0];
		for (BiometricType type : ALL) {
			assertEquals(Match.NOT_MATCHED, decision.getDecisions().get(type).getMatch());
		}

		// the thresholds held for that call only
		decision = sdk.match(images(1), new BiometricRecord[] { images(1) }, ALL, null).getResponse()[0];
		for (BiometricType type : ALL) {
			assertEquals(Match.MATCHED, decision.getDecisions().get(type).getMatch());
		}
	}

	@Test
	void emptyGalleryAndProbeOfNoLoadedModalityGive402() throws ReflectiveOperationException {
		assertEquals(MosipErrorCodes.MISSING_INPUT_PARAMETER_CODE,
				sdk.match(images(1), new BiometricRecord[0], ALL, null).getStatusCode());

		BiometricRecord irisOnly = record(segment(BiometricType.IRIS, "9", image(JPEG_2000, 1)));
		// With iris loading off, an iris-only probe must get an empty score map from checkQuality
		// and the missing-input code from match.
		reload("loadIris", "false");
		try {
			assertTrue(sdk.checkQuality(irisOnly, ALL, null).getResponse().getScores().isEmpty());
			assertEquals(MosipErrorCodes.MISSING_INPUT_PARAMETER_CODE,
					sdk.match(irisOnly, new BiometricRecord[] { images(1) }, ALL, null).getStatusCode());
		} finally {
			reload("loadIris", "true");
		}
	}
}
