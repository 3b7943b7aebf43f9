package sk.dorvedor.slideshow;

/**
 * Copies the bundled sample images into the content folder.
 */
public final class SampleImageHelper {

	private SampleImageHelper() {
	}

	public static String addSampleImages(String folder) {
		return null;
	}
}
