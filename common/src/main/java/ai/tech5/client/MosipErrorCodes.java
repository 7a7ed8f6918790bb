/*
 * Holds the status codes and messages used to report biometric results, each int code paired by
 * name with a description string. Invalid and missing input each have one code shared by separate
 * messages for face, finger and iris. The fields are public static and not final, so any code can
 * reassign them at run time.
 */
package ai.tech5.client;

public class MosipErrorCodes {

	public static int SUCCESS_CODE = 200;
	public static String SUCCESS_DESC = "OK";
	/**
	 * Code 401 covers all three invalid-input messages; only the string tells the modality apart.
	 */
	public static int INVALID_INPUT_PARAMETER_CODE = 401;
	public static String INVALID_INPUT_PARAMETER_FACE = "Invalid Input Parameter - FACE";
	public static String INVALID_INPUT_PARAMETER_FINGER = "Invalid Input Parameter - FINGER";
	public static String INVALID_INPUT_PARAMETER_IRIS = "Invalid Input Parameter - IRIS";
	public static int MISSING_INPUT_PARAMETER_CODE = 402;
	public static String MISSING_INPUT_PARAMETER_FACE = "Missing Input Parameter - FACE";
	public static String MISSING_INPUT_PARAMETER_FINGER = "Missing Input Parameter - FINGER";
	public static String MISSING_INPUT_PARAMETER_IRIS = "Missing Input Parameter - IRIS";
	/**
	 * Generic message for code 402, for when no single modality is named.
	 */
	public static String MISSING_INPUT_PARAMETER_DESC = "Missing Input Parameter";
	public static int QUALITY_CHECK_FAILED_CODE = 403;
	public static String QUALITY_CHECK_FAILED_DESC = "Quality check of Biometric data failed";
	public static int BIOMETRICS_NOTFOUND_IN_CBEFF_CODE = 404;
	public static String BIOMETRICS_NOTFOUND_IN_CBEFF_DESC = "Biometrics not found in CBEFF";
	public static int MATCHING_OF_BIOMETRIC_FAILED_CODE = 405;
	public static String MATCHING_OF_BIOMETRIC_FAILED_DESC = "Matching of Biometric data failed";
	public static int POOR_QUALITY_DATA_CODE = 406;
	public static String POOR_QUALITY_DATA_DESC = "Data provided is of poor quality";
	public static int UNKNOWN_ERROR_CODE = 500;
	public static String UNKNOWN_ERROR_DESC = "Unknown error occurred";
}
