/*
 * Reads build.properties from the classpath once, at class initialization, and exposes its values
 * as constants. The static block must stay between PROPERTIES and the other fields: static
 * initializers run in text order, so BUILD and the rest read the properties only after they are
 * loaded. A key missing from the file leaves its constant null.
 */
package sk.dorvedor.slideshow;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Values of this build, filled in by Maven from build.properties.
 */
public final class BuildInfo {

	private static final Properties PROPERTIES = new Properties();

	static {
		try (InputStream stream = BuildInfo.class.getClassLoader().getResourceAsStream("build.properties")) {
			// A missing resource gives a null stream, which load rejects with
			// NullPointerException; either failure aborts class initialization with
			// IllegalStateException.
			PROPERTIES.load(stream);
		} catch (IOException | NullPointerException ex) {
			throw new IllegalStateException("Can't load build.properties", ex);
		}
	}

	public static final String BUILD = PROPERTIES.getProperty("build");
	public static final String BUILD_DATE = PROPERTIES.getProperty("build.date");
	public static final String USER_AGENT_SUFFIX = " SlideShow/" + BUILD;
	public static final String PROVISIONING_SERVER_URL = null;
	/** The vendor's cloud, report and communication server; the system property slideshow.server overrides it. */
	public static final String SERVER_URL = System.getProperty("slideshow.server", PROPERTIES.getProperty("server.url"));

	private BuildInfo() {
	}
}
