/*
 * Adapts three biometric engines, face, finger and iris, to the IBioApi interface: quality checks,
 * template extraction and matching over the segments of a BiometricRecord. A static block loads
 * config.properties once per class load, and init reads it together with the caller's props to
 * build the engines into static fields. init also sets the loadFace, loadFinger and loadIris flags
 * that checkQuality, extractTemplate and match test before they touch a segment. extractTemplate
 * rewrites each segment's BDB in place from image to template, and match calls it on copies of the
 * probe and of every gallery record before comparing templates modality by modality against
 * thresholds. extractDataFromBDB and isValidTemplate scan an upper-case hex rendering of a BDB for
 * fixed markers to tell embedded images from ready finger templates. The writeFiles property makes
 * most methods dump inputs and outputs under ./extracted.
 */
package ai.tech5.client;

import ai.tech5.sdk.abis.face.t5face.CreateFaceTemplateResult;
import ai.tech5.sdk.abis.face.t5face.FaceSDKFactory;
import ai.tech5.sdk.abis.face.t5face.IFaceSDKTemplateExtractor;
import ai.tech5.sdk.abis.face.t5face.IFaceSDKTemplateMatcher;
import ai.tech5.sdk.abis.face.t5face.TemplateExtractorConfig;
import ai.tech5.sdk.abis.face.t5face.TemplateMatcherConfig;
import ai.tech5.sdk.abis.finger.ImageData;
import ai.tech5.sdk.abis.finger.MatchResult;
import ai.tech5.sdk.abis.finger.SearchParams;
import ai.tech5.sdk.abis.finger.T5FingerClient;
import ai.tech5.sdk.abis.iris.T5Iris;

import io.mosip.kernel.biometrics.constant.BiometricFunction;
import io.mosip.kernel.biometrics.constant.BiometricType;
import io.mosip.kernel.biometrics.constant.Match;
import io.mosip.kernel.biometrics.entities.BIR;
import io.mosip.kernel.biometrics.entities.BiometricRecord;
import io.mosip.kernel.biometrics.model.Decision;
import io.mosip.kernel.biometrics.model.MatchDecision;
import io.mosip.kernel.biometrics.model.QualityCheck;
import io.mosip.kernel.biometrics.model.QualityScore;
import io.mosip.kernel.biometrics.model.Response;
import io.mosip.kernel.biometrics.model.SDKInfo;
import io.mosip.kernel.biometrics.spi.IBioApi;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;

/**
 * Instances hold only the three default thresholds. The engines, their configs, the load flags and
 * the properties are static, so every instance in the JVM shares one set of loaded engines and one
 * init result.
 */
public class ClientSDK implements IBioApi {

	/**
	 * Passed as the first argument of the SDKInfo that init builds.
	 */
	private static final String API_VERSION = "0.9";

	/**
	 * Defaults kept as strings and parsed at each comparison. match compares the iris score, the
	 * finger logFAR and the face score against them, unless flags supply irisThreshold,
	 * fingerThreshold or faceThreshold for that one call.
	 */
	private String irisThreshold = "6.0";
	private String fingerThreshold = "6.0";
	private String faceThreshold = "6.0";

	/**
	 * Set by init once it has got past the engine list and shared by all instances. A later init
	 * returns this same object, and init sets it back to null when the face or iris steps throw.
	 */
	public static SDKInfo sdkInfo = null;
	public static TemplateMatcherConfig mConfig = null;
	public static TemplateExtractorConfig tcConfig = null;
	public static T5Iris irisTc = null;
	public static T5Iris irisMatcher = null;
	/**
	 * Set only when an init pass reaches its end, after all three load steps have run. While it is
	 * true, init returns sdkInfo before any engine is built again.
	 */
	public static boolean isAlreadyInitialized = false;
	/**
	 * Created and licensed in init. checkQuality, extractTemplate and match use it only when
	 * loadFinger is set.
	 */
	public static T5FingerClient client = null;
	/**
	 * Given the config stream inside the static block, whose try-with-resources closes that stream
	 * when loading ends.
	 */
	public static InputStream input = null;
	/**
	 * Settings read from config.properties in the working directory. The map stays empty if the
	 * file cannot be read, so every lookup then gets its coded default, or null where the call
	 * gives none.
	 */
	public static Properties prop = null;
	/**
	 * init sets each of these flags when the matching load property is not "false". A modality
	 * whose flag is false is skipped by checkQuality, extractTemplate and match, with no error.
	 */
	public static boolean loadFace = false;
	public static boolean loadFinger = false;
	public static boolean loadIris = false;

	/**
	 * Built and initialised by init only when face loading is enabled. Every call into them below
	 * sits inside synchronized (this).
	 */
	private static IFaceSDKTemplateMatcher t5TemplateMatcher = null;
	private static IFaceSDKTemplateExtractor t5TemplateCreator = null;
	/**
	 * Locale.ROOT fixes the decimal separator to a point, so the two-decimal strings this makes
	 * can be read back by Float.parseFloat under any default locale. For example 87.456f formats
	 * to "87.46", and checkQuality stores 87.46 as the score.
	 */
	private static DecimalFormat df = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.ROOT));

	static {

		// Every writeFiles dump goes into this directory, so it is created when the class loads,
		// before any method can write there.
		File f = new File("./extracted");
		if (!f.exists()) {
			f.mkdirs();
		}

		prop = new Properties();
		// The path is relative to the working directory. An IOException here is printed and
		// logged, and prop is left empty.
		try (InputStream in = new FileInputStream("config.properties")) {

			input = in;
			prop.load(input);

		} catch (IOException e) {
			e.printStackTrace();
			Tech5Logger.getLogger().log(Level.SEVERE, "exception : ", e);
		}

	}

	/**
	 * Scores each segment of a loaded modality and puts the result in a map keyed by modality, so
	 * a later segment of the same modality replaces an earlier score. Each score is an
	 * engine-derived value minus 3.0, rounded to two places through df. The first loaded segment
	 * whose BDB is missing or ten bytes or shorter ends the call with the quality-check-failed
	 * code and discards any scores gathered so far. An exception in a branch ends it with that
	 * modality's invalid-input code.
	 */
	@Override
	public Response<QualityCheck> checkQuality(BiometricRecord sample, List<BiometricType> modalitiesToCheck,
			Map<String, String> flags) {

		Tech5Logger.getLogger().info("start of checkQuality method ---------->");

		Response<QualityCheck> response = new Response<QualityCheck>();
		QualityCheck qualityCheck = new QualityCheck();

		Map<BiometricType, QualityScore> scores = new HashMap<BiometricType, QualityScore>();
		Map<String, String> analyticsInfo = new HashMap<String, String>();

		// Shared across the loop; each face segment overwrites it with a fresh extractor result.
		ArrayList<CreateFaceTemplateResult> faceTemplateResults = null;

		for (BIR bir : sample.getSegments()) {

			// Only the first entry of the BDB info's type list decides the modality. Its value
			// string is compared below ignoring case.
			String mosipBDBType = String.valueOf(bir.getBdbInfo().getType().get(0).value());
			Tech5Logger.getLogger().info("checkQuality --------> bdbType : " + mosipBDBType);

			if (loadFace && mosipBDBType.equalsIgnoreCase(BiometricType.FACE.value())) {

				Tech5Logger.getLogger().info("start of FaceSDK :: checkQuality ---------->");

				try {

					// A BDB of ten bytes or fewer counts as absent for every modality in this
					// method.
					if (bir.getBdb() != null && bir.getBdb().length > 10) {
						// Face extraction through this instance runs one call at a time.
						synchronized (this) {

							// extractDataFromBDB first cuts any embedded image out of its wrapper,
							// or hands back the BDB unchanged when it finds no marker.
							faceTemplateResults = t5TemplateCreator.CreateFaceTemplate(extractDataFromBDB((bir.getBdb())));

							// Stays 0 when the extractor returns null or an empty list, which
							// gives a final score of -3.00.
							float quality = 0.0f;

							if (faceTemplateResults != null && !faceTemplateResults.isEmpty()) {
								// Only the first result is graded. If occlusion is below 0.99 and
								// blur and overexposure are both below 0.8, quality is 100 minus
								// 100 times rotation: a rotation of 0.1 gives 90, so the final
								// score is 87.00. Failing any of the three checks gives a fixed
								// 20, so the final score is 17.00.
								if (faceTemplateResults.get(0).Occlusion < 0.99 && faceTemplateResults.get(0).Blur < 0.8
										&& faceTemplateResults.get(0).Overexposure < 0.8) {

									quality = 100f - (faceTemplateResults.get(0).Rotation * 100f);
									Tech5Logger.getLogger()
											.info("quality -- RValue :: " + faceTemplateResults.get(0).Rotation
													+ " now quality : " + quality);
								} else {
									quality = 20.0f;
								}
							}

							Tech5Logger.getLogger().info("quality value from face sdk :: " + quality);

							QualityScore qualityScore = new QualityScore();
							// The same 3.0 subtraction and df round trip are applied to the iris
							// and finger scores below.
							qualityScore.setScore(Float.parseFloat(df.format(quality - 3.0f))); // set quality
							scores.put(BiometricType.FACE, qualityScore);
							Tech5Logger.getLogger().info("face : final score is  ::: ---->>> " + qualityScore.getScore());

						}

					} else {
						Tech5Logger.getLogger()
								.info("-checkQuality --------> in else quality failed : for " + mosipBDBType);

						// The early return drops any scores already put in the map for earlier
						// segments.
						response.setResponse(null);
						response.setStatusCode(MosipErrorCodes.QUALITY_CHECK_FAILED_CODE);
						response.setStatusMessage(MosipErrorCodes.QUALITY_CHECK_FAILED_DESC);

						return response;

					}

				} catch (Exception e) {
					// The face branch catches every exception, while the iris and finger branches
					// catch only IOException and DecoderException. Each answers with its own
					// modality's invalid-input message.
					Tech5Logger.getLogger().log(Level.SEVERE, "exception in quality method :: face : ", e);
					e.printStackTrace();
					response.setResponse(null);
					response.setStatusCode(MosipErrorCodes.INVALID_INPUT_PARAMETER_CODE);
					response.setStatusMessage(MosipErrorCodes.INVALID_INPUT_PARAMETER_FACE);

					return response;
				}

			} else if (loadIris && mosipBDBType.equalsIgnoreCase(BiometricType.IRIS.value())) {

				Tech5Logger.getLogger().info("start of IrisSDK :: checkQuality --------->");

				try {

					if (bir.getBdb() != null && bir.getBdb().length > 10) {
						synchronized (this) {

							byte[] irisTemplate = null;
							// createIrisTemplate is given this two-slot array. Only quality[0] is
							// read afterwards, as a decimal string.
							String[] quality = new String[2];

							irisTemplate = T5Iris.createIrisTemplate(extractDataFromBDB(bir.getBdb()), quality, 0);

							QualityScore qualityScore = new QualityScore();

							// quality[0] is parsed as a float and then truncated to int before
							// scaling. For example "7.9" becomes 7, getScaledScore(7) is about
							// 88.08, and the stored score is 85.08.
							double scaledScore = getScaledScore((int) Float.parseFloat(quality[0]));
							qualityScore.setScore(Float.parseFloat(df.format(scaledScore - 3.0)));

							scores.put(BiometricType.IRIS, qualityScore);
							Tech5Logger.getLogger().info("Iris : final score is  ::: ---->>> " + qualityScore.getScore());

						}
					} else {

						response.setResponse(null);
						response.setStatusCode(MosipErrorCodes.QUALITY_CHECK_FAILED_CODE);
						response.setStatusMessage(MosipErrorCodes.QUALITY_CHECK_FAILED_DESC);

						return response;

					}

				} catch (IOException | DecoderException e) {
					e.printStackTrace();
					Tech5Logger.getLogger().log(Level.SEVERE, "exception in quality method :: iris : ", e);
					response.setResponse(null);
					response.setStatusCode(MosipErrorCodes.INVALID_INPUT_PARAMETER_CODE);
					response.setStatusMessage(MosipErrorCodes.INVALID_INPUT_PARAMETER_IRIS);

					return response;
				}

			} else if (loadFinger && mosipBDBType.equalsIgnoreCase(BiometricType.FINGER.value())) {

				Tech5Logger.getLogger().info(" start of FingerSDK checkQuality ------------------");

				byte[] extractedBytes = null;

				try {

					if (bir.getBdb() != null && bir.getBdb().length > 10) {

						extractedBytes = extractDataFromBDB(bir.getBdb());

						// A BDB that already begins with the finger record header has no image to
						// grade. It gets the finger invalid-input code instead of a score and ends
						// the call.
						if (isValidTemplate(extractedBytes)) {
							response.setResponse(null);
							response.setStatusCode(MosipErrorCodes.INVALID_INPUT_PARAMETER_CODE);
							response.setStatusMessage(MosipErrorCodes.INVALID_INPUT_PARAMETER_FINGER);

							return response;

						}

						byte[] finalTemplate = null;

						byte[] fpTemplateISO = null;
						Integer tplSize = new Integer(0);
						ImageData imageData = new ImageData();
						// Finger position and 500 ppi are fixed for every image; nothing is read
						// from the BIR for them.
						imageData.m_fingerPos = (byte) 0x02;
						imageData.m_image = extractedBytes;
						imageData.m_ppi = 500;

						Byte quality = new Byte((byte) 0);

						// The client sizes the output buffer for one template. The same
						// allocate-then-create sequence is repeated in extractTemplate.
						fpTemplateISO = client.allocateTemplateMinex(1, 1);

						long st = System.currentTimeMillis();

						int retValue = client.createTemplateMinex(1, new ImageData[] { imageData }, fpTemplateISO,
								new Byte[] { quality }, tplSize, 500);

						Tech5Logger.getLogger().info("checkQuality --------> after to createTemplate for : "
								+ mosipBDBType + " : return code :: " + retValue);

						// On a zero return, the first tplSize bytes of the buffer are copied into
						// finalTemplate. Any other code is only logged, and the quality score
						// below is reported either way.
						if (retValue == 0) {
							Tech5Logger.getLogger().info(" : Tech5 template for finger size = " + tplSize
									+ " and quality = " + quality.doubleValue());

							finalTemplate = new byte[tplSize];
							System.arraycopy(fpTemplateISO, 0, finalTemplate, 0, tplSize);

						} else {
							Tech5Logger.getLogger()
									.info(" : Tech5 template CREATION FAILED for finger  error " + retValue);
							fpTemplateISO = null;
						}

						long et = System.currentTimeMillis();

						Tech5Logger.getLogger().info(" : time taken to create template ::: " + (et - st) + " msec");

						QualityScore qualityScore = new QualityScore();

						// A finger score is put in the map whatever createTemplateMinex returned.
						qualityScore.setScore(Float.parseFloat(df.format(quality.doubleValue() - 3.0)));

						scores.put(BiometricType.FINGER, qualityScore);
						Tech5Logger.getLogger()
								.info("Finger : final score is  ::: ---->>> " + qualityScore.getScore());

					} else {
						Tech5Logger.getLogger()
								.info("checkQuality --------> failed for : " + mosipBDBType);

						response.setResponse(null);
						response.setStatusCode(MosipErrorCodes.QUALITY_CHECK_FAILED_CODE);
						response.setStatusMessage(MosipErrorCodes.QUALITY_CHECK_FAILED_DESC);

						return response;

					}

				} catch (IOException | DecoderException e) {
					e.printStackTrace();
					Tech5Logger.getLogger().log(Level.SEVERE, "exception in quality method :: finger : ", e);
					response.setResponse(null);
					response.setStatusCode(MosipErrorCodes.INVALID_INPUT_PARAMETER_CODE);
					response.setStatusMessage(MosipErrorCodes.INVALID_INPUT_PARAMETER_FINGER);

					return response;
				}

			}

		}

		// Reached only when no segment ended the call early. analyticsInfo is never filled, so it
		// is sent empty.
		qualityCheck.setScores(scores);
		qualityCheck.setAnalyticsInfo(analyticsInfo);

		response.setResponse(qualityCheck);
		response.setStatusCode(MosipErrorCodes.SUCCESS_CODE);
		response.setStatusMessage(MosipErrorCodes.SUCCESS_DESC);

		Tech5Logger.getLogger().info("end of checkQuality method --------> response sent --> ");

		return response;

	}

	@Override

	public BiometricRecord convertFormat(BiometricRecord biometricrecord, String srcformatname, String tgtformatname,
			Map<String, String> srcversion, Map<String, String> tgtversion, List<BiometricType> list) {
		return null;

	}

	/**
	 * Changes sample in place and returns that same object in the response, so the caller's record
	 * afterwards holds templates where images were. Only BIRs that are non-null, have a BDB longer
	 * than ten bytes, belong to a loaded modality and carry the format type named in their branch
	 * are touched; every other BIR comes back as it was. The status is success even when a BDB was
	 * set to null because extraction failed.
	 */
	@Override

	public Response<BiometricRecord> extractTemplate(BiometricRecord sample, List<BiometricType> modalitiesToExtract,
			Map<String, String> flags) {

		Tech5Logger.getLogger().info("start of extractTemplate method -------->");

		Response<BiometricRecord> response = new Response<BiometricRecord>();

		// Shared across the loop; each face segment overwrites it.
		ArrayList<CreateFaceTemplateResult> faceTemplateResults = null;

		for (BIR bir : sample.getSegments()) {

			if (bir != null && bir.getBdb() != null && bir.getBdb().length > 10) {
				// Unlike checkQuality, the modality test here uses equals, so it is
				// case-sensitive.
				if (loadFace && BiometricType.FACE.value()
						.equals(String.valueOf(bir.getBdbInfo().getType().get(0).value()))) {

					try {

						// format type 8: face image
						if (bir.getBdbInfo().getFormat().getType() != null
								&& 8 == Integer.parseInt(bir.getBdbInfo().getFormat().getType())) {

							synchronized (this) {

								faceTemplateResults = t5TemplateCreator
										.CreateFaceTemplate(extractDataFromBDB((bir.getBdb())));
							}

							if (faceTemplateResults != null && !faceTemplateResults.isEmpty()) {

								// Only the first result's template is kept. A null or empty result
								// list sets the BDB to null, which match later reports as a
								// missing face.
								bir.setBdb(faceTemplateResults.get(0).Template);
								Tech5Logger.getLogger().info("face template creation success !!! ");

							} else {

								bir.setBdb(null);
								Tech5Logger.getLogger().info("face template creation failed !!! ");

							}
						}

					} catch (Exception e) {
						// An image whose extraction throws loses its BDB too; a non-numeric format
						// type is no face image and keeps it.
						Tech5Logger.getLogger().log(Level.SEVERE,
								"face template creation - exception in extract method :: face : ", e);
						e.printStackTrace();
						if (!(e instanceof NumberFormatException)) {
							bir.setBdb(null);
						}
					}

				} else if (loadIris && BiometricType.IRIS.value()
						.equals(String.valueOf(bir.getBdbInfo().getType().get(0).value()))) {

					// An IOException or DecoderException in this branch is only logged, and the
					// BDB keeps its original bytes.
					byte[] irisTemplate = null;
					String[] quality = new String[2];

					try {

						// format type 9: iris image
						if (bir.getBdbInfo().getFormat().getType() != null
								&& 9 == Integer.parseInt(bir.getBdbInfo().getFormat().getType())) {

							synchronized (this) {

								irisTemplate = T5Iris.createIrisTemplate(extractDataFromBDB(bir.getBdb()), quality, 0);

							}

							// A null template sets the BDB to null. The quality from quality[0] is
							// only logged here, scaled through getScaledScore.
							if (irisTemplate != null) {
								bir.setBdb(irisTemplate);

								Tech5Logger.getLogger().info(
										"iris template creation success !!!  quality value from iris sdk :: " + (long) Float
												.parseFloat(quality[0]) + ", scaled score is ::: "
												+ getScaledScore((int) Float.parseFloat(quality[0])));

							} else {

								bir.setBdb(null);
								Tech5Logger.getLogger().info("iris template creation FAILED !!!  ");

							}

						}

					} catch (IOException | DecoderException e) {
						e.printStackTrace();
						Tech5Logger.getLogger().log(Level.SEVERE, "exception in extract method :: iris : ", e);
					}

				} else if (loadFinger && BiometricType.FINGER.value()
						.equals(String.valueOf(bir.getBdbInfo().getType().get(0).value()))) {

					byte[] extractedBytes = null;

					try {

						// format type 7: finger image
						if (bir.getBdbInfo().getFormat().getType() != null
								&& 7 == Integer.parseInt(bir.getBdbInfo().getFormat().getType())) {

							// The image is cut out of its wrapper by the same helper that
							// checkQuality uses.
							extractedBytes = extractDataFromBDB(bir.getBdb());

							// A BDB that already holds a finger record is left untouched, so
							// templates supplied in the input pass straight through to match.
							if (!isValidTemplate(extractedBytes)) {

								byte[] finalTemplate = null;

								byte[] fpTemplateISO = null;
								Integer tplSize = new Integer(0);
								ImageData imageData = new ImageData();
								imageData.m_fingerPos = (byte) 0x02;
								imageData.m_image = extractedBytes;
								imageData.m_ppi = 500;

								Byte quality = new Byte((byte) 0);

								// The same buffer, image settings and create call as in
								// checkQuality.
								fpTemplateISO = client.allocateTemplateMinex(1, 1);

								long st = System.currentTimeMillis();

								int retValue = client.createTemplateMinex(1, new ImageData[] { imageData }, fpTemplateISO,
										new Byte[] { quality }, tplSize, 500);

								if (retValue == 0) {
									Tech5Logger.getLogger().info(" : Tech5 template for finger size = " + tplSize
											+ " and quality = " + quality.doubleValue());

									finalTemplate = new byte[tplSize];
									System.arraycopy(fpTemplateISO, 0, finalTemplate, 0, tplSize);

								} else {
									Tech5Logger.getLogger()
											.info(" : Tech5 template CREATION FAILED for finger  error " + retValue);
									fpTemplateISO = null;
								}

								long et = System.currentTimeMillis();
								Tech5Logger.getLogger()
										.info(" : time taken to create template ::: " + (et - st) + " msec");

								// finalTemplate is still null unless createTemplateMinex returned
								// 0, so a failed creation leaves this BIR with a null BDB.
								bir.setBdb(finalTemplate);

							}

						}

					} catch (IOException | DecoderException e) {
						e.printStackTrace();
						Tech5Logger.getLogger().log(Level.SEVERE, "exception in extract method :: finger : ", e);
					}

				}

			}
		}

		// With writeFiles set to true, the whole record after extraction is written through
		// toString to a timestamped file. A write failure is printed and does not change the
		// response.
		if (Boolean.parseBoolean(prop.getProperty("writeFiles", "false"))) {

			try {

				Files.write(
						new File("./extracted/" + System.currentTimeMillis() + "_extractTemplateResponse.txt")
								.toPath(),
						sample.toString().getBytes());
			} catch (IOException e) {
				e.printStackTrace();
			}

		}

		response.setResponse(sample);
		response.setStatusCode(MosipErrorCodes.SUCCESS_CODE);
		response.setStatusMessage(MosipErrorCodes.SUCCESS_DESC);

		Tech5Logger.getLogger().info("end of extractTemplate method --------> response sent  --> ");

		return response;

	}

	/**
	 * Each setting comes from props when that key is present there, and otherwise from
	 * config.properties, and then from the default given in the call. Values from props are parsed
	 * as they are; values from the file are trimmed first. A value that does not parse throws and
	 * makes init return null. The face extractor, face matcher, iris SDK and finger client load in
	 * that order. An exception in the face or iris steps reaches the outer catch, which clears
	 * sdkInfo. A finger failure is caught in its own block, and init still returns sdkInfo.
	 */
	@Override
	public SDKInfo init(Map<String, String> props) {

		// sdkInfo is static, so only the first init in the JVM that does not fail does any work.
		// Later calls return the same object and ignore their props.
		if (sdkInfo != null) {
			System.out.println("sdkInfo is not null... sdk already initialized : "
					+ (props != null ? props.keySet() : null));

			Tech5Logger.getLogger()
					.info("sdkInfo is not null... sdk already initialized : "
							+ (props != null ? props.keySet() : null));

			return sdkInfo;
		}

		try {

			Tech5Logger.getLogger().info("start of init method !!! " + (props != null ? props.keySet() : null));
			System.out.println("start of init method !!! " + (props != null ? props.keySet() : null));

			Tech5Logger.getLogger().info("loading Tech5 sdk -- > Tech5-client-win-prodv1.1-20211006");

			// Every function is declared for all three modalities, whatever the load properties
			// say.
			BiometricFunction[] methods = { BiometricFunction.EXTRACT, BiometricFunction.MATCH,
					BiometricFunction.QUALITY_CHECK };

			Map<BiometricFunction, List<BiometricType>> methodsSupported = new HashMap<BiometricFunction, List<BiometricType>>();

			for (BiometricFunction f : methods) {

				methodsSupported.put(f, Arrays.asList(BiometricType.FACE, BiometricType.FINGER, BiometricType.IRIS));

			}

			// sdkInfo is assigned before any engine loads. If face or iris loading throws below, it
			// is cleared again, so this call returns null and the next one retries.
			sdkInfo = new SDKInfo(API_VERSION, "Tech5-client-win-prodv1.1-20211006", "Tech5", "face,finger,iris");

			sdkInfo.setSupportedMethods(methodsSupported);
			sdkInfo.setSupportedModalities(
					Arrays.asList(BiometricType.FACE, BiometricType.FINGER, BiometricType.IRIS));

			Tech5Logger.getLogger().info("load face sdk ? .... " + prop.getProperty("loadFace"));
			Tech5Logger.getLogger().info("load finger sdk ? .... " + prop.getProperty("loadFinger"));
			Tech5Logger.getLogger().info("load iris sdk ? .... " + prop.getProperty("loadIris"));
			Tech5Logger.getLogger().info("isAlreadyInitialized ? .... " + isAlreadyInitialized);

			if (isAlreadyInitialized) {
				Tech5Logger.getLogger().info("SDKs are Already initialized !!!");
				return sdkInfo;
			}

			System.out.println("the sdk is not initalized yet !!!!!  .... doing init for the first time");
			Tech5Logger.getLogger().info("the sdk is not initalized yet !!!!!  .... doing init for the first time");

			// A load property disables its engine only when it equals "false", ignoring case. A
			// missing key or any other value loads the engine.
			if ("false".equalsIgnoreCase(prop.getProperty("loadFace", "true"))) {

				Tech5Logger.getLogger().info("face sdk loading is disabled ... " + prop.getProperty("loadFace"));

			} else {

				System.out.println("initalizing faceSDK .... ");
				Tech5Logger.getLogger().info("initalizing faceSDK .... ");

				long faceLoadStart = System.currentTimeMillis();

				// loadFace is set before the extractor is built.
				loadFace = true;

				tcConfig = new TemplateExtractorConfig();

				if (props != null && props.get("AlignmentVersion") != null) {
					tcConfig.AlignmentVersion = Integer.parseInt(props.get("AlignmentVersion"));
				} else {
					tcConfig.AlignmentVersion = Integer.parseInt(prop.getProperty("AlignmentVersion", "100").trim());
				}

				if (props != null && props.get("BuilderVersion") != null) {
					tcConfig.BuilderVersion = Integer.parseInt(props.get("BuilderVersion"));
				} else {
					tcConfig.BuilderVersion = Integer.parseInt(prop.getProperty("BuilderVersion", "105").trim());
				}

				if (props != null && props.get("FaceDetectorVersion") != null) {
					tcConfig.FaceDetectorVersion = Integer.parseInt(props.get("FaceDetectorVersion"));
				} else {
					tcConfig.FaceDetectorVersion = Integer
							.parseInt(prop.getProperty("FaceDetectorVersion", "200").trim());
				}

				if (props != null && props.get("FaceDetectorConfidence") != null) {
					tcConfig.FaceDetectorConfidence = Float.parseFloat(props.get("FaceDetectorConfidence"));
				} else {
					// Float.parseFloat accepts a trailing f, so the default "0.9f" reads as 0.9.
					tcConfig.FaceDetectorConfidence = Float.parseFloat(prop.getProperty("FaceDetectorConfidence", "0.9f").trim());
				}

				if (props != null && props.get("AgeGenderVersion") != null) {
					tcConfig.AgeGenderVersion = Integer.parseInt(props.get("AgeGenderVersion"));
				} else {
					tcConfig.AgeGenderVersion = Integer.parseInt(prop.getProperty("AgeGenderVersion", "100").trim());
				}

				if (props != null && props.get("BatchSize") != null) {
					tcConfig.BatchSize = Integer.parseInt(props.get("BatchSize"));
				} else {
					tcConfig.BatchSize = Integer.parseInt(prop.getProperty("BatchSize", "1").trim());
				}

				if (props != null && props.get("ComputeDevice") != null) {
					tcConfig.ComputeDevice = Integer.parseInt(props.get("ComputeDevice"));
				} else {
					tcConfig.ComputeDevice = Integer.parseInt(prop.getProperty("ComputeDevice", "-1").trim());
				}

				if (props != null && props.get("FaceSelectorAlg") != null) {
					tcConfig.FaceSelectorAlg = Integer.parseInt(props.get("FaceSelectorAlg"));
				} else {
					tcConfig.FaceSelectorAlg = Integer.parseInt(prop.getProperty("FaceSelectorAlg", "2").trim());
				}

				if (props != null && props.get("QualityVersion") != null) {
					tcConfig.QualityVersion = Integer.parseInt(props.get("QualityVersion"));
				} else {
					tcConfig.QualityVersion = Integer.parseInt(prop.getProperty("QualityVersion", "100").trim());
				}

				if (props != null && props.get("RemoteLicensingCachePath") != null) {
					tcConfig.RemoteLicensingCachePath = props.get("RemoteLicensingCachePath");
				} else {
					// This key has no default. When neither props nor the file supplies it,
					// getProperty returns null, trim throws, and init returns null.
					tcConfig.RemoteLicensingCachePath = prop.getProperty("RemoteLicensingCachePath").trim();
				}

				if (props != null && props.get("RemoteLicensingToken") != null) {
					tcConfig.RemoteLicensingToken = props.get("RemoteLicensingToken");
				} else {
					tcConfig.RemoteLicensingToken = prop.getProperty("RemoteLicensingToken",
							"YOUR_REMOTE_LICENSING_TOKEN").trim();
				}

				if (props != null && props.get("UseBackgroundChecker") != null) {
					tcConfig.UseBackgroundChecker = Boolean.parseBoolean(props.get("UseBackgroundChecker"));
				} else {
					tcConfig.UseBackgroundChecker = Boolean
							.parseBoolean(prop.getProperty("UseBackgroundChecker", "true").trim());
				}

				if (props != null && props.get("UseBlurChecker") != null) {
					tcConfig.UseBlurChecker = Boolean.parseBoolean(props.get("UseBlurChecker"));
				} else {
					tcConfig.UseBlurChecker = Boolean.parseBoolean(prop.getProperty("UseBlurChecker", "true").trim());
				}

				if (props != null && props.get("UseFaceColorChecker") != null) {
					tcConfig.UseFaceColorChecker = Boolean.parseBoolean(props.get("UseFaceColorChecker"));
				} else {
					tcConfig.UseFaceColorChecker = Boolean
							.parseBoolean(prop.getProperty("UseFaceColorChecker", "true").trim());
				}

				if (props != null && props.get("UseGlassesSmileOcclusionChecker") != null) {
					tcConfig.UseGlassesSmileOcclusionChecker = Boolean.parseBoolean(props.get("UseGlassesSmileOcclusionChecker"));
				} else {
					tcConfig.UseGlassesSmileOcclusionChecker = Boolean
							.parseBoolean(prop.getProperty("UseGlassesSmileOcclusionChecker", "true").trim());
				}

				if (props != null && props.get("UseHotSpotsChecker") != null) {
					tcConfig.UseHotSpotsChecker = Boolean.parseBoolean(props.get("UseHotSpotsChecker"));
				} else {
					tcConfig.UseHotSpotsChecker = Boolean.parseBoolean(prop.getProperty("UseHotSpotsChecker", "true").trim());
				}

				if (props != null && props.get("UseMaskChecker") != null) {
					tcConfig.UseMaskChecker = Boolean.parseBoolean(props.get("UseMaskChecker"));
				} else {
					tcConfig.UseMaskChecker = Boolean.parseBoolean(prop.getProperty("UseMaskChecker", "true").trim());
				}

				if (props != null && props.get("UseOverexposureChecker") != null) {
					tcConfig.UseOverexposureChecker = Boolean.parseBoolean(props.get("UseOverexposureChecker"));
				} else {
					tcConfig.UseOverexposureChecker = Boolean
							.parseBoolean(prop.getProperty("UseOverexposureChecker", "true").trim());
				}

				if (props != null && props.get("UseRedEyesChecker") != null) {
					tcConfig.UseRedEyesChecker = Boolean.parseBoolean(props.get("UseRedEyesChecker"));
				} else {
					tcConfig.UseRedEyesChecker = Boolean.parseBoolean(prop.getProperty("UseRedEyesChecker", "true").trim());
				}

				if (props != null && props.get("UseRemoteLicensing") != null) {
					tcConfig.UseRemoteLicensing = Boolean.parseBoolean(props.get("UseRemoteLicensing"));
				} else {
					tcConfig.UseRemoteLicensing = Boolean.parseBoolean(prop.getProperty("UseRemoteLicensing", "true").trim());
				}

				if (props != null && props.get("UseRotationChecker") != null) {
					tcConfig.UseRotationChecker = Boolean.parseBoolean(props.get("UseRotationChecker"));
				} else {
					tcConfig.UseRotationChecker = Boolean.parseBoolean(prop.getProperty("UseRotationChecker", "true").trim());
				}

				// Init is called only after every tcConfig field has been set, so any new setting
				// must be assigned above this call.
				t5TemplateCreator = FaceSDKFactory.CreateTemplateExtractor();

				t5TemplateCreator.Init(tcConfig);
				System.out.println("face template creator loaded successfully !!! ");
				Tech5Logger.getLogger().info("face template creator loaded successfully !!! ");

				long faceExtractorLoaded = System.currentTimeMillis();
				System.out.println("time taken to load -face template creator -- " + (faceExtractorLoaded - faceLoadStart) + " msec");
				Tech5Logger.getLogger().info("time taken to load -face template creator -- " + (faceExtractorLoaded - faceLoadStart) + " msec");

				// The matcher reads its own keys, prefixed with m. BuilderVersion for the
				// extractor and mBuilderVersion for the matcher are therefore set independently,
				// both defaulting to 105.
				mConfig = new TemplateMatcherConfig();

				if (props != null && props.get("mBuilderVersion") != null) {
					mConfig.BuilderVersion = Integer.parseInt(props.get("mBuilderVersion"));
				} else {
					mConfig.BuilderVersion = Integer.parseInt(prop.getProperty("mBuilderVersion", "105").trim());
				}

				if (props != null && props.get("mMatcherFirListHint") != null) {
					mConfig.MatcherFirListHint = Integer.parseInt(props.get("mMatcherFirListHint"));
				} else {
					mConfig.MatcherFirListHint = Integer
							.parseInt(prop.getProperty("mMatcherFirListHint", "100000").trim());
				}

				if (props != null && props.get("mMatcherTableCode") != null) {
					mConfig.MatcherTableCode = props.get("mMatcherTableCode");
				} else {
					mConfig.MatcherTableCode = prop.getProperty("mMatcherTableCode", "gn").trim();
				}

				t5TemplateMatcher = FaceSDKFactory.CreateTemplateMatcher();

				t5TemplateMatcher.Init(mConfig);
				System.out.println("face matcher loaded successfully !!! ");
				Tech5Logger.getLogger().info("face matcher loaded successfully !!! ");

				long faceMatcherLoaded = System.currentTimeMillis();
				System.out.println("time taken to load -face matcher -- " + (faceMatcherLoaded - faceExtractorLoaded) + " msec");
				Tech5Logger.getLogger().info("time taken to load -face matcher -- " + (faceMatcherLoaded - faceExtractorLoaded) + " msec");
			}

			if ("false".equalsIgnoreCase(prop.getProperty("loadIris", "true"))) {
				Tech5Logger.getLogger().info("iris sdk loading is disabled.... " + prop.getProperty("loadIris"));

			} else {

				System.out.println("Initializing Iris SDK ... ");
				Tech5Logger.getLogger().info("Initializing Iris SDK ... ");

				loadIris = true;

				// The first initSDK result is reported as the iris template creator and the second
				// as the matcher. Any nonzero return throws, which the outer catch turns into a
				// null result.
				int retValue = T5Iris.initSDK(1, 0);

				Tech5Logger.getLogger().info("IRIS SDK init retValue ::: " + retValue);

				if (retValue == 0) {
					Tech5Logger.getLogger().info("IRIS template creator loaded successfully !!!");
				} else {
					Tech5Logger.getLogger().info("IRIS template creator failed to init !!!");
					throw new Exception("IRIS sdk TemplateCreator init failed !!!");
				}

				retValue = T5Iris.initSDK(0, 0);

				Tech5Logger.getLogger().info("IRIS SDK Matcher init retValue ::: " + retValue);

				if (retValue == 0) {
					Tech5Logger.getLogger().info("IRIS matcher loaded successfully !!! ");
				} else {
					Tech5Logger.getLogger().info("IRIS Matcher failed to init !!!");
					throw new Exception("IRIS sdk matcher init failed !!!");
				}

			}

			// Finger errors stay inside this try, so a failed finger load never undoes the face
			// and iris engines already built.
			try {
				if ("false".equalsIgnoreCase(prop.getProperty("loadFinger", "true"))) {
					Tech5Logger.getLogger()
							.info("finger sdk loading is disabled.... " + prop.getProperty("loadFinger"));

				} else {

					System.out.println("Initializing Finger SDK ... ");
					Tech5Logger.getLogger().info("Initializing Finger SDK ... ");

					loadFinger = true;

					client = new T5FingerClient();

					boolean resClient = client.initSDK();

					if (!resClient)
						throw new Exception("finger sdk init failed !!!");

					// fingerToken has no default, so when the file lacks it setLicense is given
					// null. A nonzero return throws into the catch below.
					int sValue = client.setLicense(prop.getProperty("fingerToken"));

					if (sValue != 0) {
						throw new Exception("finger sdk license failed - return value is :::: " + sValue);
					}

					Tech5Logger.getLogger().info("finger license retValue !!! " + sValue);

					if (resClient) {
						Tech5Logger.getLogger()
								.info("Tech5 finger license is valid !!! " + client.getVersion());

						// The search settings are handed to the client, and its return value is
						// only logged.
						SearchParams m_param = new SearchParams();
						m_param.searchSpeed = 3;
						m_param.maxAngle = 50;
						m_param.maxDisp = 50;
						
						int retVal = client.setSearchParams(m_param);
						Tech5Logger.getLogger().info("set search params ::: " + retVal);

						Tech5Logger.getLogger().info("Tech5 finger SDK loaded successfully !!! ");

					} else {
						throw new Exception("finger sdk init failed !!!");
					}

				}
			} catch (Exception e) {
				Tech5Logger.getLogger().log(Level.SEVERE, "exception in init method :: finger : ", e);
				e.printStackTrace();
			}

			// Reached even when finger loading failed, because that failure is caught above.
			isAlreadyInitialized = true;

		} catch (Exception e) {

			e.printStackTrace();

			System.out.println("exception in init method !!!");
			Tech5Logger.getLogger().info("exception in init method .... " + e.toString());
			Tech5Logger.getLogger().log(Level.SEVERE, "exception in init method .... " + e);
			// With sdkInfo null and isAlreadyInitialized still false, the next init call runs the
			// whole load again instead of returning early.
			sdkInfo = null;
		} finally {
			System.out.println("end of init method...");
			Tech5Logger.getLogger().info("end of init method.... ");
		}

		return sdkInfo;

	}

	/**
	 * Returns one MatchDecision per gallery entry, in gallery order, each mapping a modality to
	 * MATCHED, NOT_MATCHED or ERROR. A modality is MATCHED for a gallery record if any probe
	 * segment reaches the threshold against any of that record's segments of the same modality;
	 * otherwise it is NOT_MATCHED. A missing, short or unusable template, or an exception, ends
	 * the whole call with an error status and without setting a response body.
	 */
	@Override
	public Response<MatchDecision[]> match(BiometricRecord sample, BiometricRecord[] gallery,
			List<BiometricType> modalitiesToMatch, Map<String, String> flags) {

		Tech5Logger.getLogger().info("Starting match method ---->> ");

		Response<MatchDecision[]> response = new Response<MatchDecision[]>();
		ArrayList<MatchDecision> matchDecisionList = new ArrayList<MatchDecision>();
		ArrayList<BiometricRecord> galleryList = new ArrayList<BiometricRecord>();
		List<BIR> probeFace = new ArrayList<BIR>();
		List<BIR> probeFinger = new ArrayList<BIR>();
		List<BIR> probeIris = new ArrayList<BIR>();

		// Thresholds set through flags override the instance fields for this call only.
		String faceThreshold = this.faceThreshold;
		String fingerThreshold = this.fingerThreshold;
		String irisThreshold = this.irisThreshold;
		if (flags != null && !flags.isEmpty()) {

			if (flags.get("faceThreshold") != null)
				faceThreshold = flags.get("faceThreshold");

			if (flags.get("fingerThreshold") != null)
				fingerThreshold = flags.get("fingerThreshold");

			if (flags.get("irisThreshold") != null)
				irisThreshold = flags.get("irisThreshold");

		}

		Tech5Logger.getLogger()
				.info("match --------> thresholds are  -->  faceThreshold " + faceThreshold
						+ ", fingerThreshold : " + fingerThreshold + ", irisThreshold : " + irisThreshold);

		// extractTemplate replaces each BDB of a copy of sample in place and returns that copy, so
		// its segments hold templates, not images. The caller's record is kept.
		BiometricRecord probeBiometric = extractTemplate(RecordCopy.of(sample), modalitiesToMatch, flags).getResponse();

		// Counts probe segments of loaded modalities whatever their BDB holds. A segment whose BDB
		// extraction set to null still counts here, and can fail later in the pairwise loops.
		int bioCount = 0;

		// Probe segments are sorted into one list per modality, so each gallery segment is later
		// compared with every probe of its modality.
		for (BIR bir : probeBiometric.getSegments()) {

			if (loadFace && BiometricType.FACE.value()
					.equals(String.valueOf(bir.getBdbInfo().getType().get(0).value()))) {

				Tech5Logger.getLogger().info("adding face probe in match----> ");

				probeFace.add(bir);
				bioCount++;

			} else if (loadFinger && BiometricType.FINGER.value()
					.equals(String.valueOf(bir.getBdbInfo().getType().get(0).value()))) {

				Tech5Logger.getLogger().info("adding finger probe in match-----> ");

				probeFinger.add(bir);
				bioCount++;

			} else if (loadIris && BiometricType.IRIS.value()
					.equals(String.valueOf(bir.getBdbInfo().getType().get(0).value()))) {

				Tech5Logger.getLogger().info("adding iris probe in match ----> ");

				probeIris.add(bir);
				bioCount++;
			}

		}

		if (bioCount <= 0) {

			Tech5Logger.getLogger().info(
					"match ------->> there is no probe data :: " + bioCount + " -- ATTENTION !!");

			response.setResponse(null);
			response.setStatusCode(MosipErrorCodes.MISSING_INPUT_PARAMETER_CODE);
			response.setStatusMessage(MosipErrorCodes.MISSING_INPUT_PARAMETER_DESC);

			return response;

		}

		Tech5Logger.getLogger().info("probe face :: " + (probeFace != null ? probeFace.size() : 0));
		Tech5Logger.getLogger().info("probe finger :: " + (probeFinger != null ? probeFinger.size() : 0));
		Tech5Logger.getLogger().info("probe iris :: " + (probeIris != null ? probeIris.size() : 0));

		// convert to extracted gallery

		for (BiometricRecord galleryRecord : gallery) {

			// A copy of each gallery record is converted in the same way. galleryList holds one
			// copy per gallery entry, in array order.
			galleryList.add(extractTemplate(RecordCopy.of(galleryRecord), modalitiesToMatch, flags).getResponse());

		}

		// galleryList gets one entry per gallery element, so this branch is taken only for an
		// empty gallery array.
		if ((galleryList != null && galleryList.isEmpty())) {

			Tech5Logger.getLogger().info("-match -------->> there is no gallery data :: " + bioCount
					+ " ATTENTION !!! ");

			response.setResponse(null);
			response.setStatusCode(MosipErrorCodes.MISSING_INPUT_PARAMETER_CODE);
			response.setStatusMessage(MosipErrorCodes.MISSING_INPUT_PARAMETER_DESC);

			return response;

		}

		int galleryIndex = 0;
		for (BiometricRecord galleryRecord : galleryList) { // gallery

			// galleryIndex goes to the constructor and is set again below with a post-increment,
			// so both use this record's position in the gallery.
			MatchDecision matchDecision = new MatchDecision(galleryIndex);
			// One map per gallery record, keyed by modality, so all segments and probes of one
			// modality share a single decision slot.
			Map<BiometricType, Decision> decisions = new HashMap<BiometricType, Decision>();

			Tech5Logger.getLogger().info("no.of segments avaliable in :" + galleryIndex + " :: "
					+ galleryRecord.getSegments().size());

			int segmentCount = 0;

			for (BIR bir : galleryRecord.getSegments()) {

				Tech5Logger.getLogger()
						.info("-match ---->> segment no : " + (segmentCount++) + " doing match -->> ");

				if (loadFace && BiometricType.FACE.value()
						.equals(String.valueOf(bir.getBdbInfo().getType().get(0).value()))) {

					// Nothing is compared when modalitiesToMatch is null or lacks the modality.
					// The record then gets no entry for it, and its map stays empty if no modality
					// is compared.
					if (probeFace != null && !probeFace.isEmpty()
							&& (modalitiesToMatch != null && modalitiesToMatch.contains(BiometricType.FACE))) {

						for (BIR probeBir : probeFace) {
							Decision faceDecision = new Decision();

							if (probeBir != null && probeBir.getBdb() != null && (probeBir.getBdb().length > 10)
									&& bir != null && bir.getBdb() != null && bir.getBdb().length > 10) {

								Tech5Logger.getLogger()
										.info(" probeBir.getBdb().length :: " + probeBir.getBdb().length);
								Tech5Logger.getLogger().info(" bir.getBdb().length :: " + bir.getBdb().length);

								float scoreData = 0.0f;

								try {

									synchronized (this) {

										// Checked again inside the lock; leaving through return
										// here releases the lock.
										if (probeBir.getBdb() != null && bir.getBdb() != null) {

											scoreData = t5TemplateMatcher.Match(probeBir.getBdb(), bir.getBdb());

										} else {
											Tech5Logger.getLogger()
													.info("-match --------> there is no match data --> ATTENTION");

											faceDecision.setMatch(Match.ERROR);
											decisions.put(BiometricType.FACE, faceDecision);
											response.setStatusCode(
													MosipErrorCodes.INVALID_INPUT_PARAMETER_CODE);
											response.setStatusMessage(
													MosipErrorCodes.INVALID_INPUT_PARAMETER_FACE);

											return response;

										}

									}

									Tech5Logger.getLogger().info("Modality : face , score : " + scoreData
											+ " --> " + faceThreshold + " , galleryIndex : " + galleryIndex);

									float score = 0.0f;

									// Negative face scores are raised to 0 before the comparison.
									// With the default threshold 6.0, a score of 5.9 gives
									// NOT_MATCHED and a score of 6.0 gives MATCHED.
									if (scoreData < 0.0f) {
										score = 0.0f;
									} else {
										score = scoreData;
									}

									// MATCHED always overwrites the slot, while NOT_MATCHED only
									// fills an empty one. Probes scoring 3.2 then 7.5 end as
									// MATCHED, and so do probes scoring 7.5 then 3.2.
									if (score >= Float.parseFloat(faceThreshold)) {

										faceDecision.setMatch(Match.MATCHED);
										decisions.put(BiometricType.FACE, faceDecision);

									} else if (decisions != null
											&& decisions.get(BiometricType.FACE) == null) {

										faceDecision.setMatch(Match.NOT_MATCHED);
										decisions.put(BiometricType.FACE, faceDecision);

									}

								} catch (Exception e) {
									Tech5Logger.getLogger().log(Level.SEVERE,
											"exception in Match method :: face : ", e);
									e.printStackTrace();

									faceDecision.setMatch(Match.ERROR);
									decisions.put(BiometricType.FACE, faceDecision);
									response.setStatusCode(MosipErrorCodes.INVALID_INPUT_PARAMETER_CODE);
									response.setStatusMessage(MosipErrorCodes.INVALID_INPUT_PARAMETER_FACE);

									return response;
								}

							} else {
								// A short or missing BDB on either side ends the whole match, not
								// just this pair. Decisions gathered for earlier gallery records
								// are not returned.
								faceDecision.setMatch(Match.ERROR);
								decisions.put(BiometricType.FACE, faceDecision);
								response.setStatusCode(MosipErrorCodes.MISSING_INPUT_PARAMETER_CODE);
								response.setStatusMessage(MosipErrorCodes.MISSING_INPUT_PARAMETER_FACE);

								return response;
							}
						}
					}

				} else if (loadFinger && BiometricType.FINGER.value()
						.equals(String.valueOf(bir.getBdbInfo().getType().get(0).value()))) {

					if ((probeFinger != null && !probeFinger.isEmpty())
							&& (modalitiesToMatch != null && modalitiesToMatch.contains(BiometricType.FINGER))) {

						int probeCounter = 1;
						// One Decision object serves every finger probe against this gallery
						// segment, while the face and iris branches build one per probe.
						Decision fingerDecision = new Decision();

						for (BIR probeBir : probeFinger) {

							Tech5Logger.getLogger()
									.info("matching with probe :: " + (probeCounter++));

							if (probeBir != null && probeBir.getBdb() != null && (probeBir.getBdb().length > 10)
									&& bir != null && bir.getBdb() != null && bir.getBdb().length > 10) {

								try {

									Double similarity = 0.0;
									Double logFAR = 0.0;
									MatchResult[] mr = null;

									// Both BDBs must begin with the header that isValidTemplate
									// checks. A finger image that extraction left unconverted,
									// such as one with another format type, ends the call here
									// with the invalid-input code.
									if (probeBir.getBdb() != null && bir.getBdb() != null
											&& isValidTemplate(probeBir.getBdb()) && isValidTemplate(bir.getBdb())) {

										// Finger matching runs outside synchronized (this), unlike
										// the face and iris comparisons.
										int retValue = client.matchTemplatesMinex(1, probeBir.getBdb(), bir.getBdb(),
												similarity, logFAR, mr, false);

										Tech5Logger.getLogger()
												.info("match retValue : " + retValue + " similarity : "
														+ similarity + " logFAR : " + logFAR);

										Tech5Logger.getLogger()
												.info("Modality : finger , logFAR : " + logFAR + " --> "
														+ fingerThreshold + " , galleryIndex : " + galleryIndex);

										// logFAR is compared with fingerThreshold under the same
										// rule as face: MATCHED overwrites, and NOT_MATCHED only
										// fills an empty slot.
										if (logFAR >= Float.parseFloat(fingerThreshold)) {

											fingerDecision.setMatch(Match.MATCHED);
											decisions.put(BiometricType.FINGER, fingerDecision);

										} else {
											if (decisions != null && decisions.get(BiometricType.FINGER) == null) {
												fingerDecision.setMatch(Match.NOT_MATCHED);
												decisions.put(BiometricType.FINGER, fingerDecision);
											}

										}

									} else {

										Tech5Logger.getLogger()
												.info("-match --------> ERROR finger --> ATTENTION");

										fingerDecision.setMatch(Match.ERROR);
										decisions.put(BiometricType.FINGER, fingerDecision);

										response.setStatusCode(
												MosipErrorCodes.INVALID_INPUT_PARAMETER_CODE);
										response.setStatusMessage(
												MosipErrorCodes.INVALID_INPUT_PARAMETER_FINGER);

										return response;

									}

								} catch (Exception e) {
									Tech5Logger.getLogger().log(Level.SEVERE,
											"exception in Match method :: finger : ", e);
									e.printStackTrace();
									fingerDecision.setMatch(Match.ERROR);
									decisions.put(BiometricType.FINGER, fingerDecision);

									response.setStatusCode(MosipErrorCodes.INVALID_INPUT_PARAMETER_CODE);
									response.setStatusMessage(
											MosipErrorCodes.INVALID_INPUT_PARAMETER_FINGER);

									return response;

								}

							} else {

								Tech5Logger.getLogger()
										.info("match --------> ERROR in finger --> MISSING ..");

								fingerDecision.setMatch(Match.ERROR);
								decisions.put(BiometricType.FINGER, fingerDecision);

								response.setStatusCode(MosipErrorCodes.MISSING_INPUT_PARAMETER_CODE);
								response.setStatusMessage(MosipErrorCodes.MISSING_INPUT_PARAMETER_FINGER);

								return response;
							}

						}

					}

				} else if (loadIris && BiometricType.IRIS.value()
						.equals(String.valueOf(bir.getBdbInfo().getType().get(0).value()))) {

					if ((probeIris != null && !probeIris.isEmpty())
							&& (modalitiesToMatch != null && modalitiesToMatch.contains(BiometricType.IRIS))) {

						Tech5Logger.getLogger().info("in match IRIS method --> ");

						for (BIR probeBir : probeIris) {

							Decision irisDecision = new Decision();

							if (probeBir != null && probeBir.getBdb() != null && (probeBir.getBdb().length > 10)
									&& bir != null && bir.getBdb() != null && bir.getBdb().length > 10) {

								try {

									double scoreData = 0.0;

									synchronized (this) {
										// comparing probe and gallery

										if (probeBir.getBdb() != null && bir.getBdb() != null) {

											// With writeFiles set, each template pair is written
											// to two timestamped files before the comparison.
											if (Boolean.parseBoolean(prop.getProperty("writeFiles", "false"))) {

												Files.write(
														new File("./extracted/" + System.currentTimeMillis()
																+ "_probe.iris").toPath(),
														probeBir.getBdb());
												Files.write(
														new File("./extracted/" + System.currentTimeMillis()
																+ "_gallery.iris").toPath(),
														bir.getBdb());

											}

											// The iris score is compared with irisThreshold as
											// returned. getScaledScore is applied only to quality
											// values, never to match scores.
											scoreData = T5Iris.verifyIrisTemplates(probeBir.getBdb(), bir.getBdb(),
													null, null);

										} else {

											Tech5Logger.getLogger()
													.info("in IRIS --------> bdb is null here --> ATTENTION");

											irisDecision.setMatch(Match.ERROR);
											decisions.put(BiometricType.IRIS, irisDecision);

											response.setStatusCode(
													MosipErrorCodes.INVALID_INPUT_PARAMETER_CODE);
											response.setStatusMessage(
													MosipErrorCodes.INVALID_INPUT_PARAMETER_IRIS);

											return response;

										}
									}

									Tech5Logger.getLogger().info("Modality : iris , score : " + scoreData + " --> "
											+ irisThreshold + " , galleryIndex : " + galleryIndex);

									if (scoreData >= Double.parseDouble(irisThreshold)) {

										irisDecision.setMatch(Match.MATCHED);
										decisions.put(BiometricType.IRIS, irisDecision);

									} else {

										if (decisions != null && decisions.get(BiometricType.IRIS) == null) {

											irisDecision.setMatch(Match.NOT_MATCHED);
											decisions.put(BiometricType.IRIS, irisDecision);

										}
									}

								} catch (Exception e) {
									Tech5Logger.getLogger().log(Level.SEVERE,
											"exception in Match method :: iris : ", e);
									e.printStackTrace();
									irisDecision.setMatch(Match.ERROR);
									decisions.put(BiometricType.IRIS, irisDecision);
									response.setStatusCode(MosipErrorCodes.INVALID_INPUT_PARAMETER_CODE);
									response.setStatusMessage(
											MosipErrorCodes.INVALID_INPUT_PARAMETER_IRIS);

									return response;
								}

							} else {
								Tech5Logger.getLogger().info("... IRIS MISSING PARAM ERROR --> ");
								irisDecision.setMatch(Match.ERROR);
								decisions.put(BiometricType.IRIS, irisDecision);
								response.setStatusCode(MosipErrorCodes.MISSING_INPUT_PARAMETER_CODE);
								response.setStatusMessage(MosipErrorCodes.MISSING_INPUT_PARAMETER_IRIS);

								return response;
							}

						}

					}

				}
			}

			Tech5Logger.getLogger()
					.info("match decision for gallery index " + galleryIndex + " ::: " + decisions);

			matchDecision.setDecisions(decisions);
			matchDecision.setGalleryIndex(galleryIndex++);

			matchDecisionList.add(matchDecision);

		}

		// toArray fills the presized array and returns it, keeping gallery order.
		MatchDecision[] matchDecs = new MatchDecision[matchDecisionList.size()];
		matchDecs = matchDecisionList.toArray(matchDecs);

		// With writeFiles set, the decisions are written in their Arrays.toString form. A write
		// failure is printed and still returns success.
		if (Boolean.parseBoolean(prop.getProperty("writeFiles", "false"))) {
			try {
				Files.write(
						new File("./extracted/" + System.currentTimeMillis() + "_matchResponse.txt")
								.toPath(),
						Arrays.toString(matchDecs).getBytes());
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		response.setResponse(matchDecs);
		response.setStatusCode(MosipErrorCodes.SUCCESS_CODE);
		response.setStatusMessage(MosipErrorCodes.SUCCESS_DESC);

		Tech5Logger.getLogger().info("end of match method --------> response sent --> ");

		return response;

	}

	@Override
	public Response<BiometricRecord> segment(BiometricRecord sample, List<BiometricType> modalitiesToExtract,
			Map<String, String> flags) {
		return null;
	}

	/**
	 * Returns the bytes from the first image marker found up to the end of the BDB, or the input
	 * array itself when no marker is present. The markers are tried in the order listed, and the
	 * first that occurs anywhere wins, even when a later-listed one sits earlier in the data.
	 * index counts hex digits, two per byte, which is why it is halved in the log.
	 */
	public static byte[] extractDataFromBDB(byte[] byteCodes) throws IOException, DecoderException {

		// BigInteger with signum 1 reads the bytes as one unsigned number, so leading zero bytes
		// do not appear as digits, and %040x pads the result to at least 40 digits. An empty array
		// renders as forty zeros.
		String hex = String.format("%040x", new BigInteger(1, byteCodes)).toUpperCase();

		int index = -1;

		// One timestamp names the .dat dump and the extracted-image dump of the same call, so the
		// two files pair up.
		long filename = System.currentTimeMillis();

		if (Boolean.parseBoolean(prop.getProperty("writeFiles", "false"))) {
			Files.write(new File("./extracted/" + filename + ".dat").toPath(), byteCodes);
		}

		boolean isImage = false;

		// look for JPEG 2000 or WSQ image markers inside the BDB
		if (hex.indexOf("0000000C6A502020") != -1) {
			index = hex.indexOf("0000000C6A502020");
			isImage = true;
		} else if (hex.indexOf("FFA0FFA800744E4953545F434F4D") != -1) {
			index = hex.indexOf("FFA0FFA800744E4953545F434F4D");
			isImage = true;
		} else if (hex.indexOf("FFA0FFA20011") != -1) {
			index = hex.indexOf("FFA0FFA20011");
			isImage = true;
		} else {
			isImage = false;
		}

		byte[] bytes = null;

		if (isImage) {

			Tech5Logger.getLogger().info("is image ::: index : " + index);

			// Takes the substring from the marker to the end, so any bytes after the image stay
			// attached to it.
			String imageHex = hex.substring(index, hex.length());
			Tech5Logger.getLogger().info("index is : " + index + " actual length is :: " + (index / 2));

			// decodeHex throws DecoderException on an odd number of digits. The face catch and the
			// DecoderException catches in the other branches handle it.
			bytes = Hex.decodeHex(imageHex.toCharArray());

			if (Boolean.parseBoolean(prop.getProperty("writeFiles", "false"))) {
				Files.write(new File("./extracted/" + filename + ".jp2").toPath(), bytes);
			}

			Tech5Logger.getLogger().info("before sending extracted bytes..");

			return bytes;

		} else {

			if (Boolean.parseBoolean(prop.getProperty("writeFiles", "false"))) {
				Files.write(new File("./extracted/" + filename + "_template.tmpl").toPath(), byteCodes);
			}

			// Returns the same array reference, not a copy.
			return byteCodes;

		}

	}

	/**
	 * True only when the hex rendering begins with the record header. Because of the 40-digit
	 * padding, an array shorter than 20 bytes renders with leading zeros and never passes. With
	 * writeFiles set, both outcomes dump the bytes, tagged valid or notValid.
	 */
	public static boolean isValidTemplate(byte[] byteCodes) throws IOException, DecoderException {

		String hex = String.format("%040x", new BigInteger(1, byteCodes)).toUpperCase();

		// "FMR" header of an ISO/ANSI finger minutiae record
		if (hex.startsWith("464D52")) {

			if (Boolean.parseBoolean(prop.getProperty("writeFiles", "false"))) {
				Files.write(new File("./extracted/" + System.currentTimeMillis() + "_valid.templ").toPath(),
						byteCodes);
			}

			return true;

		} else {

			if (Boolean.parseBoolean(prop.getProperty("writeFiles", "false"))) {
				Files.write(new File("./extracted/" + System.currentTimeMillis() + "_notValid.templ").toPath(),
						byteCodes);
			}

			return false;

		}

	}

	/**
	 * A logistic curve centred on 5 and scaled to lie strictly between 0 and 100, rising with its
	 * input. Inputs of 5, 8, 2 and 0 give 50, about 95.26, about 4.74 and about 0.67.
	 */
	public static double getScaledScore(int logFARScore) {
		double scoreVal = 1. / (1. + Math.exp(-logFARScore + 5));
		scoreVal *= 100;
		return scoreVal;
	}

}
