package ai.tech5.sdk.abis.iris;

import ai.tech5.sdk.abis.StandInEngine;

import java.util.Locale;

/**
 * Stand-in for the vendor's iris engine, which cannot be had: it does no recognition. A template
 * is a digest of the image.
 */
public class T5Iris {

	public static int initSDK(int templateCreator, int flags) {
		return 0;
	}

	/**
	 * Returns the template, and the quality (0..10) as number text in quality[0]; null for data
	 * without an image signature.
	 */
	public static byte[] createIrisTemplate(byte[] image, String[] quality, int flags) {
		if (!StandInEngine.isImage(image)) {
			return null;
		}
		quality[0] = String.format(Locale.ROOT, "%.1f", 10 * StandInEngine.spread(image));
		return StandInEngine.template(image);
	}

	/** Score on the clients' 6.0 scale; ClientSDK passes null for both details. */
	public static double verifyIrisTemplates(byte[] probe, byte[] gallery, Object probeDetails,
			Object galleryDetails) {
		return StandInEngine.score(probe, gallery);
	}
}
