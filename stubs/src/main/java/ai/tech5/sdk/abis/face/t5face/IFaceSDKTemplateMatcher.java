package ai.tech5.sdk.abis.face.t5face;

/** Stand-in for the vendor's face engine: the template matcher that ClientSDK calls. */
public interface IFaceSDKTemplateMatcher {

	void Init(TemplateMatcherConfig config);

	/** Similarity of two templates; 6.0 is the clients' default threshold. */
	float Match(byte[] probe, byte[] gallery);
}
