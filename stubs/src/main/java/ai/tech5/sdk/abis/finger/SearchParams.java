package ai.tech5.sdk.abis.finger;

/** Stand-in for the vendor's finger engine: the search settings that ClientSDK.init fixes. */
public class SearchParams {
	public int searchSpeed;
	public int maxAngle;
	public int maxDisp;
}
