package ai.tech5.sdk.abis.face.t5face;

/** Stand-in for the vendor's face engine: one face found in an image. Figures are 0..1. */
public class CreateFaceTemplateResult {
	public byte[] Template;
	public float Occlusion;
	public float Blur;
	public float Overexposure;
	public float Rotation;
}
