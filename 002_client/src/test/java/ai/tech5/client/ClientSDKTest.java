/*
 * Runs the shared contract on this client. It then checks that extractTemplate's record carries
 * Examplesoft metadata. It also checks that an undecodable iris or finger segment is refused with
 * the invalid-input code and a message naming that segment's modality.
 */
package ai.tech5.client;

import static ai.tech5.client.Records.ALL;
import static ai.tech5.client.Records.images;
import static ai.tech5.client.Records.record;
import static ai.tech5.client.Records.segment;
import static org.junit.jupiter.api.Assertions.assertEquals;

import io.mosip.kernel.biometrics.constant.BiometricType;
import io.mosip.kernel.biometrics.model.QualityCheck;
import io.mosip.kernel.biometrics.model.Response;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class ClientSDKTest extends BioApiContract {

	ClientSDKTest() {
		super(ClientSDK::new, "Tech5-client-win-v1.0-20210424");
	}

	@Test
	void extractTemplateFillsTheMetadata() {
		// assertFilled walks the segments of the returned record, so this also requires a non-null
		// payload.
		Records.assertFilled(sdk.extractTemplate(images(1), ALL, null).getResponse(), "Examplesoft");
	}

	/** A signature at an odd hex offset cannot be decoded: the answer names the segment's modality. */
	@Test
	void undecodableIrisAndFingerAnswerTheirOwnModality() {
		Response<QualityCheck> irisAnswer = sdk.checkQuality(record(segment(BiometricType.IRIS, "9", Records.undecodable())),
				ALL, null);
		assertEquals(MosipErrorCodes.INVALID_INPUT_PARAMETER_CODE, irisAnswer.getStatusCode());
		assertEquals(MosipErrorCodes.INVALID_INPUT_PARAMETER_IRIS, irisAnswer.getStatusMessage());

		// Seven bytes padded with zeros to 21, the same length as Records.undecodable, so the
		// finger case is built like the iris one.
		byte[] finger = Arrays.copyOf(new byte[] { 0x1F, (byte) 0xFA, 0x0F, (byte) 0xFA, 0x20, 0x01, 0x10 }, 21);
		Response<QualityCheck> fingerAnswer = sdk.checkQuality(record(segment(BiometricType.FINGER, "7", finger)), ALL,
				null);
		assertEquals(MosipErrorCodes.INVALID_INPUT_PARAMETER_CODE, fingerAnswer.getStatusCode());
		assertEquals(MosipErrorCodes.INVALID_INPUT_PARAMETER_FINGER, fingerAnswer.getStatusMessage());
	}
}
