/*
 * Public settings fields, each left at its Java default until assigned.
 */
package ai.tech5.sdk.abis.face.t5face;

/** Stand-in for the vendor's face engine: the extractor settings that ClientSDK.init fills. */
public class TemplateExtractorConfig {
	public int AlignmentVersion;
	public int BuilderVersion;
	public int FaceDetectorVersion;
	public float FaceDetectorConfidence;
	public int AgeGenderVersion;
	public int BatchSize;
	public int ComputeDevice;
	public int FaceSelectorAlg;
	public int QualityVersion;
	public String RemoteLicensingCachePath;
	public String RemoteLicensingToken;
	public boolean UseBackgroundChecker;
	public boolean UseBlurChecker;
	public boolean UseFaceColorChecker;
	public boolean UseGlassesSmileOcclusionChecker;
	public boolean UseHotSpotsChecker;
	public boolean UseMaskChecker;
	public boolean UseOverexposureChecker;
	public boolean UseRedEyesChecker;
	public boolean UseRemoteLicensing;
	public boolean UseRotationChecker;
}
