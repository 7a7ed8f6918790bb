package ai.tech5.sdk.abis.face.t5face;

/** Stand-in for the vendor's face engine: the matcher settings that ClientSDK.init fills. */
public class TemplateMatcherConfig {
	public int BuilderVersion;
	public int MatcherFirListHint;
	public String MatcherTableCode;
}
