/*
 * Adapts face, finger and iris engines to the IBioApi interface. A static block first creates
 * ./extracted and loads config.properties. init then loads the engines that the properties enable
 * into static fields and sets the loadFace, loadIris and loadFinger flags. checkQuality,
 * extractTemplate and match walk the segments of a BiometricRecord and dispatch each one on the
 * first entry of its BDB type list, skipping modalities whose flag is off. extractDataFromBDB cuts
 * an image out of a BDB at a fixed hex marker, and isValidTemplate tells a finger template from an
 * image by its leading bytes; match runs extractTemplate on both sides before comparing.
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
import java.util.logging.Level;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;

/**
 * Engine handles and load flags are static, so every instance shares one set of loaded engines;
 * the only per-instance state is the three default match thresholds.
 */
public class ClientSDK implements IBioApi {

	/**
	 * Version string reported in the SDKInfo that init builds.
	 */
	private static final String API_VERSION = "0.9";
	/**
	 * Default thresholds, held as strings and parsed on each match call; match uses the keyValue
	 * entries faceThreshold, fingerThreshold and irisThreshold instead when they are present. A
	 * face or iris score, or the finger logFAR value, must be at least the threshold to count as
	 * MATCHED.
	 */
	private String irisThreshold = "6.0";
	private String fingerThreshold = "6.0";
	private String faceThreshold = "6.0";
	
	// FACE SDK related declaration
	public static SDKInfo sdkInfo = null;
	/**
	 * Matcher settings filled by init from initParams or config.properties, then passed to the
	 * face matcher's Init.
	 */
	public static TemplateMatcherConfig mConfig = null;
	/**
	 * Extractor settings built the same way; init passes them to the face template extractor's
	 * Init.
	 */
	public static TemplateExtractorConfig tcConfig = null;
	
	// Iris sdk declaration
	public static T5Iris irisTc = null;
	public static T5Iris irisMatcher = null;
	
	/**
	 * Set at the end of init's outer try block, so only when nothing outside the finger section
	 * threw; a later init that gets past the sdkInfo check returns early while it is true.
	 */
	public static boolean isAlreadyInitialized = false;
	
	// finger sdk declaration
	public static T5FingerClient client = null;
	
	/**
	 * Refers to the config stream only while the properties load; try-with-resources closes it
	 * afterwards, so from then on the field points at a closed stream.
	 */
	public static InputStream input = null;
	/**
	 * Loaded once in the static block. Most reads supply a default, but RemoteLicensingCachePath
	 * and fingerToken do not.
	 */
	public static Properties prop = null;
	
	// modalities decisions
	public static boolean loadFace = false;
	/**
	 * Each flag is set to true by init when its load property is anything but false; every public
	 * method skips segments of a modality whose flag is false.
	 */
	public static boolean loadFinger = false;
	public static boolean loadIris = false;
	
	static {
		// Runs once when the class loads, before any instance exists; the directory receives the
		// debug dumps written when writeFiles is true.
		File f = new File("./extracted");
		
		if (!f.exists()) {
			f.mkdirs();
		}
		
		prop = new Properties();
		
		// The file is resolved against the working directory. If it is missing or unreadable the
		// error is only logged, prop stays empty, and every later read falls back to its default.
		try (InputStream in = new FileInputStream("config.properties")) {
			input = in;
			prop.load(input);
		} catch (IOException e) {
			e.printStackTrace();
			Tech5Logger.getLogger().log(Level.SEVERE, "exception : ", e);
		}
	}
	
	/**
	 * T5TemplateMatcher is an IFaceSDKTemplateMatcher interface. It is used for
	 * managing methods to facilitate Face Matching in T5Face engine
	 */
	private static IFaceSDKTemplateMatcher t5TemplateMatcher = null;

	/**
	 * IFaceSDKTemplateExtractor is an interface. It is used for managing methods to
	 * facilitate Face Template Extraction in T5Face engine
	 */
	private static IFaceSDKTemplateExtractor t5TemplateCreator = null;
	
	/**
	 * Scores each segment whose modality is loaded and returns one QualityScore per modality, so a
	 * later segment of the same type replaces an earlier score. The first segment with a short BDB
	 * or a failure ends the call with a null response and an error status, discarding scores found
	 * so far. analyticsInfo is always returned empty.
	 */
	@Override
	public Response<QualityCheck> checkQuality(BiometricRecord birData, List<BiometricType> bioType,
			Map<String, String> params) {
		
		Tech5Logger.getLogger().info("------------------start of checkQuality ------------------>");
		
		Response<QualityCheck> response = new Response<QualityCheck>();
		QualityCheck qualityCheck = new QualityCheck();
		
		Map<BiometricType, QualityScore> scores = new HashMap<BiometricType, QualityScore>();
		Map<String, String> analyticsInfo = new HashMap<String, String>();
		
		ArrayList<CreateFaceTemplateResult> faceTemplateResults = null;
		
		for (BIR bir : birData.getSegments()) {
			// Only the first entry of the BDB type list decides the modality, here and in the
			// other methods.
			String mosipBDBType = String.valueOf(bir.getBdbInfo().getType().get(0).value());
			
			Tech5Logger.getLogger().info("-checkQuality --------> bdbType : " + mosipBDBType);
			// checking for face quality...
			if (loadFace && mosipBDBType.equalsIgnoreCase(BiometricType.FACE.value())) {
				Tech5Logger.getLogger().info("--------------------FACESDK :: checkQuality ------------------");
					try {
						// A BDB of 10 bytes or fewer is treated as absent and fails the whole
						// check, not only this segment.
						if (bir.getBdb() != null && bir.getBdb().length > 10) {
							
							// The lock is this instance, so calls made through one object take
							// turns in the shared face extractor; faceTemplateResults is written
							// inside the lock and read after it.
							synchronized (this) {
								Tech5Logger.getLogger().info("-checkQuality --------> about to createTemplate for : " + mosipBDBType);
								faceTemplateResults = t5TemplateCreator.CreateFaceTemplate(extractDataFromBDB(bir.getBdb()));
								Tech5Logger.getLogger().info("-checkQuality --------> after to createTemplate for : " + mosipBDBType);
							}

							// Quality stays 0 if the extractor finds no face, and only the first
							// result is used. When occlusion, blur and overexposure are all below
							// their limits, quality is 100 minus Rotation times 100, so Rotation
							// 0.15 gives 85; otherwise the fixed value 20 is reported.
							float quality = 0;
							if (faceTemplateResults != null && !faceTemplateResults.isEmpty()) {
								if (faceTemplateResults.get(0).Occlusion < 0.99 
										&& faceTemplateResults.get(0).Blur < 0.8
										&& faceTemplateResults.get(0).Overexposure < 0.8) {
									// success..
									quality = 100 - (faceTemplateResults.get(0).Rotation * 100);
									 

									 Tech5Logger.getLogger().info("quality -- RValue :: "
											 		+ faceTemplateResults.get(0).Rotation + " now quality : " + quality);
								} else {
									quality = 20;
								}
							}

							Tech5Logger.getLogger().info("quality value from face sdk :: " + quality);

							QualityScore qualityScore = new QualityScore();
							qualityScore.setScore(quality);
							scores.put(BiometricType.FACE, qualityScore);
						} else {
							Tech5Logger.getLogger().info("-checkQuality --------> in else quality failed : for " + mosipBDBType);
							response.setResponse(null);
							response.setStatusCode(MosipErrorCodes.QUALITY_CHECK_FAILED_CODE);
							response.setStatusMessage(MosipErrorCodes.QUALITY_CHECK_FAILED_DESC);
							return response;
						}

					} catch (Exception e) {
						// Any exception from extraction, including a runtime one, is reported as
						// invalid face input.
						Tech5Logger.getLogger().log(Level.SEVERE, "exception in quality method :: face : ", e);
						e.printStackTrace();
						response.setResponse(null);
						response.setStatusCode(MosipErrorCodes.INVALID_INPUT_PARAMETER_CODE);
						response.setStatusMessage(MosipErrorCodes.INVALID_INPUT_PARAMETER_FACE);
						return response;
					}
			} 
		   // check for iris quality
			else if (loadIris && mosipBDBType.equalsIgnoreCase(BiometricType.IRIS.value())) {
				
				Tech5Logger.getLogger().info("--------------------IrisSDK :: checkQuality ------------------");
				try {
					
					if (bir.getBdb() != null && bir.getBdb().length > 10) {
						// The engine writes its quality string into element 0 of quality; the
						// template itself is discarded and only the score is kept.
						synchronized (this) {
							byte[] irisTemplate = null;
							String[] quality = new String[2];
							
							Tech5Logger.getLogger().info("-checkQuality --------> about to create template for : " + mosipBDBType);
							irisTemplate = T5Iris.createIrisTemplate(extractDataFromBDB(bir.getBdb()), quality, 0);
							Tech5Logger.getLogger().info("-checkQuality --------> after createTemplate for : " + mosipBDBType);
							
							QualityScore qualityScore = new QualityScore();
							// The quality string is parsed, truncated to int, mapped through
							// getScaledScore and cut to long. For example "7.4" gives 7, then 100
							// / (1 + e^-2) ≈ 88.08, stored as 88.
							qualityScore.setScore((long) getScaledScore((int) Float.parseFloat(quality[0])));
							scores.put(BiometricType.IRIS, qualityScore);
							
							Tech5Logger.getLogger().info("quality value from iris sdk :: " + (long)Float.parseFloat(quality[0])
											+ ", scaled score is ::: " + qualityScore.getScore());

						}
					} else {
						response.setResponse(null);
						response.setStatusCode(MosipErrorCodes.QUALITY_CHECK_FAILED_CODE);
						response.setStatusMessage(MosipErrorCodes.QUALITY_CHECK_FAILED_DESC);
						return response;
					}
				} catch (IOException | DecoderException e) {
					// Only these two checked exceptions from extractDataFromBDB are mapped to an
					// error status here; a NumberFormatException from parsing quality[0]
					// propagates to the caller.
					e.printStackTrace();
					Tech5Logger.getLogger().log(Level.SEVERE, "exception in quality method :: iris : ", e);
					response.setResponse(null);
					response.setStatusCode(MosipErrorCodes.INVALID_INPUT_PARAMETER_CODE);
					response.setStatusMessage(MosipErrorCodes.INVALID_INPUT_PARAMETER_IRIS);
					return response;
				}

			} else if (loadFinger && mosipBDBType.equalsIgnoreCase(BiometricType.FINGER.value())) {
				Tech5Logger.getLogger().info("--------------------FingerSDK :: checkQuality ------------------");
				byte[] extractedBytes = null;
					try {
						if (bir.getBdb() != null && bir.getBdb().length > 10) {
							extractedBytes = extractDataFromBDB(bir.getBdb());
							
							// A BDB whose extracted bytes already carry the template header is
							// refused as invalid input; a finger quality score comes only from
							// building a template out of an image.
							if (isValidTemplate(extractedBytes)) {
								response.setResponse(null);
								response.setStatusCode(MosipErrorCodes.INVALID_INPUT_PARAMETER_CODE);
								response.setStatusMessage(MosipErrorCodes.INVALID_INPUT_PARAMETER_FINGER);
								return response;
							} else {
							
							byte[] finalTemplate = null;
							byte[] fpTemplateISO = null;
							int retValue;
							// Creation uses one image at finger position 2 and 500 ppi, the same
							// fixed values that extractTemplate passes.
							Integer tplSize = new Integer(0);
	
							ImageData imageData = new ImageData();
							imageData.m_fingerPos = 2;
							imageData.m_image = extractedBytes;
							imageData.m_ppi = 500;
	
							Byte quality = new Byte((byte) 0);
							// Buffer allocated by the client for one template; createTemplateMinex
							// writes into it, and on return code 0 the first tplSize bytes are
							// copied out.
							fpTemplateISO = client.allocateTemplateMinex(1, 1);
	
							long st = System.currentTimeMillis();
							Tech5Logger.getLogger().info("-checkQuality --------> about to createTemplate for : " + mosipBDBType);
							retValue = client.createTemplateMinex(1, new ImageData[] { imageData }, fpTemplateISO,
									new Byte[] { quality }, tplSize, 500);
							Tech5Logger.getLogger().info("-checkQuality --------> after to createTemplate for : " 
									+ mosipBDBType + " : return code :: " + retValue);
	
							// A non-zero return code is only logged; the score below is still
							// recorded from quality.
							if (retValue == 0) {
								Tech5Logger.getLogger().info(" : Tech5 template for finger size = " + tplSize + " and quality = "
										+ quality.doubleValue());

								finalTemplate = new byte[tplSize];
	
								System.arraycopy(fpTemplateISO, 0, finalTemplate, 0, tplSize);
							} else {
								Tech5Logger.getLogger().info(" : Tech5 template CREATION FAILED for finger  error " + retValue);
								fpTemplateISO = null;
							}
							long et = System.currentTimeMillis();
							Tech5Logger.getLogger().info(" : time taken to create template ::: " + (et - st) + " msec");
	
							// setting quality score...
							QualityScore qualityScore = new QualityScore();
							// The stored score is quality's value converted to long.
							qualityScore.setScore((long) quality.doubleValue());
							scores.put(BiometricType.FINGER, qualityScore);
							}
						} else {
							Tech5Logger.getLogger().info("-checkQuality --------> failed for : " + mosipBDBType);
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
		
		// Reached only when every handled segment succeeded; segments of unloaded modalities leave
		// no entry in scores.
		Tech5Logger.getLogger().info("-checkQuality --------> end " + " scores : " + scores);
		Tech5Logger.getLogger().info("-checkQuality --------> end " + " analyticsInfo : " + analyticsInfo);
		qualityCheck.setScores(scores);
		qualityCheck.setAnalyticsInfo(analyticsInfo);
		
		response.setResponse(qualityCheck);
		response.setStatusCode(MosipErrorCodes.SUCCESS_CODE);
		response.setStatusMessage(MosipErrorCodes.SUCCESS_DESC);
		
		Tech5Logger.getLogger().info("-checkQuality --------> response sent --> ");
		return response;
	}

	/**
	 * No format conversion is offered; callers always receive null.
	 */
	@Override
	public BiometricRecord convertFormat(BiometricRecord sourceRecord, String sourceFormat, String targetFormat,
			Map<String, String> sourceParams, Map<String, String> targetParams, List<BiometricType> bioType) {
		return null;
	}

	

	/**
	 * Replaces, in place, the BDB of each eligible segment in birData with an engine template,
	 * then returns that same record with a success status whatever happened to each segment. A
	 * segment is eligible only when its modality is loaded and its format type parses to 8 for
	 * face, 9 for iris or 7 for finger. Any other segment, and any BDB of 10 bytes or less, is
	 * left as it was.
	 */
	@Override
	public Response<BiometricRecord> extractTemplate(BiometricRecord birData, List<BiometricType> bioType,
			Map<String, String> params) {
		
		Tech5Logger.getLogger().info("-extractTemplate --------> start  : ");
		Response<BiometricRecord> response = new Response<BiometricRecord>();

		ArrayList<CreateFaceTemplateResult> faceTemplateResults = null;
		
		for (BIR bir : birData.getSegments()) {
			
			if (bir == null || bir.getBdb() == null || bir.getBdb().length <= 10)
				continue;
			
			// Face: when no face is found the BDB becomes null, so match later treats this segment
			// as missing input.
			if (loadFace && (BiometricType.FACE.value()
					.equals(String.valueOf(bir.getBdbInfo().getType().get(0).value())))) {
					try {
						if (bir.getBdbInfo().getFormat().getType() != null && (8 == Integer
								.parseInt(bir.getBdbInfo().getFormat().getType()))) {
							synchronized (this) {
								faceTemplateResults = t5TemplateCreator.CreateFaceTemplate(extractDataFromBDB(bir.getBdb()));
							}

							if (faceTemplateResults != null && !faceTemplateResults.isEmpty()) {
								// Only the first face's template is kept.
								bir.setBdb(faceTemplateResults.get(0).Template);
								Tech5Logger.getLogger().info("face template creation success !!! ");
							} else {
								bir.setBdb(null); 
								Tech5Logger.getLogger().info("face template creation failed !!! ");
							}
						}
						
					} catch (Exception e) {
						Tech5Logger.getLogger().log(Level.SEVERE, "face template creation - exception in extract method :: face : ", e);
						e.printStackTrace();
						// An image whose extraction throws loses its BDB too; a non-numeric format
						// type is no face image and keeps it.
						if (!(e instanceof NumberFormatException)) {
							bir.setBdb(null);
						}
					}
				} else if (loadIris && BiometricType.IRIS.value()
					.equals(String.valueOf(bir.getBdbInfo().getType().get(0).value()))) {
				// The engine fills quality only for the success log; the segment keeps just the
				// template.
				byte[] irisTemplate = null;
				String[] quality = new String[2];
				try {
					if (bir.getBdbInfo().getFormat().getType() != null
							&& (9 == Integer.parseInt(bir.getBdbInfo().getFormat().getType()))) {
						synchronized (this) {
							irisTemplate = T5Iris.createIrisTemplate(extractDataFromBDB(bir.getBdb()), quality, 0);
						}
						
						// When the engine returns no template the original BDB stays in place.
						if (irisTemplate != null) {
							bir.setBdb(irisTemplate);
							Tech5Logger.getLogger().info("iris template creation success !!! " + " quality value from iris sdk :: " + (long)Float.parseFloat(quality[0])
									+ ", scaled score is ::: " + getScaledScore((int) Float.parseFloat(quality[0])));
						}
					}
				} catch (IOException | DecoderException e) {
					e.printStackTrace();
					Tech5Logger.getLogger().log(Level.SEVERE, "exception in extract method :: iris : ", e);
				}
			} else if (loadFinger && BiometricType.FINGER.value().equals(
					String.valueOf(bir.getBdbInfo().getType().get(0).value()))) {
				
				// Finger: data that already starts with the template header passes through
				// unchanged; only an image is turned into a template.
				if (bir.getBdbInfo().getFormat().getType() != null && (7 == Integer
						.parseInt(bir.getBdbInfo().getFormat().getType()))) {
					byte[] extractedBytes = null;

					try {
						extractedBytes = extractDataFromBDB(bir.getBdb());
						
						
						// Only images are converted; a BDB already holding the template header
						// keeps its bytes.
						if (!isValidTemplate(extractedBytes)) {
							byte[] finalTemplate = null;
							byte[] fpTemplateISO = null;
							int retValue;

							Integer tplSize = new Integer(0);

							ImageData imageData = new ImageData();
							imageData.m_fingerPos = 2;
							imageData.m_image = extractedBytes;
							imageData.m_ppi = 500;

							Byte quality = new Byte((byte) 0);
							fpTemplateISO = client.allocateTemplateMinex(1, 1);

							long st = System.currentTimeMillis();

							retValue = client.createTemplateMinex(1, new ImageData[] { imageData }, fpTemplateISO,
									new Byte[] { quality }, tplSize, 500);

							// On a non-zero return code finalTemplate stays null, and the setBdb
							// below clears the segment's BDB.
							if (retValue == 0) {
								Tech5Logger.getLogger().info(" : Tech5 template for finger size = " + tplSize + " and quality = "
										+ quality.doubleValue());

								finalTemplate = new byte[tplSize];

								System.arraycopy(fpTemplateISO, 0, finalTemplate, 0, tplSize);
							} else {
								Tech5Logger.getLogger().info(" : Tech5 template CREATION FAILED for finger  error " + retValue);
								fpTemplateISO = null;
							}
							long et = System.currentTimeMillis();
							Tech5Logger.getLogger().info(" : time taken to create template ::: " + (et - st) + " msec");
							// Replaces the BDB with exactly tplSize bytes, dropping the unused
							// tail of the allocated buffer.
							bir.setBdb(finalTemplate);
							
						}
					} catch (IOException | DecoderException e) {
						e.printStackTrace();
						Tech5Logger.getLogger().log(Level.SEVERE, "exception in extract method :: finger : ", e);
					}
				}
			}
		}
		
		// With writeFiles true, the record's toString is dumped to a timestamped file in
		// ./extracted; a write failure is only printed and does not change the response.
		if (Boolean.parseBoolean(prop.getProperty("writeFiles", "false"))) {
			try {
				Files.write(new File("./extracted/" + System.currentTimeMillis() + "_extractTemplateResponse.txt").toPath(),
						birData.toString().getBytes());
			} catch (IOException e) {
				e.printStackTrace();
			}
			
		}
		
		response.setResponse(birData);
		response.setStatusCode(MosipErrorCodes.SUCCESS_CODE);
		response.setStatusMessage(MosipErrorCodes.SUCCESS_DESC);
		
		Tech5Logger.getLogger().info("-extractTemplate --------> response sent  --> ");

		return response;
	}

	/**
	 * Initializes the engines enabled in config.properties and returns the SDK description. All
	 * engine state is static and shared by every instance. Each setting is read from initParams
	 * first, then from config.properties, then from the built-in default. Exceptions are logged;
	 * when face or iris loading throws, init returns null, so that the next call loads again.
	 */
	@Override
	public SDKInfo init(Map<String, String> initParams) {
		System.out.println("start !!! " + initParams);
		if (sdkInfo != null) {
			System.out.println("sdkInfo is not null... sdk already initialized : " + initParams);
			return sdkInfo;
		} else {
			System.out.println("starting flow !!! " + initParams);
		}
		try {
			Tech5Logger.getLogger().info("loading Tech5 sdk -- > Tech5-client-win-v1.2-20210909");

			// create a array of biometric functions your SDK supports;
			BiometricFunction[] methods = { BiometricFunction.EXTRACT, BiometricFunction.MATCH,
					BiometricFunction.QUALITY_CHECK };

			// Each of the three functions is declared for all three modalities, whichever engines
			// the properties enable.
			Map<BiometricFunction, List<BiometricType>> methodsSupported = new HashMap<BiometricFunction, List<BiometricType>>();

			for (BiometricFunction f : methods) {
				methodsSupported.put(f, Arrays.asList(BiometricType.FACE, BiometricType.FINGER, BiometricType.IRIS));
			}

			// sdkInfo is assigned before any engine loads. Once this line runs, every later init
			// call returns at the first check, unless this call fails further down.
			sdkInfo = new SDKInfo(API_VERSION, "Tech5-client-win-v1.2-20210909", "Tech5",
					"face,finger,iris");

			sdkInfo.setSupportedMethods(methodsSupported);

			sdkInfo.setSupportedModalities(Arrays.asList(BiometricType.FACE, BiometricType.FINGER, BiometricType.IRIS));

			Tech5Logger.getLogger().info("load face sdk ? .... " + prop.getProperty("loadFace"));
			Tech5Logger.getLogger().info("load finger sdk ? .... " + prop.getProperty("loadFinger"));
			Tech5Logger.getLogger().info("load iris sdk ? .... " + prop.getProperty("loadIris"));
			
			Tech5Logger.getLogger().info("isAlreadyInitialized ? .... " + isAlreadyInitialized);
			if (isAlreadyInitialized) {
				Tech5Logger.getLogger().info("SDKs are Already initialized !!!");
				return sdkInfo;
			} else {
				System.out.println("the sdk is not initalized here !!!!!  .... ");
				Tech5Logger.getLogger().info("the sdk is not initalized here !!!!!  .... ");
			}
			
			// Any value other than false, in any case, enables face loading, and so does a missing
			// property. loadFace is set before the engines load, so it stays true if loading then
			// throws.
			if ("false".equalsIgnoreCase(prop.getProperty("loadFace", "true"))) {
				Tech5Logger.getLogger().info("face sdk loading is disabled ... " + prop.getProperty("loadFace"));
			} else {
				
				loadFace = true;
				
				tcConfig = new TemplateExtractorConfig();

				// Each extractor setting below is taken first from initParams, then from the
				// trimmed property, then from the default. initParams values are not trimmed, so
				// surrounding spaces make the parse throw and init return null.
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
					tcConfig.FaceDetectorVersion = Integer
							.parseInt(prop.getProperty("FaceDetectorVersion", "200").trim());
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

				// This setting has no default: unless initParams or config.properties supplies it,
				// trim throws and init returns null.
				if (initParams != null && initParams.get("RemoteLicensingCachePath") != null) {
					tcConfig.RemoteLicensingCachePath = initParams.get("RemoteLicensingCachePath");
				} else {
					tcConfig.RemoteLicensingCachePath = prop.getProperty("RemoteLicensingCachePath").trim();
				}

				if (initParams != null && initParams.get("RemoteLicensingToken") != null) {
					tcConfig.RemoteLicensingToken = initParams.get("RemoteLicensingToken");
				} else {
					tcConfig.RemoteLicensingToken = prop.getProperty("RemoteLicensingToken",
							"YOUR_REMOTE_LICENSING_TOKEN").trim();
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
					tcConfig.UseRedEyesChecker = Boolean
							.parseBoolean(prop.getProperty("UseRedEyesChecker", "true").trim());
				}

				if (initParams != null && initParams.get("UseRemoteLicensing") != null) {
					tcConfig.UseRemoteLicensing = Boolean.parseBoolean(initParams.get("UseRemoteLicensing"));
				} else {
					tcConfig.UseRemoteLicensing = Boolean
							.parseBoolean(prop.getProperty("UseRemoteLicensing", "true").trim());
				}

				if (initParams != null && initParams.get("UseRotationChecker") != null) {
					tcConfig.UseRotationChecker = Boolean.parseBoolean(initParams.get("UseRotationChecker"));
				} else {
					tcConfig.UseRotationChecker = Boolean
							.parseBoolean(prop.getProperty("UseRotationChecker", "true").trim());
				}

				// checkQuality and extractTemplate use this static handle for face segments, so it
				// must be created and initialised before either of them runs.
				t5TemplateCreator = FaceSDKFactory.CreateTemplateExtractor();

				t5TemplateCreator.Init(tcConfig);

				Tech5Logger.getLogger().info("face template creator loaded successfully !!! ");

				mConfig = new TemplateMatcherConfig();

				// Matcher keys carry an m prefix, so mBuilderVersion is read separately from the
				// extractor's BuilderVersion.
				if (initParams != null && initParams.get("mBuilderVersion") != null) {
					mConfig.BuilderVersion = Integer.parseInt(initParams.get("mBuilderVersion"));
				} else {
					mConfig.BuilderVersion = Integer.parseInt(prop.getProperty("mBuilderVersion", "105").trim());
				}

				if (initParams != null && initParams.get("mMatcherFirListHint") != null) {
					mConfig.MatcherFirListHint = Integer.parseInt(initParams.get("mMatcherFirListHint"));
				} else {
					mConfig.MatcherFirListHint = Integer
							.parseInt(prop.getProperty("mMatcherFirListHint", "100000").trim());
				}

				if (initParams != null && initParams.get("mMatcherTableCode") != null) {
					mConfig.MatcherTableCode = initParams.get("mMatcherTableCode");
				} else {
					mConfig.MatcherTableCode = prop.getProperty("mMatcherTableCode", "gn").trim();
				}

				t5TemplateMatcher = FaceSDKFactory.CreateTemplateMatcher();
				t5TemplateMatcher.Init(mConfig);

				Tech5Logger.getLogger().info("face matcher loaded successfully !!! ");
			}
			
			// Iris loading runs only after face loading finished without throwing. initSDK is
			// called first for the template creator and then for the matcher, as the logs state; a
			// non-zero code from either throws, and the outer catch turns that into a null return.
			if ("false".equalsIgnoreCase(prop.getProperty("loadIris", "true"))) {
				Tech5Logger.getLogger().info("iris sdk loading is disabled.... " + prop.getProperty("loadIris"));
			} else {
				loadIris = true;
				int retValue = T5Iris.initSDK(1, 0);
				Tech5Logger.getLogger().info("IRIS SDK init retValue ::: " + retValue);

				if (retValue == 0) {
					
					Tech5Logger.getLogger().info("IRIS template creator loaded successfully !!!");
				} else {
					
					Tech5Logger.getLogger().info("IRIS template creator failed to init !!!");
					throw (new Exception("IRIS sdk TemplateCreator init failed !!!"));
				}

				retValue = T5Iris.initSDK(0, 0);
				Tech5Logger.getLogger().info("IRIS SDK Matcher init retValue ::: " + retValue);

				if (retValue == 0) {
					Tech5Logger.getLogger().info("IRIS matcher loaded successfully !!! ");
				} else {
					Tech5Logger.getLogger().info("IRIS Matcher failed to init !!!");
					throw (new Exception("IRIS sdk matcher init failed !!!"));
				}
			}
			
			// Finger loading has its own catch: a failure here is only logged, init still sets
			// isAlreadyInitialized and returns sdkInfo, and loadFinger stays true.
			try {
				if ("false".equalsIgnoreCase(prop.getProperty("loadFinger", "true"))) {
					Tech5Logger.getLogger().info("finger sdk loading is disabled.... " + prop.getProperty("loadFinger"));
				} else {
					loadFinger = true;
					client = new T5FingerClient();

					boolean resClient = client.initSDK();

					if (!resClient) {
						throw (new Exception("finger sdk init failed !!!"));
					}

					// The license comes only from fingerToken in config.properties; its return
					// code is logged and not checked.
					int sValue = client.setLicense(prop.getProperty("fingerToken"));
					Tech5Logger.getLogger().info("finger license retValue !!! " + sValue);

					if (!resClient) {
						throw (new Exception("finger sdk init failed !!!"));
					}

					Tech5Logger.getLogger().info("Tech5 finger license is valid !!! " + client.getVersion());

					// Fixed search parameters are set once here, and the return code is only
					// logged.
					SearchParams m_param = new SearchParams();
					m_param.searchSpeed = 3;
					m_param.maxAngle = 50;
					m_param.maxDisp = 50;

					int retVal = client.setSearchParams(m_param);
					Tech5Logger.getLogger().info("set search params ::: " + retVal);
					
					Tech5Logger.getLogger().info("Tech5 finger SDK loaded successfully !!! ");
				}

			} catch (Exception e) {
				Tech5Logger.getLogger().log(Level.SEVERE, "exception in init method :: finger : ", e);
				e.printStackTrace();
			}
			
			// Reached even when finger loading failed, but only after face and iris loading
			// passed.
			isAlreadyInitialized = true;

		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("exception here !!!");
			Tech5Logger.getLogger().info("exception in init .... " + e.toString());
			// Clearing sdkInfo lets the next init call start over, but engines that loaded before
			// the failure stay in their static fields. The exception text is also written to
			// exception.txt in the working directory, replacing any earlier file of that name.
			sdkInfo = null;
			try {
				Files.write(new File("exception.txt").toPath(), e.toString().getBytes());
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		} finally {
			System.out.println("in finally");
			Tech5Logger.getLogger().info("end of init .... ");
		}

		return sdkInfo;
	}

	/**
	 * Compares one probe record with each gallery record and returns one MatchDecision per gallery
	 * record, in gallery order. Both sides first go through extractTemplate, which changes BDBs in
	 * place, so it receives RecordCopy.of of each record rather than the caller's record. A
	 * modality is compared only when it is loaded and listed in availableBiometricType. It is
	 * MATCHED if any probe segment reaches the threshold against any gallery segment of that type.
	 */
	@Override
	public Response<MatchDecision[]> match(BiometricRecord probeRecord, BiometricRecord[] biometricRecordsList,
			List<BiometricType> availableBiometricType, Map<String, String> keyValue) {
		Tech5Logger.getLogger().info("-match --------> start --> ");
		
		Response<MatchDecision[]> response = new Response<>();
		ArrayList<MatchDecision> matchDecisionList = new ArrayList<MatchDecision>();
		ArrayList<BiometricRecord> galleryList = new ArrayList<BiometricRecord>();

		List<BIR> probeFace = new ArrayList<>();
		List<BIR> probeFinger = new ArrayList<>();
		List<BIR> probeIris = new ArrayList<>();
		
		// Local copies shadow the fields, so keyValue overrides apply to this call only.
		String faceThreshold = this.faceThreshold;
		String fingerThreshold = this.fingerThreshold;
		String irisThreshold = this.irisThreshold;
		
		if (keyValue != null && !keyValue.isEmpty()) {
			if (keyValue.get("faceThreshold") != null)
				faceThreshold = keyValue.get("faceThreshold");
			if (keyValue.get("fingerThreshold") != null)
				fingerThreshold = keyValue.get("fingerThreshold");
			if (keyValue.get("irisThreshold") != null)
				irisThreshold = keyValue.get("irisThreshold");
		}
		
		Tech5Logger.getLogger().info("-match --------> thresholds are  --> "
				+ " faceThreshold " + faceThreshold
					+ ", fingerThreshold : " + fingerThreshold
						+ ", irisThreshold : " + irisThreshold);
		
		// Converting Probe bytes to Tech5 bytes
		BiometricRecord probeBiometric = extractTemplate(RecordCopy.of(probeRecord), availableBiometricType, keyValue).getResponse();

		int bioCount = 0;
		// Probe segments are grouped by modality; segments of unloaded modalities are dropped and
		// not counted.
		for (BIR bir : probeBiometric.getSegments()) {
			if
(loadFace && BiometricType.FACE.value().equals(String.valueOf(bir.getBdbInfo().getType().get(0).value()))) {
				Tech5Logger.getLogger().info("-match --------> adding face probe --> ");
				probeFace.add(bir);
				bioCount++;
			} else if
(loadFinger && BiometricType.FINGER.value().equals(String.valueOf(bir.getBdbInfo().getType().get(0).value()))) {
				Tech5Logger.getLogger().info("-match --------> adding finger probe --> ");
				probeFinger.add(bir);
				bioCount++;
			} else if
(loadIris && BiometricType.IRIS.value().equals(String.valueOf(bir.getBdbInfo().getType().get(0).value()))) {
				Tech5Logger.getLogger().info("-match --------> adding iris probe --> ");
				probeIris.add(bir);
				bioCount++;
			}
		}

		// With no usable probe segment, no gallery record is processed.
		if (bioCount <= 0) {
			Tech5Logger.getLogger().info("-match ------->> there is no probe data :: " + bioCount + " -- ATTENTION !!");
			response.setResponse(null);
			response.setStatusCode(MosipErrorCodes.MISSING_INPUT_PARAMETER_CODE);
			response.setStatusMessage(MosipErrorCodes.MISSING_INPUT_PARAMETER_DESC);

			return response;
		}
		
		Tech5Logger.getLogger().info("probe face :: " + (probeFace != null ? probeFace.size() : 0));
		Tech5Logger.getLogger().info("probe finger :: " + (probeFinger != null ? probeFinger.size() : 0));
		Tech5Logger.getLogger().info("probe iris :: " + (probeIris != null ? probeIris.size() : 0));

		// converting Gallery bytes to Tech5 bytes
		for (BiometricRecord galleryRecord : biometricRecordsList) {
			galleryList.add(extractTemplate(RecordCopy.of(galleryRecord), availableBiometricType, keyValue).getResponse());
		}

		// Empty only when biometricRecordsList is empty, since every gallery record yields one
		// extracted record.
		if (galleryList != null && galleryList.isEmpty()) {
			Tech5Logger.getLogger()
					.info("-match -------->> there is no gallery data :: " + bioCount + " ATTENTION !!! ");
			response.setResponse(null);
			response.setStatusCode(MosipErrorCodes.MISSING_INPUT_PARAMETER_CODE);
			response.setStatusMessage(MosipErrorCodes.MISSING_INPUT_PARAMETER_DESC);

			return response;
		}
		
		int galleryIndex = 0;
		for (BiometricRecord galleryRecord : galleryList) {
			// galleryIndex goes to the constructor and is set again after the loop, then
			// incremented, so decisions are numbered 0, 1, 2 in gallery order.
			MatchDecision matchDecision = new MatchDecision(galleryIndex);
			Map<BiometricType, Decision> decisions = new HashMap<BiometricType, Decision>();
			Tech5Logger.getLogger().info("no.of segments avaliable in :" + galleryIndex + " :: " + galleryRecord.getSegments().size());
			int segmentCount = 0;
			for (BIR bir : galleryRecord.getSegments()) {
				Tech5Logger.getLogger().info("-match ---->> segment no : " + segmentCount++ + " doing match -->> ");
				
				if (loadFace && BiometricType.FACE.value()
						.equals(String.valueOf(bir.getBdbInfo().getType().get(0).value()))) {
					
					if (probeFace != null && !probeFace.isEmpty() && availableBiometricType != null
							&& availableBiometricType.contains(BiometricType.FACE)) {
						for (BIR probeBir : probeFace) {
							Decision faceDecision = new Decision();
							// Any probe or gallery face BDB of 10 bytes or less aborts the whole
							// match with a missing-input status and no response body; this
							// includes a BDB cleared by extractTemplate.
							if (probeBir != null && probeBir.getBdb() != null && probeBir.getBdb().length > 10
									&& bir != null && bir.getBdb() != null && bir.getBdb().length > 10) {
								

								Tech5Logger.getLogger().info(" probeBir.getBdb().length :: " + probeBir.getBdb().length);
								Tech5Logger.getLogger().info(" bir.getBdb().length :: " + bir.getBdb().length);

								float scoreData = 0;
								try {
									synchronized (this) {
										if (probeBir.getBdb() != null && bir.getBdb() != null) {
											Tech5Logger.getLogger().info("-match --------> before match --> face");
											scoreData = t5TemplateMatcher.Match(probeBir.getBdb(), bir.getBdb());
											
											Tech5Logger.getLogger().info("-match --------> after match --> face ");
										} else {
											Tech5Logger.getLogger().info("-match --------> there is no match data --> ATTENTION");
											faceDecision.setMatch(Match.ERROR);
											decisions.put(BiometricType.FACE, faceDecision);
											response.setStatusCode(MosipErrorCodes.INVALID_INPUT_PARAMETER_CODE);
											response.setStatusMessage(MosipErrorCodes.INVALID_INPUT_PARAMETER_FACE);
											return response;
										}
									}

									Tech5Logger.getLogger().info("Modality : face , score : " + scoreData + " --> "
												+ faceThreshold + " , galleryIndex : " + galleryIndex);
									// Negative scores are clamped to 0 before comparison. With the
									// default threshold 6.0, a score of 6.0 matches and 5.9 does
									// not.
									float score = 0.0f;
									
									if (scoreData < 0.0f) {
										score = 0.0f;
									} else {
										score = scoreData;
									}

									if (score >= Float.parseFloat(faceThreshold)) {
										Tech5Logger.getLogger().info("-match --------> FACE MATCHED --> ");
										faceDecision.setMatch(Match.MATCHED);
										decisions.put(BiometricType.FACE, faceDecision);
									} else {
										Tech5Logger.getLogger().info("-match --------> FACE NOT_MATCHED --> ");
										// NOT_MATCHED is written only while no decision exists, so
										// a MATCHED from an earlier probe or gallery segment
										// survives.
										if (decisions != null && decisions.get(BiometricType.FACE) == null) {
											faceDecision.setMatch(Match.NOT_MATCHED);
											decisions.put(BiometricType.FACE, faceDecision);
										}
									}
								} catch (Exception e) {
									// Any engine error ends the whole match call with an error
									// status. No MatchDecision array is returned, not even for
									// gallery records already decided.
									Tech5Logger.getLogger().log(Level.SEVERE, "exception in Match method :: face : ", e);
									e.printStackTrace();
									faceDecision.setMatch(Match.ERROR);
									decisions.put(BiometricType.FACE, faceDecision);
									response.setStatusCode(MosipErrorCodes.INVALID_INPUT_PARAMETER_CODE);
									response.setStatusMessage(MosipErrorCodes.INVALID_INPUT_PARAMETER_FACE);
									return response;
								}
							} else {
								faceDecision.setMatch(Match.ERROR);
								decisions.put(BiometricType.FACE, faceDecision);
								response.setStatusCode(MosipErrorCodes.MISSING_INPUT_PARAMETER_CODE);
								response.setStatusMessage(MosipErrorCodes.MISSING_INPUT_PARAMETER_FACE);
								return response;
							}
						}
					}

				} else if (loadFinger && BiometricType.FINGER.value().equals(
						String.valueOf(bir.getBdbInfo().getType().get(0).value()))) {
					if (probeFinger != null && !probeFinger.isEmpty() && availableBiometricType != null
							&& availableBiometricType.contains(BiometricType.FINGER)) {
						// One Decision object serves every probe of this gallery segment; once it
						// is stored as MATCHED, later non-matching probes leave it unchanged.
						int probeCounter = 1;
						Decision fingerDecision = new Decision();
						for (BIR probeBir : probeFinger) {
							Tech5Logger.getLogger().info("matching with probe :: " + probeCounter++);
							if (probeBir != null && probeBir.getBdb() != null && probeBir.getBdb().length > 10 && bir != null
									&& bir.getBdb() != null && bir.getBdb().length > 10) {
								try {
									Double similarity = 0.0;
									Double logFAR = 0.0;
									MatchResult[] mr = null;
									int retValue;

									// Both sides must carry the template header. An image left
									// unconverted, for example because its format type was not 7,
									// aborts the call with an invalid-input status.
									if (probeBir.getBdb() != null && bir.getBdb() != null
											&& isValidTemplate(probeBir.getBdb())
											&& isValidTemplate(bir.getBdb())) {
										Tech5Logger.getLogger().info("-match --------> before matching finger --> ");
										retValue = client.matchTemplatesMinex(1, probeBir.getBdb(), bir.getBdb(), similarity,
												logFAR, mr, false);
										
										Tech5Logger.getLogger().info("-match --------> after matching finger --> ");

											Tech5Logger.getLogger().info("match retValue : " + retValue + " similarity : "
													+ similarity + " logFAR : " + logFAR);

										Tech5Logger.getLogger().info("Modality : finger , logFAR : " + logFAR + " --> "
													+ fingerThreshold + " , galleryIndex : " + galleryIndex);
									
										// The value compared is logFAR, not similarity, and it
										// must be at least fingerThreshold.
										if (logFAR >= Float.parseFloat(fingerThreshold)) {
											// good match...
											fingerDecision.setMatch(Match.MATCHED);
											decisions.put(BiometricType.FINGER, fingerDecision);
										} else {
											if (decisions != null && decisions.get(BiometricType.FINGER) == null) {
												fingerDecision.setMatch(Match.NOT_MATCHED);
												decisions.put(BiometricType.FINGER, fingerDecision);
											}
										}

									} else {
										Tech5Logger.getLogger().info("-match --------> ERROR finger --> ATTENTION");
										fingerDecision.setMatch(Match.ERROR);
										decisions.put(BiometricType.FINGER, fingerDecision);
										response.setStatusCode(MosipErrorCodes.INVALID_INPUT_PARAMETER_CODE);
										response.setStatusMessage(MosipErrorCodes.INVALID_INPUT_PARAMETER_FINGER);
										return response;
									}

								} catch (Exception e) {
									Tech5Logger.getLogger().log(Level.SEVERE, "exception in Match method :: finger : ", e);
									e.printStackTrace();
									fingerDecision.setMatch(Match.ERROR);
									decisions.put(BiometricType.FINGER, fingerDecision);
									response.setStatusCode(MosipErrorCodes.INVALID_INPUT_PARAMETER_CODE);
									response.setStatusMessage(MosipErrorCodes.INVALID_INPUT_PARAMETER_FINGER);
									return response;
								}
							} else {
								Tech5Logger.getLogger().info("-match --------> ERROR in finger --> MISSING ..");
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

					if (probeIris != null && !probeIris.isEmpty() && availableBiometricType != null
							&& availableBiometricType.contains(BiometricType.IRIS)) {

						Tech5Logger.getLogger().info("-match --------> matching iris --> ");
						for (BIR probeBir : probeIris) {
							Decision irisDecision = new Decision();
							if (probeBir != null && probeBir.getBdb() != null && probeBir.getBdb().length > 10
									&& bir != null && bir.getBdb() != null && bir.getBdb().length > 10) {
								double scoreData = 0;
								try {
									synchronized (this) {
										if (probeBir.getBdb() != null && bir.getBdb() != null) {
											// With writeFiles true, both iris templates are dumped
											// to ./extracted before matching; an IOException here
											// is caught below and ends the call with an iris
											// error.
											if (Boolean.parseBoolean(prop.getProperty("writeFiles", "false"))) {
												Files.write(new File("./extracted/" + System.currentTimeMillis() + "_probe.iris")
													.toPath(), probeBir.getBdb());

												Files.write(
													new File("./extracted/" + System.currentTimeMillis() + "_gallery.iris")
															.toPath(),
													bir.getBdb());
											}
										
											Tech5Logger.getLogger().info("-match --------> before matching iris --> ");
											scoreData = T5Iris.verifyIrisTemplates(probeBir.getBdb(), bir.getBdb(), null,
													null);
											
											Tech5Logger.getLogger().info("-match --------> after matching iris --> ");
										} else {
											Tech5Logger.getLogger().info("-match --------> bdb is null here --> ATTENTION");
											irisDecision.setMatch(Match.ERROR);
											decisions.put(BiometricType.IRIS, irisDecision);
											response.setStatusCode(MosipErrorCodes.INVALID_INPUT_PARAMETER_CODE);
											response.setStatusMessage(MosipErrorCodes.INVALID_INPUT_PARAMETER_IRIS);
											return response;
										}
									}

									Tech5Logger.getLogger().info("Modality : iris , score : " + scoreData + " --> "
											+ irisThreshold + " , galleryIndex : " + galleryIndex);
									
									// Unlike the face score, the iris score is not clamped, so a
									// negative value simply fails the threshold.
									if (scoreData >= Double.parseDouble(irisThreshold)) {
										Tech5Logger.getLogger().info("-match --------> IRIS MATCHED --> ");
										irisDecision.setMatch(Match.MATCHED);
										decisions.put(BiometricType.IRIS, irisDecision);
									} else {
										Tech5Logger.getLogger().info("-match --------> IRIS NOT_MATCHED --> ");
										if (decisions != null && decisions.get(BiometricType.IRIS) == null) {
											irisDecision.setMatch(Match.NOT_MATCHED);
											decisions.put(BiometricType.IRIS, irisDecision);
										}
									}
								} catch (Exception e) {
									Tech5Logger.getLogger().log(Level.SEVERE, "exception in Match method :: iris : ", e);
									e.printStackTrace();
									irisDecision.setMatch(Match.ERROR);
									decisions.put(BiometricType.IRIS, irisDecision);
									response.setStatusCode(MosipErrorCodes.INVALID_INPUT_PARAMETER_CODE);
									response.setStatusMessage(MosipErrorCodes.INVALID_INPUT_PARAMETER_IRIS);
									return response;
								}
							} else {
								Tech5Logger.getLogger().info("-match --------> IRIS MISSING PARAM ERROR --> ");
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

			Tech5Logger.getLogger().info("match decision for gallery index " + galleryIndex + " ::: " + decisions);
			// A gallery record with no compared segment gets an empty decisions map, not an error.
			matchDecision.setDecisions(decisions);
			matchDecision.setGalleryIndex(galleryIndex++);

			matchDecisionList.add(matchDecision);
		}

		// toArray fills the pre-sized array and keeps gallery order.
		MatchDecision[] matchDecs = new MatchDecision[matchDecisionList.size()];
		matchDecs = matchDecisionList.toArray(matchDecs);

		// Dumps the decisions' Arrays.toString to ./extracted, in the same way as the dump in
		// extractTemplate.
		if (Boolean.parseBoolean(prop.getProperty("writeFiles", "false"))) {
			try {
				Files.write(new File("./extracted/" + System.currentTimeMillis() + "_matchResponse.txt").toPath(),
						Arrays.toString(matchDecs).getBytes());
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		response.setResponse(matchDecs);
		response.setStatusCode(MosipErrorCodes.SUCCESS_CODE);
		response.setStatusMessage(MosipErrorCodes.SUCCESS_DESC);

		Tech5Logger.getLogger().info("-match --------> response sent --> ");

		return response;
	}

	/**
	 * Returns the bytes from the first of three fixed hex markers, tried in order, to the end of
	 * the input, or the whole input when no marker is present. The input is rendered as upper-case
	 * hex. BigInteger(1, …) drops leading zero bytes, so offsets count from the first non-zero
	 * byte, and %040x pads short inputs to 40 digits. index counts hex digits, so the byte offset
	 * is index / 2: a marker at index 20 starts 10 bytes in.
	 */
	public static byte[] extractDataFromBDB(byte[] bdbBytes) throws IOException, DecoderException {
		String hex = String.format("%040x", new BigInteger(1, bdbBytes)).toUpperCase();

		int index = -1;

		// One timestamp names every dump of this call, so the raw input and the cut image share a
		// file name stem.
		long filename = System.currentTimeMillis();
		if (Boolean.parseBoolean(prop.getProperty("writeFiles", "false"))) {
			Files.write(new File("./extracted/" + filename + ".dat").toPath(),
					bdbBytes);
		}

		boolean isImage = false;

		// Markers are tried in a fixed order; the first one found anywhere wins, even if a later
		// marker occurs earlier in the data.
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
			String imageHex = hex.substring(index, hex.length());

			Tech5Logger.getLogger().info("index is : " + index + " actual length is :: " + ((index) / 2));
			// Decoding runs from the marker to the end of the data. An odd index would leave an
			// odd number of digits, which decodeHex rejects with a DecoderException.
			bytes = Hex.decodeHex(imageHex.toCharArray());

			if (Boolean.parseBoolean(prop.getProperty("writeFiles", "false"))) {
				Files.write(new File("./extracted/" + filename + ".jp2").toPath(),
						bytes);
			}
			Tech5Logger.getLogger().info("before sending extracted bytes..");
			return bytes;
		}

		if (Boolean.parseBoolean(prop.getProperty("writeFiles", "false"))) {
			Files.write(new File("./extracted/" + filename + "_template.tmpl").toPath(),
				bdbBytes);
		}

		// Data without a marker is returned unchanged, as the same array object as the input.
		return bdbBytes;
	}

	/**
	 * True when the upper-case hex of the data starts with the three-byte header 464D52, which
	 * callers read as an already built finger template. Leading zero bytes vanish in the
	 * BigInteger conversion, so data with zeros before that header also passes. With writeFiles
	 * true, the data is dumped under a name that shows the outcome.
	 */
	public static boolean isValidTemplate(byte[] bdbBytes) throws IOException, DecoderException {
		String hex = String.format("%040x", new BigInteger(1, bdbBytes)).toUpperCase();

		if (hex.startsWith("464D52")) {
			if (Boolean.parseBoolean(prop.getProperty("writeFiles", "false"))) {
				Files.write(new File("./extracted/" + System.currentTimeMillis() + "_valid.templ").toPath(),
						bdbBytes);
			}
			return true;
		}

		if (Boolean.parseBoolean(prop.getProperty("writeFiles", "false"))) {
			Files.write(new File("./extracted/" + System.currentTimeMillis() + "_notValid.templ").toPath(), bdbBytes);
		}
		return false;
	}

	/**
	 * No segmentation is offered; callers always receive null.
	 */
	@Override
	public Response<BiometricRecord> segment(BiometricRecord birData, List<BiometricType> bioType,
			Map<String, String> params) {
		return null;
	}

	/**
	 * Logistic map of an integer score onto the range 0 to 100, centred at 5: 100 / (1 + e^(5 -
	 * x)). For example, 5 gives 50, 10 gives about 99.33 and 0 gives about 0.67.
	 */
	public static double getScaledScore(int logFARScore) {
		double scoreVal = 1 / (1 + Math.exp(-logFARScore + 5));
		scoreVal *= 100; 
		return scoreVal;
	}
}
