package ai.tech5.sdk.abis.finger;

/** Stand-in for the vendor's finger engine: one finger image as ClientSDK hands it in. */
public class ImageData {
	public int m_fingerPos;
	public byte[] m_image;
	public int m_ppi;
}
