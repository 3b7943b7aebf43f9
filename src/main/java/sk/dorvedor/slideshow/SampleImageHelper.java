/*
 * Copies the three sample PNGs from the classpath folder /samples into CONTENT_PATH/folder. It
 * creates the folder and any missing parents, and overwrites files with the same names.
 */
package sk.dorvedor.slideshow;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Copies the bundled sample images into the content folder.
 */
public final class SampleImageHelper {

	private static final Logger LOG = LoggerFactory.getLogger(SampleImageHelper.class);
	private static final String[] SAMPLES = {"sample_1.png", "sample_2.png", "sample_3.png"};

	private SampleImageHelper() {
	}

	/** Returns null, or the error text. */
	public static String addSampleImages(String folder) {
		try {
			// An IOException partway through leaves the samples copied so far in place, and the
			// caller gets the exception's text instead of null.
			Path target = Files.createDirectories(Path.of(FileConstants.CONTENT_PATH, folder));
			for (String name : SAMPLES) {
				try (InputStream input = SampleImageHelper.class.getResourceAsStream("/samples/" + name)) {
					Files.copy(input, target.resolve(name), StandardCopyOption.REPLACE_EXISTING);
				}
			}
			LOG.info("Sample images added to {}", target);
			return null;
		} catch (IOException ex) {
			LOG.error("Can't add sample images", ex);
			return ex.toString();
		}
	}
}
