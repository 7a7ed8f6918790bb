package ai.tech5.sdk.abis.face.t5face;

import java.util.ArrayList;

/** Stand-in for the vendor's face engine: the template extractor that ClientSDK calls. */
public interface IFaceSDKTemplateExtractor {

	void Init(TemplateExtractorConfig config);

	ArrayList<CreateFaceTemplateResult> CreateFaceTemplate(byte[] image);
}
