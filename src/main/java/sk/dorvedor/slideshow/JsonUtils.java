/*
 * One Gson instance that all callers share; Gson instances are thread-safe.
 */
package sk.dorvedor.slideshow;

import com.google.gson.Gson;

/**
 * The shared JSON mapper.
 */
public final class JsonUtils {

	public static final Gson INSTANCE = new Gson();

	private JsonUtils() {
	}
}
