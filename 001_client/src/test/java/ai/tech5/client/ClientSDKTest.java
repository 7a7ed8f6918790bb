/*
 * Runs the shared BioApiContract checks on this client, plus two more: with writeFiles set,
 * extractTemplate must leave recent _extractTemplateResponse.txt dumps under extracted, and an
 * init without the licensing cache path must write exception.txt naming a NullPointerException.
 */
package ai.tech5.client;

import static ai.tech5.client.Records.ALL;
import static ai.tech5.client.Records.images;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class ClientSDKTest extends BioApiContract {

	ClientSDKTest() {
		super(ClientSDK::new, "Tech5-client-win-v1.2-20210909");
	}

	@Test
	void writeFilesLeavesDumpsUnderExtracted() {
		long before = System.currentTimeMillis();
		ClientSDK.prop.setProperty("writeFiles", "true");
		try {
			sdk.extractTemplate(images(1), ALL, null);
		} finally {
			// Reset in finally so that a failing call cannot leave dumping on in the static prop
			// that later tests share.
			ClientSDK.prop.setProperty("writeFiles", "false");
		}
		// Files modified up to one second before the start also count, so a dump whose stored time
		// is rounded down is still found.
		File[] dumps = new File("extracted").listFiles(f -> f.lastModified() >= before - 1000
				&& f.getName().endsWith("_extractTemplateResponse.txt"));
		assertTrue(dumps != null && dumps.length > 0);
	}

	@Test
	void failedInitWritesExceptionTxt() throws Exception {
		Path exception = Path.of("exception.txt");
		Files.deleteIfExists(exception);
		String cachePath = ClientSDK.prop.getProperty("RemoteLicensingCachePath");
		try {
			reload("RemoteLicensingCachePath", null);
			assertTrue(Files.readString(exception).contains("NullPointerException"));
		} finally {
			reload("RemoteLicensingCachePath", cachePath);
		}
	}
}
