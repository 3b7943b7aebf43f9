/*
 * addSampleImages returns null after copying three images into a content subfolder, and returns an
 * error text when a plain file already holds the target name.
 */
package sk.dorvedor.slideshow;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.*;

import org.junit.jupiter.api.Test;

/** Adding the bundled sample images. */
class SampleImageHelperTest {

	@Test
	void copiesSamplesIntoContentFolderOrReportsError() throws Exception {
		assertNull(SampleImageHelper.addSampleImages("samples"));
		assertEquals(3, Files.list(Path.of(FileConstants.CONTENT_PATH, "samples")).count());
		Files.write(Path.of(FileConstants.CONTENT_PATH, "blocked"), new byte[0]);
		assertNotNull(SampleImageHelper.addSampleImages("blocked"));
	}
}
