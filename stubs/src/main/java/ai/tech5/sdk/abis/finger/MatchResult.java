package ai.tech5.sdk.abis.finger;

/** Stand-in for the vendor's finger engine: the match detail type; ClientSDK passes none. */
public class MatchResult {
}
