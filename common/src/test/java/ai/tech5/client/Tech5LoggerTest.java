/*
 * Logs a message made unique by nanoTime. It expects some file under logs, skipping .lck lock
 * files, to hold a line ending in --tech5-- followed by that message.
 */
package ai.tech5.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

class Tech5LoggerTest {

	@Test
	void writesTech5LinesUnderLogs() throws IOException {
		String message = "logger test " + System.nanoTime();
		Tech5Logger.getLogger().info(message);
		try (Stream<Path> files = Files.list(Path.of("logs"))) {
			assertTrue(files.filter(f -> !f.toString().endsWith(".lck")).anyMatch(f -> {
				try {
					// The IOException is wrapped unchecked because this lambda cannot throw a
					// checked exception.
					return Files.readAllLines(f).stream().anyMatch(l -> l.endsWith("--tech5--" + message));
				} catch (IOException e) {
					throw new IllegalStateException(e);
				}
			}));
		}
	}
}
