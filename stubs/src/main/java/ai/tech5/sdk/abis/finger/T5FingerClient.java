package ai.tech5.sdk.abis.finger;

import ai.tech5.sdk.abis.StandInEngine;

/**
 * Stand-in for the vendor's finger engine, which cannot be had: it does no recognition. A template
 * is the minutiae record header "FMR\0" followed by a digest of the image. Results are handed back
 * in the boxed arguments the caller passes, as the native library does.
 */
public class T5FingerClient {

	private static final byte[] HEADER = { 'F', 'M', 'R', 0 };

	private static final int TEMPLATE_CAPACITY = 1024;

	public boolean initSDK() {
		return true;
	}

	/** No licence is issued here: every token is refused. */
	public int setLicense(String token) {
		return -1;
	}

	public String getVersion() {
		return "stand-in";
	}

	public int setSearchParams(SearchParams params) {
		return 0;
	}

	public byte[] allocateTemplateMinex(int fingers, int views) {
		return new byte[TEMPLATE_CAPACITY * fingers * views];
	}

	/**
	 * Writes the template of the first image into template, its length into tplSize and its
	 * quality (0..100) into quality[0]. Returns 0, or -1 for data without an image signature.
	 */
	public int createTemplateMinex(int count, ImageData[] images, byte[] template, Byte[] quality, Integer tplSize,
			int resolution) {
		byte[] image = images[0].m_image;
		if (!StandInEngine.isImage(image)) {
			return -1;
		}
		byte[] digest = StandInEngine.template(image);
		System.arraycopy(HEADER, 0, template, 0, HEADER.length);
		System.arraycopy(digest, 0, template, HEADER.length, digest.length);
		StandInEngine.handBack(tplSize, HEADER.length + digest.length);
		StandInEngine.handBack(quality[0], Math.round(100 * StandInEngine.spread(image)));
		return 0;
	}

	/**
	 * Writes the similarity (0..100) and logFAR (the clients' 6.0 scale) of two templates into the
	 * boxes passed. Returns 0, or -1 when either side is no minutiae record.
	 */
	public int matchTemplatesMinex(int count, byte[] probe, byte[] gallery, Double similarity, Double logFAR,
			MatchResult[] results, boolean flag) {
		if (!StandInEngine.startsWith(probe, HEADER) || !StandInEngine.startsWith(gallery, HEADER)) {
			return -1;
		}
		double score = StandInEngine.score(probe, gallery);
		StandInEngine.handBack(similarity, 100 * score / StandInEngine.SAME_SCORE);
		StandInEngine.handBack(logFAR, score);
		return 0;
	}
}
