package ai.tech5.sdk.abis.face.t5face;

import ai.tech5.sdk.abis.StandInEngine;

import java.util.ArrayList;

/**
 * Stand-in for the vendor's face engine, which cannot be had: it does no recognition. A template
 * is a digest of the image, and the quality figures are byte statistics of it.
 */
public class FaceSDKFactory {

	public static IFaceSDKTemplateExtractor CreateTemplateExtractor() {
		return new Extractor();
	}

	public static IFaceSDKTemplateMatcher CreateTemplateMatcher() {
		return new Matcher();
	}

	private static class Extractor implements IFaceSDKTemplateExtractor {

		@Override
		public void Init(TemplateExtractorConfig config) {
		}

		/** One result for an image; none for data without an image signature. */
		@Override
		public ArrayList<CreateFaceTemplateResult> CreateFaceTemplate(byte[] image) {
			ArrayList<CreateFaceTemplateResult> results = new ArrayList<>();
			if (!StandInEngine.isImage(image)) {
				return results;
			}
			int zero = 0, bright = 0, flat = 0;
			long sum = 0;
			for (int i = 0; i < image.length; i++) {
				int value = image[i] & 0xFF;
				sum += value;
				zero += value == 0 ? 1 : 0;
				bright += value >= 0xF0 ? 1 : 0;
				flat += i > 0 && image[i] == image[i - 1] ? 1 : 0;
			}
			CreateFaceTemplateResult result = new CreateFaceTemplateResult();
			result.Template = StandInEngine.template(image);
			result.Occlusion = (float) zero / image.length;
			result.Overexposure = (float) bright / image.length;
			result.Blur = (float) flat / image.length;
			result.Rotation = (float) Math.abs((double) sum / image.length - 127.5) / 127.5f;
			results.add(result);
			return results;
		}
	}

	private static class Matcher implements IFaceSDKTemplateMatcher {

		@Override
		public void Init(TemplateMatcherConfig config) {
		}

		@Override
		public float Match(byte[] probe, byte[] gallery) {
			return (float) StandInEngine.score(probe, gallery);
		}
	}
}
