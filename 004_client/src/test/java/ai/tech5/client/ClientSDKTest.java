/*
 * Runs the shared contract and checks that init copies FaceDetectorConfidence from
 * config.properties into ClientSDK.tcConfig. The finally block removes the key and runs init
 * again.
 */
package ai.tech5.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ClientSDKTest extends BioApiContract {

	ClientSDKTest() {
		super(ClientSDK::new, "Tech5-client-win-prodv1.1-20211006");
	}

	@Test
	void faceDetectorConfidenceComesFromConfig() throws ReflectiveOperationException {
		reload("FaceDetectorConfidence", "0.75");
		try {
			assertEquals(0.75f, ClientSDK.tcConfig.FaceDetectorConfidence);
		} finally {
			reload("FaceDetectorConfidence", null);
		}
	}
}
