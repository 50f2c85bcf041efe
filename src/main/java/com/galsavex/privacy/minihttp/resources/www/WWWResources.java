/*
 * Checks a requested web path and opens the matching resource through LocalConfig.getResource.
 * checkPath trims the path, rejects it if longer than 255 characters, requires a "/www" prefix and
 * one of nine file extensions, then drops the leading character. getPage opens a stream on the
 * result.
 */
package com.galsavex.privacy.minihttp.resources.www;

import com.galsavex.privacy.minihttp.resources.LocalConfig;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class WWWResources {
	private static final int MAX_LENGTH = 255;

	public static InputStream getPage(final String path) throws IllegalArgumentException, IOException {
		String x = checkPath(path);
		URL resource = LocalConfig.getResource(x);
		return resource.openStream();
	}

	public static String checkPath(final String url) throws IllegalArgumentException {
		String x = url.trim();
		if (x.length() > MAX_LENGTH) {
			throw new IllegalArgumentException("Path length exceeds max");
		}

		if (!x.startsWith("/www")) {
			throw new IllegalArgumentException("Illegal path => " + url);
		}
		if (!x.endsWith(".html") && !x.endsWith(".js") && !x.endsWith(".ttf") && !x.endsWith(".eot") && !x.endsWith(".png") && !x.endsWith(".woff") && !x.endsWith(".jpg")
				&& !x.endsWith(".gif") && !x.endsWith(".ico")) {
			throw new IllegalArgumentException("Illegal extension => " + url);
		}
		// Drops the first character, which the prefix check guarantees is "/"; for example
		// "/www/index.html" becomes "www/index.html".
		return x.substring(1, x.length());
	}
}
