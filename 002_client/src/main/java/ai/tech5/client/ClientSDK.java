/*
 * Adapts separate face, iris and finger SDKs to the biometric SPI: the static block loads
 * config.properties, and init must run before any other call, because it sets the load flags and
 * builds the shared static engines. checkQuality scores each image segment. extractTemplate swaps
 * image BDBs for templates in place. match sends copies of the probe and gallery records through
 * extractTemplate, then compares each probe segment with every gallery segment of the same
 * modality. extractDataFromBDB and isValidTemplate scan an uppercase hex form of the bytes for
 * fixed markers to tell images from templates, and every engine and flag lives in static fields
 * shared by all instances.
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;

/**
 * A segment's modality is read from the first entry of its BDB type list, and a modality is
 * handled only when its load flag was set by init. SDK calls sit in synchronized blocks on this
 * instance, so calls made through one instance run one at a time.
 */
public class ClientSDK implements IBioApi {

	/**
	 * Default thresholds, kept as strings and parsed at each comparison. A match call's keyValue
	 * overrides them for that call only.
	 */
	private String irisThreshold = "6.0";
	private String fingerThreshold = "6.0";
	private String faceThreshold = "6.0";

	/**
	 * Face matcher and face extractor settings, built by init from initParams or config.properties
	 * and then passed to the face engines' Init.
	 */
	public static TemplateMatcherConfig mConfig = null;
	public static TemplateExtractorConfig tcConfig = null;

	public static T5Iris irisTc = null;
	public static T5Iris irisMatcher = null;

	/**
	 * Guards init so the SDKs are set up once per class load; later init calls skip setup and
	 * ignore their initParams.
	 */
	public static boolean isAlreadyInitialized = false;

	/**
	 * Finger engine built in init; checkQuality, extractTemplate and match call it directly
	 * whenever loadFinger is true.
	 */
	public static T5FingerClient client = null;

	public static InputStream input = null;
	public static Properties prop = null;
	/**
	 * Set to true by init unless the matching property is "false"; while a flag is false, every
	 * method skips that modality's segments without error.
	 */
	public static boolean loadFace = false, loadFinger = false, loadIris = false;

	static {
		// Debug dumps written when writeFiles is true go under ./extracted, so the directory is
		// made once before any method runs.
		File f = new File("./extracted");
		if(!f.exists()) {
			f.mkdirs();
		}
		// The file is read relative to the working directory; if it cannot be read, the stack
		// trace is printed and prop stays empty, so every later lookup falls back to its in-code
		// default.
		prop = new Properties();
		try (InputStream in = new FileInputStream("config.properties")) {
			input = in;
			prop.load(input);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns a score per modality, keyed by BiometricType, so a later segment of the same
	 * modality overwrites an earlier one: with two finger segments, only the second one's quality
	 * is kept. Any early return drops the scores gathered so far and carries no QualityCheck.
	 */
	@Override
	public Response<QualityCheck> checkQuality(BiometricRecord birData, List<BiometricType> bioType,
			Map<String, String> params) {
		Response<QualityCheck> response = new Response<>();
		QualityCheck qualityCheck = new QualityCheck();
		Map<BiometricType, QualityScore> scores = new HashMap<>();
		Map<String, String> analyticsInfo = new HashMap<>();

		ArrayList<CreateFaceTemplateResult> faceTemplateResults = null;
		// Segments are handled in record order, and a segment whose modality is not loaded is
		// passed over.
		for (BIR bir : birData.getSegments()) {
			String mosipBDBType = String.valueOf(bir.getBdbInfo().getType().get(0).value());
			if (loadFace && mosipBDBType.equalsIgnoreCase(BiometricType.FACE.value())) {
				System.out.println("--------------------FACESDK :: checkQuality ------------------");
				try {
					// A BDB of 10 bytes or fewer, or a null BDB, ends the whole call with
					// QUALITY_CHECK_FAILED, even when earlier segments already scored.
					if(bir.getBdb() != null && bir.getBdb().length > 10) {
						// The face extractor is a shared static engine, so extraction and scoring
						// run under this instance's lock.
						synchronized (this) {
							faceTemplateResults = t5TemplateCreator.CreateFaceTemplate(extractDataFromBDB(bir.getBdb()));
							float quality = 0;
							// Quality stays 0 when the extractor returns no result. When all three
							// checks pass, the score is 100 less Rotation times 100, so 0.28 gives
							// 72; a face failing any of them gets 20.
							if (faceTemplateResults != null && !faceTemplateResults.isEmpty()) {
								if (faceTemplateResults.get(0).Occlusion < 0.99 && faceTemplateResults.get(0).Blur < 0.8
										&& faceTemplateResults.get(0).Overexposure < 0.8) {
									quality = 100 - faceTemplateResults.get(0).Rotation * 100;
								} else {
									quality = 20;
								}
							}
							System.out.println("quality value from face sdk :: " + quality);
							
							QualityScore qualityScore = new QualityScore();
							qualityScore.setScore(quality);
							
							scores.put(BiometricType.FACE, qualityScore);
						}
					} else {
						response.setResponse(null);
						response.setStatusCode(MosipErrorCodes.QUALITY_CHECK_FAILED_CODE);
						response.setStatusMessage(MosipErrorCodes.QUALITY_CHECK_FAILED_DESC);
						return response;
					}
				} catch (Exception e) {
					// The face branch catches every Exception, unlike the iris and finger
					// branches, which catch only IOException and DecoderException.
					e.printStackTrace();
					response.setResponse(null);
					response.setStatusCode(MosipErrorCodes.INVALID_INPUT_PARAMETER_CODE);
					response.setStatusMessage(MosipErrorCodes.INVALID_INPUT_PARAMETER_FACE);
					return response;
				}
			} else if (loadIris && mosipBDBType.equalsIgnoreCase(BiometricType.IRIS.value())) {
				System.out.println("--------------------IrisSDK :: checkQuality ------------------");
				try {
					if(bir.getBdb() != null && bir.getBdb().length > 10) {
						synchronized (this) {
							byte[] irisTemplate = null;
							String quality[] = new String[2];
							// The iris SDK fills the quality array; element 0 holds the raw
							// quality as text and is parsed as a float.
							irisTemplate = T5Iris.createIrisTemplate(extractDataFromBDB(bir.getBdb()), quality, 0);
							System.out.println("quality value from iris sdk :: " + ((long)Float.parseFloat(quality[0])));
							
							QualityScore qualityScore = new QualityScore();
							// The raw value is truncated to an int and then mapped through
							// getScaledScore: "7.9" becomes 7, which scales to about 88.08 and is
							// stored as 88.
							qualityScore.setScore((long)getScaledScore((int)Float.parseFloat(quality[0])));
							
							scores.put(BiometricType.IRIS, qualityScore);
						}
					} else {
						response.setResponse(null);
						response.setStatusCode(MosipErrorCodes.QUALITY_CHECK_FAILED_CODE);
						response.setStatusMessage(MosipErrorCodes.QUALITY_CHECK_FAILED_DESC);
						return response;
					}
				} catch (IOException | DecoderException e) {
					e.printStackTrace();
					response.setResponse(null);
					response.setStatusCode(MosipErrorCodes.INVALID_INPUT_PARAMETER_CODE);
					response.setStatusMessage(MosipErrorCodes.INVALID_INPUT_PARAMETER_IRIS);
					return response;
				}
			} else if (loadFinger && mosipBDBType.equalsIgnoreCase(BiometricType.FINGER.value())) {
				System.out.println("--------------------FingerSDK :: checkQuality ------------------");
				byte[] extractedBytes = null;
				try {
					// Same 10-byte rule as the face branch; the BDB is first cut down to its image
					// data by extractDataFromBDB.
					if(bir.getBdb() != null && bir.getBdb().length > 10) {
						extractedBytes = extractDataFromBDB(bir.getBdb());
						// A BDB that already carries a finger template cannot be scored from an
						// image, so it ends the call with an invalid-input status.
						if(isValidTemplate(extractedBytes)) {
							response.setResponse(null);
							response.setStatusCode(MosipErrorCodes.INVALID_INPUT_PARAMETER_CODE);
							response.setStatusMessage(MosipErrorCodes.INVALID_INPUT_PARAMETER_FINGER);
							return response;
						}
						byte[] finalTemplate = null;
						byte[] fpTemplateISO = null;
						Integer tplSize = new Integer(0);
						ImageData imageData = new ImageData();
						// The finger position is fixed at 2 and the resolution at 500 ppi,
						// whatever the record's metadata says.
						imageData.m_fingerPos = 2;
						imageData.m_image = extractedBytes;
						imageData.m_ppi = 500;

						Byte quality = new Byte((byte) 0);
						// Buffer for one template taken from one image; createTemplateMinex writes
						// into it.
						fpTemplateISO = client.allocateTemplateMinex(1, 1);
						long st = System.currentTimeMillis();
						int retValue = client.createTemplateMinex(1, new ImageData[] { imageData }, fpTemplateISO,
								new Byte[] { quality }, tplSize, 500);
						// Return value 0 means success; on success the first tplSize bytes are
						// copied into a right-sized array, and on failure the buffer reference is
						// dropped.
						if (retValue == 0) {
							System.out.println(" : Tech5 template for finger size = " + tplSize
									+ " and quality = " + quality.doubleValue());
							finalTemplate = new byte[tplSize];
							System.arraycopy(fpTemplateISO, 0, finalTemplate, 0, tplSize);
						} else {
							System.out.println(" : Tech5 template CREATION FAILED for finger  error " + retValue);
							fpTemplateISO = null;
						}
						long et = System.currentTimeMillis();
						System.out.println(" : time taken to create template ::: " + (et - st) + " msec");
						
						QualityScore qualityScore = new QualityScore();
						// The stored score is the quality value read after the create call,
						// truncated to a long.
						qualityScore.setScore((long)quality.doubleValue());
						
						scores.put(BiometricType.FINGER, qualityScore);
					} else {
						response.setResponse(null);
						response.setStatusCode(MosipErrorCodes.QUALITY_CHECK_FAILED_CODE);
						response.setStatusMessage(MosipErrorCodes.QUALITY_CHECK_FAILED_DESC);
						return response;
					}
				} catch (IOException | DecoderException e) {
					e.printStackTrace();
					response.setResponse(null);
					response.setStatusCode(MosipErrorCodes.INVALID_INPUT_PARAMETER_CODE);
					response.setStatusMessage(MosipErrorCodes.INVALID_INPUT_PARAMETER_FINGER);
					return response;
				}
			}
		}
		// The success path ends here with the scores gathered and an empty analytics map.
		qualityCheck.setScores(scores);
		qualityCheck.setAnalyticsInfo(analyticsInfo);
		response.setResponse(qualityCheck);
		response.setStatusCode(MosipErrorCodes.SUCCESS_CODE);
		response.setStatusMessage(MosipErrorCodes.SUCCESS_DESC);
		return response;
	}

	@Override
	public BiometricRecord convertFormat(BiometricRecord sourceRecord, String sourceFormat, String targetFormat,
			Map<String, String> sourceParams, Map<String, String> targetParams, List<BiometricType> bioType) {
		return null;
	}

	/**
	 * Works in place on the given record: each qualifying image BDB is replaced by its template,
	 * and the same record, after MosipHelper.fillMeta, is the response, always with a success
	 * status. match relies on this by passing it copies.
	 */
	@Override
	public Response<BiometricRecord> extractTemplate(BiometricRecord birData, List<BiometricType> bioType,
			Map<String, String> params) {
		System.out.println("extract template ::: ");
		Response<BiometricRecord> response = new Response<>();
		ArrayList<CreateFaceTemplateResult> faceTemplateResults = null;
		for (BIR bir : birData.getSegments()) {
			// Null segments, null BDBs and BDBs of 10 bytes or fewer are left untouched.
			if (bir != null && bir.getBdb() != null && bir.getBdb().length > 10) {
				if (loadFace && BiometricType.FACE.value()
						.equals(String.valueOf(bir.getBdbInfo().getType().get(0).value()))) {
					try {
						// Only a face BDB whose format type parses to 8 is converted; other format
						// types keep their BDB as it is.
						if (bir.getBdbInfo().getFormat().getType() != null
								&& 8 == Integer.parseInt(bir.getBdbInfo().getFormat().getType())) {
							synchronized (this) {
								faceTemplateResults = t5TemplateCreator.CreateFaceTemplate(extractDataFromBDB(bir.getBdb()));
							}
							if (faceTemplateResults != null && !faceTemplateResults.isEmpty()) {
								// Only the first face result's template is kept; an empty or null
								// result clears the BDB, so match later treats that segment as
								// missing input.
								bir.setBdb(faceTemplateResults.get(0).Template);
							} else {
								bir.setBdb(null);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						// An image whose extraction throws loses its BDB too; a non-numeric format
						// type is no face image and keeps it.
						if (!(e instanceof NumberFormatException)) {
							bir.setBdb(null);
						}
					}
				} else if (loadIris && BiometricType.IRIS.value()
						.equals(String.valueOf(bir.getBdbInfo().getType().get(0).value()))) {
					byte[] irisTemplate = null;
					String quality[] = new String[2];
					try {
						// Iris conversion needs format type 9; a non-numeric format type is not
						// caught here and leaves this method as a NumberFormatException.
						if (bir.getBdbInfo().getFormat().getType() != null
								&& 9 == Integer.parseInt(bir.getBdbInfo().getFormat().getType())) {
							synchronized (this) {
								irisTemplate = T5Iris.createIrisTemplate(extractDataFromBDB(bir.getBdb()), quality, 0);
							}
							// A null iris template leaves the original BDB in place, and an
							// IOException or DecoderException is logged and also keeps it.
							if (irisTemplate != null) {
								bir.setBdb(irisTemplate);
							}
						}
					} catch (IOException | DecoderException e) {
						e.printStackTrace();
					}
				} else if (loadFinger && BiometricType.FINGER.value()
						.equals(String.valueOf(bir.getBdbInfo().getType().get(0).value()))) {
					// Finger conversion needs format type 7, parsed outside any try, so a
					// non-numeric value throws out of this method.
					if (bir.getBdbInfo().getFormat().getType() != null
							&& 7 == Integer.parseInt(bir.getBdbInfo().getFormat().getType())) {
						byte[] extractedBytes = null;
						try {
							extractedBytes = extractDataFromBDB(bir.getBdb());
							// existing templates are kept as they are
							if(!isValidTemplate(extractedBytes)) {
								byte[] finalTemplate = null;
								byte[] fpTemplateISO = null;
								Integer tplSize = new Integer(0);
								ImageData imageData = new ImageData();
								imageData.m_fingerPos = 2;
								imageData.m_image = extractedBytes;
								imageData.m_ppi = 500;

								Byte quality = new Byte((byte) 0);
								fpTemplateISO = client.allocateTemplateMinex(1, 1);
								long st = System.currentTimeMillis();
								int retValue = client.createTemplateMinex(1, new ImageData[] { imageData }, fpTemplateISO,
										new Byte[] { quality }, tplSize, 500);
								if (retValue == 0) {
									System.out.println(" : Tech5 template for finger size = " + tplSize
											+ " and quality = " + quality.doubleValue());
									finalTemplate = new byte[tplSize];
									System.arraycopy(fpTemplateISO, 0, finalTemplate, 0, tplSize);
								} else {
									System.out.println(" : Tech5 template CREATION FAILED for finger  error "
											+ retValue);
									fpTemplateISO = null;
								}
								long et = System.currentTimeMillis();
								System.out.println(" : time taken to create template ::: " + (et - st) + " msec");
								// finalTemplate is still null when template creation failed, so a
								// failed finger image loses its BDB.
								bir.setBdb(finalTemplate);
							}
						} catch (IOException | DecoderException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
		// The record returned is the one passed in, modified in place, after it has gone through
		// fillMeta.
		response.setResponse(new MosipHelper().fillMeta(birData));
		response.setStatusCode(MosipErrorCodes.SUCCESS_CODE);
		response.setStatusMessage(MosipErrorCodes.SUCCESS_DESC);
		return response;
	}

	/**
	 * Every call reports face, finger and iris for extract, match and quality check, whichever
	 * SDKs actually load.
	 */
	@Override
	public SDKInfo init(Map<String, String> initParams) {
		BiometricFunction[] methods = { BiometricFunction.EXTRACT, BiometricFunction.MATCH,
				BiometricFunction.QUALITY_CHECK };
		Map<BiometricFunction, List<BiometricType>> methodsSupported = new HashMap<>();
		for (BiometricFunction f : methods) {
			methodsSupported.put(f,
					Arrays.asList(BiometricType.FACE, BiometricType.FINGER, BiometricType.IRIS));
		}
		SDKInfo sdkInfo = new SDKInfo("1.0", "Tech5-client-win-v1.0-20210424", "Tech5", "face,finger,iris");
		sdkInfo.setSupportedMethods(methodsSupported);
		sdkInfo.setSupportedModalities(
				Arrays.asList(BiometricType.FACE, BiometricType.FINGER, BiometricType.IRIS));
		System.out.println("load face sdk ? .... " + prop.getProperty("loadFace"));
		System.out
				.println("load finger sdk ? .... " + prop.getProperty("loadFinger"));
		System.out.println("load iris sdk ? .... " + prop.getProperty("loadIris"));
		// Setup runs only on the first call. Each face setting is taken from initParams when
		// present there, otherwise from config.properties, otherwise from the default written in
		// the code.
		if (!isAlreadyInitialized) {
			// intialize face sdk
			if ("false".equalsIgnoreCase(prop.getProperty("loadFace", "true"))) {
				System.out.println("face sdk loading is disabled ... " + prop.getProperty("loadFace"));
			} else {
				loadFace = true;
				tcConfig = new TemplateExtractorConfig();
				// A value that is present but not numeric makes Integer.parseInt throw, which is
				// not caught here and leaves init before isAlreadyInitialized is set.
				if (initParams != null && initParams.get("AlignmentVersion") != null) {
					tcConfig.AlignmentVersion = Integer.parseInt(initParams.get("AlignmentVersion"));
				} else {
					tcConfig.AlignmentVersion = Integer.parseInt(prop.getProperty("AlignmentVersion", "100").trim());
				}
				if (initParams != null && initParams.get("BuilderVersion") != null) {
					tcConfig.BuilderVersion = Integer.parseInt(initParams.get("BuilderVersion"));
				} else {
					tcConfig.BuilderVersion = Integer.parseInt(prop.getProperty("BuilderVersion", "105").trim());
				}
				if (initParams != null && initParams.get("FaceDetectorVersion") != null) {
					tcConfig.FaceDetectorVersion = Integer.parseInt(initParams.get("FaceDetectorVersion"));
				} else {
					tcConfig.FaceDetectorVersion = Integer.parseInt(prop.getProperty("FaceDetectorVersion", "200").trim());
				}
				if (initParams != null && initParams.get("FaceDetectorConfidence") != null) {
					tcConfig.FaceDetectorConfidence = Float.parseFloat(initParams.get("FaceDetectorConfidence"));
				} else {
					tcConfig.FaceDetectorConfidence = Float.parseFloat(prop.getProperty("FaceDetectorConfidence", "0.9f").trim());
				}
				if (initParams != null && initParams.get("AgeGenderVersion") != null) {
					tcConfig.AgeGenderVersion = Integer.parseInt(initParams.get("AgeGenderVersion"));
				} else {
					tcConfig.AgeGenderVersion = Integer.parseInt(prop.getProperty("AgeGenderVersion", "100").trim());
				}
				if (initParams != null && initParams.get("BatchSize") != null) {
					tcConfig.BatchSize = Integer.parseInt(initParams.get("BatchSize"));
				} else {
					tcConfig.BatchSize = Integer.parseInt(prop.getProperty("BatchSize", "1").trim());
				}
				if (initParams != null && initParams.get("ComputeDevice") != null) {
					tcConfig.ComputeDevice = Integer.parseInt(initParams.get("ComputeDevice"));
				} else {
					tcConfig.ComputeDevice = Integer.parseInt(prop.getProperty("ComputeDevice", "-1").trim());
				}
				if (initParams != null && initParams.get("FaceSelectorAlg") != null) {
					tcConfig.FaceSelectorAlg = Integer.parseInt(initParams.get("FaceSelectorAlg"));
				} else {
					tcConfig.FaceSelectorAlg = Integer.parseInt(prop.getProperty("FaceSelectorAlg", "2").trim());
				}
				if (initParams != null && initParams.get("QualityVersion") != null) {
					tcConfig.QualityVersion = Integer.parseInt(initParams.get("QualityVersion"));
				} else {
					tcConfig.QualityVersion = Integer.parseInt(prop.getProperty("QualityVersion", "100").trim());
				}
				if (initParams != null && initParams.get("RemoteLicensingCachePath") != null) {
					tcConfig.RemoteLicensingCachePath = initParams.get("RemoteLicensingCachePath");
				} else {
					tcConfig.RemoteLicensingCachePath = prop.getProperty("RemoteLicensingCachePath").trim();
				}
				if (initParams != null && initParams.get("RemoteLicensingToken") != null) {
					tcConfig.RemoteLicensingToken = initParams.get("RemoteLicensingToken");
				} else {
					tcConfig.RemoteLicensingToken = prop.getProperty("RemoteLicensingToken",
							"REMOTE_LICENSING_TOKEN_PLACEHOLDER").trim();
				}
				if (initParams != null && initParams.get("UseBackgroundChecker") != null) {
					tcConfig.UseBackgroundChecker = Boolean.parseBoolean(initParams.get("UseBackgroundChecker"));
				} else {
					tcConfig.UseBackgroundChecker = Boolean
							.parseBoolean(prop.getProperty("UseBackgroundChecker", "true").trim());
				}
				if (initParams != null && initParams.get("UseBlurChecker") != null) {
					tcConfig.UseBlurChecker = Boolean.parseBoolean(initParams.get("UseBlurChecker"));
				} else {
					tcConfig.UseBlurChecker = Boolean.parseBoolean(prop.getProperty("UseBlurChecker", "true").trim());
				}
				if (initParams != null && initParams.get("UseFaceColorChecker") != null) {
					tcConfig.UseFaceColorChecker = Boolean.parseBoolean(initParams.get("UseFaceColorChecker"));
				} else {
					tcConfig.UseFaceColorChecker = Boolean
							.parseBoolean(prop.getProperty("UseFaceColorChecker", "true").trim());
				}
				if (initParams != null && initParams.get("UseGlassesSmileOcclusionChecker") != null) {
					tcConfig.UseGlassesSmileOcclusionChecker = Boolean
							.parseBoolean(initParams.get("UseGlassesSmileOcclusionChecker"));
				} else {
					tcConfig.UseGlassesSmileOcclusionChecker = Boolean
							.parseBoolean(prop.getProperty("UseGlassesSmileOcclusionChecker", "true").trim());
				}
				if (initParams != null && initParams.get("UseHotSpotsChecker") != null) {
					tcConfig.UseHotSpotsChecker = Boolean.parseBoolean(initParams.get("UseHotSpotsChecker"));
				} else {
					tcConfig.UseHotSpotsChecker = Boolean
							.parseBoolean(prop.getProperty("UseHotSpotsChecker", "true").trim());
				}
				if (initParams != null && initParams.get("UseMaskChecker") != null) {
					tcConfig.UseMaskChecker = Boolean.parseBoolean(initParams.get("UseMaskChecker"));
				} else {
					tcConfig.UseMaskChecker = Boolean.parseBoolean(prop.getProperty("UseMaskChecker", "true").trim());
				}
				if (initParams != null && initParams.get("UseOverexposureChecker") != null) {
					tcConfig.UseOverexposureChecker = Boolean.parseBoolean(initParams.get("UseOverexposureChecker"));
				} else {
					tcConfig.UseOverexposureChecker = Boolean
							.parseBoolean(prop.getProperty("UseOverexposureChecker", "true").trim());
				}
				if (initParams != null && initParams.get("UseRedEyesChecker") != null) {
					tcConfig.UseRedEyesChecker = Boolean.parseBoolean(initParams.get("UseRedEyesChecker"));
				} else {
					tcConfig.UseRedEyesChecker = Boolean.parseBoolean(prop.getProperty("UseRedEyesChecker", "true").trim());
				}
				if (initParams != null && initParams.get("UseRemoteLicensing") != null) {
					tcConfig.UseRemoteLicensing = Boolean.parseBoolean(initParams.get("UseRemoteLicensing"));
				} else {
					tcConfig.UseRemoteLicensing = Boolean.parseBoolean(prop.getProperty("UseRemoteLicensing", "true").trim());
				}
				if (initParams != null && initParams.get("UseRotationChecker") != null) {
					tcConfig.UseRotationChecker = Boolean.parseBoolean(initParams.get("UseRotationChecker"));
				} else {
					tcConfig.UseRotationChecker = Boolean.parseBoolean(prop.getProperty("UseRotationChecker", "true").trim());
				}

				// The extractor is created only after every field of tcConfig has been filled,
				// because Init reads the whole config at once.
				t5TemplateCreator = FaceSDKFactory.CreateTemplateExtractor();
				t5TemplateCreator.Init(tcConfig);
				System.out.println("face template creator loaded successfully !!!");
				// The face matcher takes its settings from keys prefixed with "m", so it can use a
				// builder version separate from the extractor's.
				mConfig = new TemplateMatcherConfig();

				if (initParams != null && initParams.get("mBuilderVersion") != null) {
					mConfig.BuilderVersion = Integer.parseInt(initParams.get("mBuilderVersion"));
				} else {
					mConfig.BuilderVersion = Integer.parseInt(prop.getProperty("mBuilderVersion", "105").trim());
				}
				if (initParams != null && initParams.get("mMatcherFirListHint") != null) {
					mConfig.MatcherFirListHint = Integer.parseInt(initParams.get("mMatcherFirListHint"));
				} else {
					mConfig.MatcherFirListHint = Integer.parseInt(prop.getProperty("mMatcherFirListHint", "100000").trim());
				}
				if (initParams != null && initParams.get("mMatcherTableCode") != null) {
					mConfig.MatcherTableCode = initParams.get("mMatcherTableCode");
				} else {
					mConfig.MatcherTableCode = prop.getProperty("mMatcherTableCode", "gn").trim();
				}
				t5TemplateMatcher = FaceSDKFactory.CreateTemplateMatcher();
				t5TemplateMatcher.Init(mConfig);
				System.out.println("face matcher loaded successfully !!!");
			}
			// initialize iris sdk
			if ("false".equalsIgnoreCase(prop.getProperty("loadIris", "true"))) {
				System.out.println("iris sdk loading is disabled.... " + prop.getProperty("loadIris"));
			} else {
				loadIris = true;
				// The iris SDK is initialised twice with different first arguments, logged as
				// template creator and then matcher; failures are only logged and loadIris stays
				// true.
				int retValue = T5Iris.initSDK(1, 0);
				System.out.println("iris SDK init retValue ::: " + retValue);
				if (retValue == 0) {
					System.out.println("iris template creator loaded successfully !!!");
				} else {
					System.out.println("iris template creator failed to init !!!");
				}
				retValue = T5Iris.initSDK(0, 0);
				if (retValue == 0) {
					System.out.println("iris matcher loaded successfully !!!");
				} else {
					System.out.println("iris Matcher failed to init !!!");
				}
			}
			// initialize finger sdk
			try {
				if ("false".equalsIgnoreCase(prop.getProperty("loadFinger", "true"))) {
					System.out.println("finger sdk loading is disabled.... " + prop.getProperty("loadFinger"));
				} else {
					// The flag is set before the SDK is built, so it stays true even when the
					// steps below throw.
					loadFinger = true;
					// intialize fingersdk service
					client = new T5FingerClient();
					boolean resClient = client.initSDK();
					// The license result is only logged; init fails only when initSDK returns
					// false.
					int sValue = client.setLicense(prop.getProperty("fingerToken"));
					System.out.println(new StringBuilder("license retValue !!! ").append(sValue).toString());
					if (!resClient) {
						throw new Exception("init failed");
					}
					System.out.println(new StringBuilder("Tech5 finger license is valid !!! ").append(client.getVersion())
							.toString());
					// Search settings fixed in code: speed 3, maximum angle 50, maximum
					// displacement 50.
					SearchParams m_param = new SearchParams();
					m_param.searchSpeed = 3;
					m_param.maxAngle = 50;
					m_param.maxDisp = 50;
					int retVal = client.setSearchParams(m_param);
					System.out.println("set search params ::: " + retVal);
					System.out.println("Tech5 finger SDK loaded successfully !!! ");
				}
			} catch (Exception e) {
				System.out.println("Error is:" + e.getMessage());
				e.printStackTrace();
			}
			// Set on every path through this block, including a finger failure, so a later init
			// does not retry setup.
			isAlreadyInitialized = true;
		} else {
			System.out.println("SDKs are Already initialized !!!");
		}
		return sdkInfo;
	}


	/**
	 * Returns one MatchDecision per gallery record, in the order of biometricRecordsList. Copies of
	 * the probe and gallery records go through extractTemplate; the caller's records are kept. A
	 * modality is compared only when it is loaded, present in the probe and listed in
	 * availableBiometricType.
	 */
	@Override
	public Response<MatchDecision[]> match(BiometricRecord probeRecord, BiometricRecord[] biometricRecordsList,
			List<BiometricType> availableBiometricType, Map<String, String> keyValue) {

		// probeFace, probeFinger and probeIris group the probe's converted segments by modality so
		// that each gallery segment is compared only with probe segments of its own type.
		Response<MatchDecision[]> response = new Response<MatchDecision[]>();
		ArrayList<MatchDecision> matchDecisionList = new ArrayList<MatchDecision>();
		ArrayList<BiometricRecord> galleryList = new ArrayList<BiometricRecord>();

		List<BIR> probeFace = new ArrayList<BIR>();
		List<BIR> probeFinger = new ArrayList<BIR>();
		List<BIR> probeIris = new ArrayList<BIR>();

		// Thresholds given here apply to this call only.
		String faceThreshold = this.faceThreshold;
		String fingerThreshold = this.fingerThreshold;
		String irisThreshold = this.irisThreshold;
		if (keyValue != null && !keyValue.isEmpty()) {
			if (keyValue.get("faceThreshold") != null) {
				faceThreshold = keyValue.get("faceThreshold");
			}
			if (keyValue.get("fingerThreshold") != null) {
				fingerThreshold = keyValue.get("fingerThreshold");
			}
			if (keyValue.get("irisThreshold") != null) {
				irisThreshold = keyValue.get("irisThreshold");
			}
		}

		// The probe copy gets templates in place of images; with only copies changed, the caller's
		// record keeps its original BDBs.
		BiometricRecord probeBiometric = extractTemplate(RecordCopy.of(probeRecord),
				availableBiometricType, keyValue).getResponse();
		int bioCount = 0;

		// Segments are read from the probe copy, which extractTemplate has updated in place.
		for (BIR bir : probeBiometric.getSegments()) {
			if (loadFace && BiometricType.FACE.value()
					.equals(String.valueOf(bir.getBdbInfo().getType().get(0).value()))) {
				probeFace.add(bir);
				bioCount++;
			} else if (loadFinger && BiometricType.FINGER.value()
					.equals(String.valueOf(bir.getBdbInfo().getType().get(0).value()))) {
				probeFinger.add(bir);
				bioCount++;
			} else if (loadIris && BiometricType.IRIS.value()
					.equals(String.valueOf(bir.getBdbInfo().getType().get(0).value()))) {
				probeIris.add(bir);
				bioCount++;
			}
		}

		// bioCount counts probe segments of loaded modalities; with none, the call ends before any
		// gallery record is converted.
		if (bioCount <= 0) {
			System.out.println("there is no probe data :: " + bioCount);
			response.setResponse(null);
			response.setStatusCode(MosipErrorCodes.MISSING_INPUT_PARAMETER_CODE);
			response.setStatusMessage(MosipErrorCodes.MISSING_INPUT_PARAMETER_DESC);

			return response;
		} else {
			System.out.println("probe face :: " + (probeFace != null ? probeFace.size() : 0));
			System.out.println("probe finger :: " + (probeFinger != null ? probeFinger.size() : 0));
			System.out.println("probe iris :: " + (probeIris != null ? probeIris.size() : 0));
		}

		// Every gallery record is converted up front, so conversion cost is paid even when
		// matching later ends early on an error.
		for (BiometricRecord galleryRecord : biometricRecordsList) {
			galleryList.add(extractTemplate(RecordCopy.of(galleryRecord), availableBiometricType, keyValue)
					.getResponse());
		}

		// Reached only when biometricRecordsList has no entries, since each entry adds one
		// converted record.
		if (galleryList != null && galleryList.isEmpty()) {
			System.out.println("there is no gallery data :: " + bioCount);
			response.setResponse(null);
			response.setStatusCode(MosipErrorCodes.MISSING_INPUT_PARAMETER_CODE);
			response.setStatusMessage(MosipErrorCodes.MISSING_INPUT_PARAMETER_DESC);
			return response;
		}
		// Gallery indices run from 0 in list order and tag each decision, so results line up with
		// biometricRecordsList.
		int galleryIndex = 0;
		for (BiometricRecord galleryRecord : galleryList) {
			MatchDecision matchDecision = new MatchDecision(galleryIndex);
			Map<BiometricType, Decision> decisions = new HashMap<>();
			System.out.println("no.of segments avaliable in :" + galleryIndex + " :: "
						+ galleryRecord.getSegments().size());
			int segmentCount = 0;
			// Any early return in this loop ends the whole call with an error status and no
			// decisions, dropping the decisions built for earlier gallery records.
			for (BIR bir : galleryRecord.getSegments()) {
				System.out.println("segment no : " + (segmentCount++));

				if (loadFace && BiometricType.FACE.value()
						.equals(String.valueOf(bir.getBdbInfo().getType().get(0).value()))) {
					// A face segment in the gallery is compared only when the probe has face
					// segments and the caller listed FACE; otherwise it is skipped without a
					// decision.
					if (probeFace != null && !probeFace.isEmpty() && availableBiometricType != null
							&& availableBiometricType.contains(BiometricType.FACE)) {
						for (BIR probeBir : probeFace) {
							// Both BDBs must hold more than 10 bytes; a probe face that
							// extractTemplate cleared fails here and ends the call with
							// MISSING_INPUT_PARAMETER_FACE.
							if ((probeBir != null && probeBir.getBdb() != null && probeBir.getBdb().length > 10)
									&& (bir != null && bir.getBdb() != null && bir.getBdb().length > 10)) {
								Decision faceDecision = new Decision();
								System.out.println(" probeBir.getBdb().length :: " + probeBir.getBdb().length);
								System.out.println(" bir.getBdb().length :: " + bir.getBdb().length);
								try {
									float scoreData = 0;
									synchronized (this) {
										if (probeBir.getBdb() != null && bir.getBdb() != null) {
											scoreData = t5TemplateMatcher.Match(probeBir.getBdb(), bir.getBdb());
										} else {
											response.setStatusCode(MosipErrorCodes.INVALID_INPUT_PARAMETER_CODE);
											response.setStatusMessage(MosipErrorCodes.INVALID_INPUT_PARAMETER_FACE);
											return response;
										}
									}
									System.out.println("Modality : face , score : " + scoreData + " --> "
											+ faceThreshold + " , galleryIndex : " + galleryIndex);
									float score = 0;
									// Negative face scores are raised to 0 before the threshold
									// test.
									if (scoreData < 0) {
										score = 0;
									} else {
										score = scoreData;
									}
									// A bad threshold string makes parseFloat throw inside this
									// try, which yields INVALID_INPUT_PARAMETER_FACE. With
									// threshold 6.0 and two probe faces scoring 4.0 then 7.5, the
									// first stores NOT_MATCHED and the second overwrites it with
									// MATCHED.
									if (score >= Float.parseFloat(faceThreshold)) {
										faceDecision.setMatch(Match.MATCHED);
										decisions.put(BiometricType.FACE, faceDecision);
									} else {
										// NOT_MATCHED is stored only when no decision exists yet,
										// so once any probe segment has matched this gallery
										// record, MATCHED stays whatever later pairs score.
										if (decisions != null && decisions.get(BiometricType.FACE) == null) {
											faceDecision.setMatch(Match.NOT_MATCHED);
											decisions.put(BiometricType.FACE, faceDecision);
										}
									}
								} catch (Exception e) {
									e.printStackTrace();
									response.setStatusCode(MosipErrorCodes.INVALID_INPUT_PARAMETER_CODE);
									response.setStatusMessage(MosipErrorCodes.INVALID_INPUT_PARAMETER_FACE);
									return response;
								}
							} else {
								response.setStatusCode(MosipErrorCodes.MISSING_INPUT_PARAMETER_CODE);
								response.setStatusMessage(MosipErrorCodes.MISSING_INPUT_PARAMETER_FACE);
								return response;
							}
						}
					}
				} else if (loadFinger && BiometricType.FINGER.value()
						.equals(String.valueOf(bir.getBdbInfo().getType().get(0).value()))) {
					if (probeFinger != null && !probeFinger.isEmpty() && availableBiometricType != null
							&& availableBiometricType.contains(BiometricType.FINGER)) {
						// Counts probe fingers from 1 for the log only; every probe finger is
						// tried against this gallery finger.
						int probeCounter = 1;
						for (BIR probeBir : probeFinger) {
							System.out.println("matching with probe :: " + probeCounter++);
							if ((probeBir != null && probeBir.getBdb() != null && probeBir.getBdb().length > 10)
									&& (bir != null && bir.getBdb() != null && bir.getBdb().length > 10)) {
								try {
									Decision fingerDecision = new Decision();

									Double similarity = 0.0;
									Double logFAR = 0.0;
									MatchResult[] mr = null;
									// Both BDBs must start with the template marker; an image that
									// extractTemplate did not convert ends the call with
									// INVALID_INPUT_PARAMETER_FINGER.
									if (probeBir.getBdb() != null && bir.getBdb() != null && isValidTemplate(probeBir.getBdb())
											&& isValidTemplate(bir.getBdb())) {
										int retValue = client.matchTemplatesMinex(1, probeBir.getBdb(), bir.getBdb(), similarity,
												logFAR, mr, false);
										System.out.println("match retValue : " + retValue + " similarity : "
												+ similarity + " logFAR : " + logFAR);

										System.out.println("Modality : finger , logFAR : " + logFAR + " --> "
												+ fingerThreshold + " , galleryIndex : " + galleryIndex);
										// The finger decision compares logFAR, not similarity,
										// with the finger threshold, and keeps the same
										// MATCHED-wins rule as face.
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
										response.setStatusCode(MosipErrorCodes.INVALID_INPUT_PARAMETER_CODE);
										response.setStatusMessage(MosipErrorCodes.INVALID_INPUT_PARAMETER_FINGER);
										return response;
									}
								} catch (Exception e) {
									e.printStackTrace();
									response.setStatusCode(MosipErrorCodes.INVALID_INPUT_PARAMETER_CODE);
									response.setStatusMessage(MosipErrorCodes.INVALID_INPUT_PARAMETER_FINGER);
									return response;
								}
							} else {
								response.setStatusCode(MosipErrorCodes.MISSING_INPUT_PARAMETER_CODE);
								response.setStatusMessage(MosipErrorCodes.MISSING_INPUT_PARAMETER_FINGER);
								return response;
							}
						}
					}
				} else if (loadIris && BiometricType.IRIS.value()
						.equals(String.valueOf(bir.getBdbInfo().getType().get(0).value()))) {
					// Same gating as face: the probe must have iris segments and the caller must
					// list IRIS.
					if (probeIris != null && !probeIris.isEmpty() && availableBiometricType != null
							&& availableBiometricType.contains(BiometricType.IRIS)) {
						for (BIR probeBir : probeIris) {
							if ((probeBir != null && probeBir.getBdb() != null && probeBir.getBdb().length > 10)
									&& (bir != null && bir.getBdb() != null && bir.getBdb().length > 10)) {
								try {
									double scoreData = 0;
									Decision irisDecision = new Decision();
									synchronized (this) {
										if (probeBir.getBdb() != null && bir.getBdb() != null) {
											// When writeFiles is true, both templates are written
											// under ./extracted with a millisecond timestamp, so
											// two dumps within the same millisecond overwrite each
											// other.
											if(Boolean.parseBoolean(prop.getProperty("writeFiles", "false"))) {
												Files.write(new File("./extracted/"+ System.currentTimeMillis() + "_probe.iris").toPath(), probeBir.getBdb());
												Files.write(new File("./extracted/"+ System.currentTimeMillis() + "_gallery.iris").toPath(), bir.getBdb());
											}
											scoreData = T5Iris.verifyIrisTemplates(probeBir.getBdb(), bir.getBdb(), null, null);
										} else {
											response.setStatusCode(MosipErrorCodes.INVALID_INPUT_PARAMETER_CODE);
											response.setStatusMessage(MosipErrorCodes.INVALID_INPUT_PARAMETER_IRIS);
											return response;
										}
									}
									System.out.println("Modality : iris , score : " + scoreData + " --> "
											+ irisThreshold + " , galleryIndex : " + galleryIndex);
									// The iris score is compared as a double with the iris
									// threshold; scores equal to the threshold count as MATCHED.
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
									e.printStackTrace();
									response.setStatusCode(MosipErrorCodes.INVALID_INPUT_PARAMETER_CODE);
									response.setStatusMessage(MosipErrorCodes.INVALID_INPUT_PARAMETER_IRIS);
									return response;
								}
							} else {
								response.setStatusCode(MosipErrorCodes.MISSING_INPUT_PARAMETER_CODE);
								response.setStatusMessage(MosipErrorCodes.MISSING_INPUT_PARAMETER_IRIS);
								return response;
							}
						}
					}
				}
			}

			System.out.println("match decision for gallery index " + galleryIndex + " ::: " + decisions);

			matchDecision.setDecisions(decisions);
			// The post-increment stores the current index and then moves on, so gallery record 0
			// gets index 0.
			matchDecision.setGalleryIndex(galleryIndex++);

			matchDecisionList.add(matchDecision);
		}
		// Decisions are collected in gallery order and turned into an array for the response.
		MatchDecision matchDecs[] = new MatchDecision[matchDecisionList.size()];
		matchDecs = matchDecisionList.toArray(matchDecs);
		response.setResponse(matchDecs);
		response.setStatusCode(MosipErrorCodes.SUCCESS_CODE);
		response.setStatusMessage(MosipErrorCodes.SUCCESS_DESC);
		return response;
	}

	/**
	 * Returns the bytes from the first image marker found to the end of the input, or the input
	 * unchanged when no marker is present. The markers are tried in a fixed order, and the first
	 * one found anywhere in the data wins over markers that appear earlier in the bytes.
	 */
	public static byte[] extractDataFromBDB(byte[] bdbBytes) throws IOException, DecoderException {
		// Builds uppercase hex text of the whole input, padded to at least 40 digits, so marker
		// positions are counted in hex digits, two per byte.
		String hex = String.format("%040x", new BigInteger(1, bdbBytes)).toUpperCase();
		int index = -1;
		// One timestamp names every dump from this call, so the raw input and its extracted part
		// can be paired.
		long filename = System.currentTimeMillis();
		if(Boolean.parseBoolean(prop.getProperty("writeFiles", "false"))) {
			Files.write(new File("./extracted/" + filename + ".dat").toPath(), bdbBytes);
		}
		boolean isImage = false;
		// indexOf runs twice per marker, once to test and once to take the position.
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
			System.out.println("is image ::: index : " + index);
			// A hex index of 92 means the marker starts at byte 46, so the returned array drops
			// the first 46 bytes.
			String imageHex = hex.substring(index, hex.length());
			System.out.println("index is : " + index + " actual length is :: " + (index / 2));
			// Decoding the hex tail gives back the original bytes from the marker onward.
			bytes = Hex.decodeHex(imageHex.toCharArray());
			if(Boolean.parseBoolean(prop.getProperty("writeFiles", "false"))) {
				Files.write(new File("./extracted/" + filename + ".jp2").toPath(), bytes);
			}
			return bytes;
		} else {
			if(Boolean.parseBoolean(prop.getProperty("writeFiles", "false"))) {
				Files.write(new File("./extracted/" + filename + "_template" + ".tmpl").toPath(), bdbBytes);
			}
			// Without a marker the input is taken to be a template and is returned as the same
			// array.
			return bdbBytes;
		}
	}
	
	/**
	 * True only when the hex text begins with the marker, that is, when the first three bytes
	 * match; with writeFiles on, each call also dumps the input tagged valid or notValid.
	 */
	public static boolean isValidTemplate(byte[] bdbBytes) throws IOException, DecoderException {
		String hex = String.format("%040x", new BigInteger(1, bdbBytes)).toUpperCase();
		if (hex.startsWith("464D52")) { // FMR
			if(Boolean.parseBoolean(prop.getProperty("writeFiles", "false"))) {
				Files.write(new File("./extracted/" +System.currentTimeMillis() + "_valid" + ".templ").toPath(), bdbBytes);
			}
			return true;
		} else {
			if(Boolean.parseBoolean(prop.getProperty("writeFiles", "false"))) {
				Files.write(new File("./extracted/" +System.currentTimeMillis() + "_notValid" + ".templ").toPath(), bdbBytes);
			}
			return false;
		}
	}

	@Override
	public Response<BiometricRecord> segment(BiometricRecord birData, List<BiometricType> bioType,
			Map<String, String> params) {
		return null;
	}
	/**
	 * Maps an integer score onto 0 to 100 with a logistic curve centred on 5: 5 gives 50, 8 gives
	 * about 95.26, and 2 gives about 4.74. checkQuality uses it for iris quality.
	 */
	public static double getScaledScore(int logFARScore)
	{
	double scoreVal = 1.0 / (1.0 + Math.exp(-logFARScore + 5));
	scoreVal *= 100.0;
	return scoreVal;
	}
	/**
	 * The face engines are created by init and used by checkQuality, extractTemplate and match
	 * only while loadFace is true, so they are in place before any face branch runs.
	 */
	private static IFaceSDKTemplateMatcher t5TemplateMatcher = null;
	private static IFaceSDKTemplateExtractor t5TemplateCreator = null;
}
