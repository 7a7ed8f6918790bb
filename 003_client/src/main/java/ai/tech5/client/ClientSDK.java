/*
 * Implements the IBioApi biometric interface for face, finger and iris by wrapping three vendor
 * SDKs held in static fields. A static block reads config.properties and creates the ./extracted
 * folder. init must then run once: it reads settings, builds the face extractor and matcher,
 * starts the iris engine and licenses the finger client, and it sets the loadFace, loadIris and
 * loadFinger flags that checkQuality, extractTemplate and match test before touching a modality.
 * checkQuality and extractTemplate walk the segments of a record, cut each biometric data block
 * down to its image with extractDataFromBDB and hand it to the SDK for that modality. match turns
 * copies of the probe and of each gallery record into templates through extractTemplate, then
 * compares segments of the same modality against string thresholds. When the writeFiles property
 * is true, inputs and results are also written into ./extracted.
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

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;

/**
 * All SDK handles, flags, settings and the init result are static, so every instance of this class
 * shares one loaded set of engines and one SDKInfo. The synchronized blocks lock only the instance
 * they run in.
 */
public class ClientSDK implements IBioApi {

	/**
	 * Reported as the API version inside the SDKInfo that init builds.
	 */
	private static final String API_VERSION = "0.9";
	/**
	 * Default match thresholds, kept as strings and parsed inside match with Float.parseFloat or
	 * Double.parseDouble. A keyValue entry with the same name replaces one of them for a single
	 * call. A value that does not parse is caught in the matching try, so that modality ends in
	 * its error branch.
	 */
	private String irisThreshold="6.0";
	private String fingerThreshold="6.0";
	private String faceThreshold ="6.0";
	
	/**
	 * Non-null only after init has built it without an exception being thrown yet. Later init
	 * calls return it unchanged, and an exception during face or iris loading resets it to null.
	 */
	public static SDKInfo sdkInfo=null;
	
	/**
	 * Face matcher and extractor settings filled by init, each key taken from initParams first and
	 * from config.properties otherwise.
	 */
	public static TemplateMatcherConfig mConfig = null;
    public static TemplateExtractorConfig tcConfig = null;
    
    public static T5Iris irisTc= null;
    
    public static T5Iris irisMatcher = null;

    
    /**
     * Set only when the whole init try block completes. init checks it after rebuilding sdkInfo
     * and skips every SDK load when it is already true.
     */
    public static boolean isAlreadyInitialized = false;
    
    /**
     * Finger engine created and licensed by init. checkQuality, extractTemplate and match call it
     * without any lock.
     */
    public static T5FingerClient client=null;

    
    public static InputStream input = null;
	/**
	 * Settings read once by the static block from config.properties in the working directory. When
	 * that file cannot be read, the object stays empty and each lookup that supplies a default
	 * returns that default.
	 */
	public static Properties prop = null;
   
    
    /**
     * Set to true by init when the SDK for that modality is loaded. While a flag is false,
     * checkQuality, extractTemplate and match pass over segments of that modality: a finger
     * segment then gets no quality score, no template and no decision.
     */
    public static boolean loadFace=false;
    public static boolean loadFinger=false;
    public static boolean loadIris=false;

    
    /**
     * Face engine handles built in init. Every call into them in this class is wrapped in
     * synchronized (this).
     */
    private static IFaceSDKTemplateMatcher t5TemplateMatcher = null;
    private static IFaceSDKTemplateExtractor t5TemplateCreator = null;
 
	 
    static {
    	// Created up front because every writeFiles dump goes below ./extracted, and Files.write
    	// does not create missing parent folders.
    	File f= new File("./extracted");
    	if (!f.exists()) {
    		f.mkdirs();
    	}
    	prop = new Properties();
		 
		// A read failure is only logged. Class loading goes on with an empty prop rather than
		// stopping.
		try (InputStream in = new FileInputStream("config.properties")) {
			 input = in;
    		prop.load(input);

		} catch (IOException e1) {
			e1.printStackTrace();
			System.out.println("exception : "+e1);
		}
	}
    
	@Override
	public Response<QualityCheck> checkQuality(BiometricRecord birData, List<BiometricType> bioType,
			Map<String, String> params) {
        // Locale.ROOT fixes the decimal separator to a dot, so the two-decimal strings it produces
        // can be read back by Float.parseFloat. A locale using a comma would make that parse
        // throw. Example: 87.456 formats to "87.46".
        DecimalFormat df=new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.ROOT));
		System.out.println("start of checkQuality method ---------->");
		Response<QualityCheck> response =new Response<>();
		QualityCheck qualityCheck = new QualityCheck();
		// Keyed by modality, so when a record has several segments of one modality, only the score
		// of the last one processed remains. analyticsInfo is returned empty.
		Map<BiometricType, QualityScore> scores= new HashMap<>();
		Map<String, String> analyticsInfo= new HashMap<>();
		
		ArrayList<CreateFaceTemplateResult> faceTemplateResults = null;
		// Segments are handled in order, and the first failure returns at once, dropping the
		// scores gathered for earlier segments. A segment's modality is read from the first entry
		// of its BDB info type list.
		for (BIR bir : birData.getSegments()) {
			String mosipBDBType = String.valueOf(bir.getBdbInfo().getType().get(0).value());
			System.out.println("checkQuality --------> bdbType : "+mosipBDBType );
				if (loadFace && mosipBDBType.equalsIgnoreCase(BiometricType.FACE.value())) {
				System.out.println("start of FaceSDK :: checkQuality ---------->");
				try {
					// A missing BDB, or one of 10 bytes or fewer, counts as a failed quality check
					// rather than invalid input. The iris and finger branches apply the same test.
					if(bir.getBdb()==null || bir.getBdb().length <=10){
						System.out.println("-checkQuality --------> in else quality failed : for "+mosipBDBType );
						response.setResponse(null);
						response.setStatusCode(MosipErrorCodes.QUALITY_CHECK_FAILED_CODE);
						response.setStatusMessage(MosipErrorCodes.QUALITY_CHECK_FAILED_DESC);
						return response;
					}
					synchronized (this) {

					// The face SDK builds a template and returns per-face measures. Only the first
					// result is used for quality, and the template itself is discarded here.
					faceTemplateResults = t5TemplateCreator.CreateFaceTemplate(extractDataFromBDB(bir.getBdb()));
					
					float quality = 0.f;

                    if (faceTemplateResults != null && !faceTemplateResults.isEmpty()) {
                        // Quality comes from rotation only when occlusion is below 0.99 and both
                        // blur and overexposure are below 0.80; otherwise it is fixed at 20.
                        // Example: Rotation 0.12 gives 100 - 12 = 88, stored as 85.00 after the
                        // subtraction below. A null or empty result leaves quality at 0, stored as
                        // -3.00.
                        if ((faceTemplateResults.get(0).Occlusion < 0.99) && (faceTemplateResults.get(0).Blur < 0.80) && (faceTemplateResults.get(0).Overexposure < 0.80)) {
                            quality = (100 - (faceTemplateResults.get(0).Rotation * 100));
                            System.out.println("quality -- RValue :: "+faceTemplateResults.get(0).Rotation+" now quality : "+quality);
                        } else {
                            quality = 20.0f;
                        }
                    }
                    System.out.println("quality value from face sdk :: "+quality);
                
					QualityScore qualityScore=new QualityScore();
					// Every modality's score is lowered by 3 and rounded to two decimals through
					// df before it is stored.
					qualityScore.setScore(Float.parseFloat(df.format( quality-3)));
					scores.put(BiometricType.FACE, qualityScore);
					System.out.println("face : final score is  ::: ---->>> " +qualityScore.getScore());
					}

				} catch (Exception e) {
					// Any exception from face processing, runtime ones included, is reported as
					// invalid face input and ends the call.
					System.out.println("exception in quality method :: face : " +e);
					e.printStackTrace();
					response.setResponse(null);
					response.setStatusCode(MosipErrorCodes.INVALID_INPUT_PARAMETER_CODE);
					response.setStatusMessage(MosipErrorCodes.INVALID_INPUT_PARAMETER_FACE);
					return response;
				}
				
			} else if (loadIris && mosipBDBType.equalsIgnoreCase(BiometricType.IRIS.value())) {
				System.out.println("start of IrisSDK :: checkQuality --------->");
				try {
					
					if(bir.getBdb()==null || bir.getBdb().length <=10){
						response.setResponse(null);
						response.setStatusCode(MosipErrorCodes.QUALITY_CHECK_FAILED_CODE);
						response.setStatusMessage(MosipErrorCodes.QUALITY_CHECK_FAILED_DESC);
						return response;
					}
					synchronized (this) {
					
					byte[] irisTemplate = null;
					 String[] quality = new String[2];
					 // The code relies on this call leaving a number string in quality[0], which
					 // is parsed just below. The returned template is not used in quality
					 // checking.
					 irisTemplate = T5Iris.createIrisTemplate(extractDataFromBDB(bir.getBdb()), quality,0);
					
						QualityScore qualityScore=new QualityScore();

					// The float is truncated to an int before scaling. Example: a quality of 9.7
					// becomes 9, scales to about 98.20, and is stored as 95.20.
					double score = getScaledScore((int) Float.parseFloat(quality[0]));

					qualityScore.setScore(Float.parseFloat(df.format( score-3)));
					scores.put(BiometricType.IRIS, qualityScore);
					System.out.println("Iris : final score is  ::: ---->>> " +qualityScore.getScore());
					}
					
				} catch (IOException | DecoderException e) {
					// Only IOException and DecoderException are caught here. A runtime exception,
					// such as a failed parse of quality[0], leaves checkQuality uncaught.
					e.printStackTrace();
					System.out.println("exception in quality method :: iris : " +e);
					response.setResponse(null);
					response.setStatusCode(MosipErrorCodes.INVALID_INPUT_PARAMETER_CODE);
					response.setStatusMessage(MosipErrorCodes.INVALID_INPUT_PARAMETER_IRIS);
					return response;
				}
				
			} else if (loadFinger && mosipBDBType.equalsIgnoreCase(BiometricType.FINGER.value())) {
				System.out.println(" start of FingerSDK checkQuality ------------------");
				
				byte[] fpTemplateISO = null;
				byte[] extractedBytes = null;

				try {
					if(bir.getBdb()==null || bir.getBdb().length <=10){
						System.out.println("checkQuality --------> failed for : "+mosipBDBType );
						response.setResponse(null);
						response.setStatusCode(MosipErrorCodes.QUALITY_CHECK_FAILED_CODE);
						response.setStatusMessage(MosipErrorCodes.QUALITY_CHECK_FAILED_DESC);
						return response;
					}
					extractedBytes = extractDataFromBDB(bir.getBdb());
					// A BDB that already holds a finger template, as judged by isValidTemplate, is
					// rejected as invalid input, so quality is checked on finger images only.
					if (isValidTemplate(extractedBytes)) {
						response.setResponse(null);
						response.setStatusCode(MosipErrorCodes.INVALID_INPUT_PARAMETER_CODE);
						response.setStatusMessage(MosipErrorCodes.INVALID_INPUT_PARAMETER_FINGER);
						return response;
					}
					byte[] finalTemplate=null;
				    // The image goes to the finger client as a single ImageData with finger
				    // position 2 and 500 ppi. The client writes into fpTemplateISO, which
				    // allocateTemplateMinex sets up just before.
				    Integer tplSize = new Integer(0);							
					ImageData imageData = new ImageData();
					imageData.m_fingerPos = 2;
					imageData.m_image = extractedBytes;
					imageData.m_ppi = 500;
					Byte quality = new Byte((byte) 0);
					
					// Create finger template
				
					// put fpTemplateISO empty to be filled by createTemplateMinex
					fpTemplateISO = client.allocateTemplateMinex(1, 1);
					// call create template now
					long st= System.currentTimeMillis();
					int retValue = client.createTemplateMinex(1, new ImageData[]{imageData}, fpTemplateISO, new Byte[]{quality},  tplSize , 500);
					System.out.println("checkQuality --------> after to createTemplate for : "+mosipBDBType+" : return code :: "+retValue);
					// On return code 0, the first tplSize bytes are copied into finalTemplate,
					// which checkQuality never returns. The score below is stored whatever the
					// return code.
					if (retValue == 0)
					{
					    System.out.println(" : " + "Tech5 template for finger size = " + tplSize + " and quality = " + quality.doubleValue());

					    finalTemplate = new byte[tplSize];
					    System.arraycopy(fpTemplateISO, 0, finalTemplate, 0, tplSize);
					}
					else
					{
					    System.out.println(" : " + "Tech5 template CREATION FAILED for finger  error " + retValue);
					    fpTemplateISO = null;
					}
					long et= System.currentTimeMillis();
					System.out.println(" : " + "time taken to create template ::: " + (et-st)+" msec");
					
					QualityScore qualityScore=new QualityScore();
					// The finger score is the quality value as a double minus 3, with none of the
					// logistic scaling that iris gets.
					qualityScore.setScore(Float.parseFloat(df.format( quality.doubleValue()-3)));
					scores.put(BiometricType.FINGER, qualityScore);
					System.out.println("Finger : final score is  ::: ---->>> " +qualityScore.getScore());
				} catch (IOException | DecoderException e) {
					e.printStackTrace();
					System.out.println("exception in quality method :: finger : " +e);
					response.setResponse(null);
					response.setStatusCode(MosipErrorCodes.INVALID_INPUT_PARAMETER_CODE);
					response.setStatusMessage(MosipErrorCodes.INVALID_INPUT_PARAMETER_FINGER);
					return response;
				}
					} 
			}
			// Reached only when no segment failed. A record with no segment of a loaded modality
			// gets a success response with an empty score map.
			qualityCheck.setScores(scores);
			qualityCheck.setAnalyticsInfo(analyticsInfo);
			response.setResponse(qualityCheck);
			response.setStatusCode(MosipErrorCodes.SUCCESS_CODE);
			response.setStatusMessage(MosipErrorCodes.SUCCESS_DESC);
			System.out.println("end of checkQuality method --------> response sent --> ");
		return response;
	}

	@Override
	public BiometricRecord convertFormat(BiometricRecord birData, String sourceFormat, String targetFormat, Map<String, String> sourceParams,
			Map<String, String> targetParams, List<BiometricType> modalitiesToConvert) {
		return null;
	}

	/**
	 * Replaces each usable segment's BDB in birData with a template and returns that same birData
	 * object, so the caller's record is changed. Segments keep their BDB unchanged when it is null
	 * or 10 bytes or fewer, when their modality is not loaded, or when their format type does not
	 * fit. The status is success whenever the method returns, even if some templates could not be
	 * made.
	 */
	@Override
	public Response<BiometricRecord> extractTemplate(BiometricRecord birData, List<BiometricType> bioType,
			Map<String, String> params) {
		System.out.println("start of extractTemplate method -------->");
		
		Response<BiometricRecord> response =new Response<>();
		ArrayList<CreateFaceTemplateResult> faceTemplateResults = null;
		
		for (BIR bir : birData.getSegments()) 
		if (bir != null && bir.getBdb() != null && bir.getBdb().length > 10) {
			
		
			// The modality comes from the first entry of the segment's type list, as in
			// checkQuality.
			if (loadFace && BiometricType.FACE.value().equals(String.valueOf(bir.getBdbInfo().getType().get(0).value()))) {
				try {
					// Any format type other than 8, or a null one, leaves the face segment
					// untouched.
					if (bir.getBdbInfo().getFormat().getType()!=null && (8 == (Integer.parseInt(bir.getBdbInfo().getFormat().getType()))) ) {// face format type 8
						
						synchronized (this) {
						
						faceTemplateResults = t5TemplateCreator.CreateFaceTemplate(extractDataFromBDB(bir.getBdb()));
						
						
						if (faceTemplateResults != null && !faceTemplateResults.isEmpty()) {
							// Only the first face's template is kept. With no result the BDB is
							// cleared, and match later reports that segment as missing face input.
							bir.setBdb(faceTemplateResults.get(0).Template);
											
							System.out.println("face template creation success !!! ");
						} else {
							bir.setBdb(null);
							System.out.println("face template creation failed !!! ");
				       }
						}
						
					}
					
				} catch (Exception e) {
					System.out.println("face template creation - exception in extract method :: face : " +e);
					e.printStackTrace();
					// An image whose extraction throws loses its BDB too; a non-numeric format type
					// is no face image and keeps it.
					if (!(e instanceof NumberFormatException)) {
						bir.setBdb(null);
					}
				}
				
			} else if (loadIris && BiometricType.IRIS.value().equals(String.valueOf(bir.getBdbInfo().getType().get(0).value()))) {
				byte[] irisTemplate = null;
				 String[] quality = new String[2];

				try {
					// The format type is parsed inside the try, but the catch takes only
					// IOException and DecoderException, so a non-numeric iris format type throws
					// out of extractTemplate.
					if (bir.getBdbInfo().getFormat().getType()!=null && (9 == (Integer.parseInt(bir.getBdbInfo().getFormat().getType())))) {// iris format type 9
						synchronized (this) {
						
						// The quality array is read only by the log line below.
						irisTemplate = T5Iris.createIrisTemplate(extractDataFromBDB(bir.getBdb()), quality,0);
						
						}
						
						if ( irisTemplate!= null) {
							bir.setBdb(irisTemplate);
							
							System.out.println("iris template creation success !!!  quality value from iris sdk :: "+(long)(Float.parseFloat(quality[0]))+", scaled score is ::: "+getScaledScore((int) Float.parseFloat(quality[0])));

						} else {
							// A null template clears the BDB, while an exception caught below
							// leaves the original image in place.
							bir.setBdb(null);
							System.out.println("iris template creation FAILED !!!  ");

						}
					}
					
				} catch (IOException | DecoderException e) {
					e.printStackTrace();
					System.out.println("exception in extract method :: iris : " +e);
				}
				
			} else if (loadFinger && BiometricType.FINGER.value().equals(String.valueOf(bir.getBdbInfo().getType().get(0).value()))) {
				
				byte[] extractedBytes;

				// This format check runs outside the try, so a non-numeric type throws out of
				// extractTemplate. Any type other than 7 leaves the segment as it is.
				if (bir.getBdbInfo().getFormat().getType()!=null && (7 == (Integer.parseInt(bir.getBdbInfo().getFormat().getType()))))
				{

				try {
					extractedBytes = extractDataFromBDB(bir.getBdb());
					// Bytes that already form a finger template pass through with their BDB
					// unchanged; only images are converted.
					if (!isValidTemplate(extractedBytes)) {
						
						
						byte[] finalTemplate=null;
				
						byte[] fpTemplateISO = null;
						Integer tplSize = new Integer(0);							
						ImageData imageData = new ImageData();
						imageData.m_fingerPos = 2;
						imageData.m_image = extractedBytes;
						imageData.m_ppi = 500;
						Byte quality = new Byte((byte) 0);
			
			// Create finger template
			// put fpTemplateISO empty to be filled by createTemplateMinex
			fpTemplateISO = client.allocateTemplateMinex(1, 1);
			// call create template now
			long st= System.currentTimeMillis();
			// The same template call as in checkQuality, but here the copied bytes become the
			// segment's new BDB.
			int retValue = client.createTemplateMinex(1, new ImageData[]{imageData}, fpTemplateISO, new Byte[]{quality},  tplSize , 500);
						if (retValue == 0)
						{
						    System.out.println(" : " + "Tech5 template for finger size = " + tplSize + " and quality = " + quality.doubleValue());

						    finalTemplate = new byte[tplSize];
						    System.arraycopy(fpTemplateISO, 0, finalTemplate, 0, tplSize);
						}
						else
						{
						    System.out.println(" : " + "Tech5 template CREATION FAILED for finger  error " + retValue);
						    fpTemplateISO = null;
						}
						long et= System.currentTimeMillis();
						System.out.println(" : " + "time taken to create template ::: " + (et-st)+" msec");
						// When the return code was not 0, finalTemplate is still null, so the BDB
						// is cleared and match reports the segment as missing finger input.
						bir.setBdb(finalTemplate);
					}
				} catch (IOException | DecoderException e) {
					e.printStackTrace();
					System.out.println("exception in extract method :: finger : " +e);
				}
		}

		}
		}
		// With writeFiles true, the record's toString output is saved under a millisecond-stamped
		// name. A write failure is only logged and does not change the response.
		if(Boolean.parseBoolean(prop.getProperty("writeFiles", "false")))
		{
		try {
			Files.write(new File("./extracted/"+System.currentTimeMillis()+"_extractTemplateResponse.txt").toPath(), birData.toString().getBytes());
		} catch (IOException e) {
			e.printStackTrace();
		}
		}
		
		response.setResponse(birData);
		response.setStatusCode(MosipErrorCodes.SUCCESS_CODE);
		response.setStatusMessage(MosipErrorCodes.SUCCESS_DESC);
		System.out.println("end of extractTemplate method --------> response sent  --> " );
		return response;	
	}

	/**
	 * Builds the SDKInfo, then loads each SDK unless its load property reads "false". For every
	 * face setting, an initParams entry wins over config.properties, which wins over the default
	 * in code. An exception from face or iris loading ends init with null returned. Finger
	 * failures are caught separately and only logged, and init still completes.
	 */
	@Override
	public SDKInfo init(Map<String, String> initParams) {
		
		// sdkInfo is assigned before any SDK is loaded, and cleared again if loading throws, so a
		// second call returns here only after a first call that did not fail.
		if (sdkInfo !=null)
		{
			System.out.println("sdkInfo is not null... sdk already initialized : "+(initParams != null ? initParams.keySet() : null));
			System.out.println("sdkInfo is not null... sdk already initialized : "+(initParams != null ? initParams.keySet() : null));
		
			return sdkInfo;
		}
	try {
		
		
		System.out.println("start of init method !!! "+(initParams != null ? initParams.keySet() : null));
		System.out.println("start of init method !!! "+(initParams != null ? initParams.keySet() : null));
		
		System.out.println("loading Tech5 sdk -- > Tech5-client-win-prodv1.2-20211125");

		BiometricFunction[] methods = { BiometricFunction.EXTRACT, BiometricFunction.MATCH,
				BiometricFunction.QUALITY_CHECK };
		Map<BiometricFunction, List<BiometricType>> methodsSupported = new HashMap<>();
		for (BiometricFunction f : methods) {
			methodsSupported.put(f,
					Arrays.asList(BiometricType.FACE, BiometricType.FINGER, BiometricType.IRIS));
		}

		// The SDKInfo advertises extract, match and quality check for all three modalities,
		// whether or not the properties later disable some of them.
		sdkInfo = new SDKInfo(API_VERSION, "Tech5-client-win-prodv1.2-20211125", "Tech5", "face,finger,iris");
		sdkInfo.setSupportedMethods(methodsSupported);
		sdkInfo.setSupportedModalities(
				Arrays.asList(BiometricType.FACE, BiometricType.FINGER, BiometricType.IRIS));
		
		
		System.out.println("load face sdk ? .... "+prop.getProperty("loadFace") );
		System.out.println("load finger sdk ? .... "+prop.getProperty("loadFinger") );
		System.out.println("load iris sdk ? .... "+prop.getProperty("loadIris") );
		System.out.println("isAlreadyInitialized ? .... "+isAlreadyInitialized );
		
	// When an earlier pass already loaded the SDKs, only the rebuilt sdkInfo is returned and no
	// engine is touched.
	if(isAlreadyInitialized) {
		System.out.println("SDKs are Already initialized !!!");
		return sdkInfo;
	}

		System.out.println("the sdk is not initalized yet !!!!!  .... doing init for the first time");
		System.out.println("the sdk is not initalized yet !!!!!  .... doing init for the first time");
		
	// Each modality loads unless its property reads false in any letter case. A missing property
	// counts as true through the "true" default.
	if("false".equalsIgnoreCase(prop.getProperty("loadFace", "true")))
	  {
		System.out.println("face sdk loading is disabled ... "+prop.getProperty("loadFace") );

	  }else{
		
		System.out.println("initalizing faceSDK .... ");

		System.out.println("initalizing faceSDK .... ");

		long faceLoadStart = System.currentTimeMillis();
		
		loadFace=true;
		tcConfig = new TemplateExtractorConfig();
		
		
		// Every setting follows the same rule. An initParams value, when present, is parsed
		// without trimming; otherwise the property or its default is trimmed and parsed. A value
		// that does not parse throws, ending init with null.
		if(initParams != null && initParams.get("AlignmentVersion")!= null ) {
			// values from init params
			tcConfig.AlignmentVersion = Integer.parseInt(initParams.get("AlignmentVersion"));
		  }else{
			//get value from properties
			tcConfig.AlignmentVersion = Integer.parseInt(prop.getProperty("AlignmentVersion", "100").trim());
		  }
		
		if(initParams != null && initParams.get("BuilderVersion")!= null ) {
			// values from init params
			tcConfig.BuilderVersion = Integer.parseInt(initParams.get("BuilderVersion"));
		  }else{
			//get value from properties
			tcConfig.BuilderVersion = Integer.parseInt(prop.getProperty("BuilderVersion", "105").trim());
		  }
		
		
		if(initParams != null && initParams.get("FaceDetectorVersion")!= null ) {
			// values from init params
			tcConfig.FaceDetectorVersion = Integer.parseInt(initParams.get("FaceDetectorVersion"));
		  }else{
			//get value from properties
			tcConfig.FaceDetectorVersion = Integer.parseInt(prop.getProperty("FaceDetectorVersion", "200").trim());
		  }
		
		if(initParams != null && initParams.get("FaceDetectorConfidence")!= null ) {
			// values from init params
			tcConfig.FaceDetectorConfidence = Float.parseFloat(initParams.get("FaceDetectorConfidence"));
		  }else{
			//get value from properties
			tcConfig.FaceDetectorConfidence = Float.parseFloat(prop.getProperty("FaceDetectorConfidence", "0.9f").trim());
		  }
		
		if(initParams != null && initParams.get("AgeGenderVersion")!= null ) {
			// values from init params
			tcConfig.AgeGenderVersion = Integer.parseInt(initParams.get("AgeGenderVersion"));
		  }else{
			//get value from properties
			tcConfig.AgeGenderVersion = Integer.parseInt(prop.getProperty("AgeGenderVersion", "100").trim());
		  }
		
		if(initParams != null && initParams.get("BatchSize")!= null ) {
			// values from init params
			tcConfig.BatchSize = Integer.parseInt(initParams.get("BatchSize"));
		  }else{
			//get value from properties
			tcConfig.BatchSize = Integer.parseInt(prop.getProperty("BatchSize", "1").trim());
		  }
		
		if(initParams != null && initParams.get("ComputeDevice")!= null ) {
			// values from init params
			tcConfig.ComputeDevice = Integer.parseInt(initParams.get("ComputeDevice"));
		  }else{
			//get value from properties
			tcConfig.ComputeDevice = Integer.parseInt(prop.getProperty("ComputeDevice", "-1").trim());
		  }
		
		if(initParams != null && initParams.get("FaceSelectorAlg")!= null ) {
			// values from init params
			tcConfig.FaceSelectorAlg = Integer.parseInt(initParams.get("FaceSelectorAlg"));
		  }else{
			//get value from properties
			tcConfig.FaceSelectorAlg = Integer.parseInt(prop.getProperty("FaceSelectorAlg", "2").trim());
		  }
		
		if(initParams != null && initParams.get("QualityVersion")!= null ) {
			// values from init params
			tcConfig.QualityVersion = Integer.parseInt(initParams.get("QualityVersion"));
		  }else{
			//get value from properties
			tcConfig.QualityVersion = Integer.parseInt(prop.getProperty("QualityVersion", "100").trim());
		  }
		
		if(initParams != null && initParams.get("RemoteLicensingCachePath")!= null ) {
			// values from init params
			tcConfig.RemoteLicensingCachePath = initParams.get("RemoteLicensingCachePath");
		  }else{
			//get value from properties
			tcConfig.RemoteLicensingCachePath = prop.getProperty("RemoteLicensingCachePath").trim();
		  }
		if(initParams != null && initParams.get("RemoteLicensingToken")!= null ) {
			// values from init params
			tcConfig.RemoteLicensingToken = initParams.get("RemoteLicensingToken");
		  }else{
			//get value from properties
			tcConfig.RemoteLicensingToken = prop.getProperty("RemoteLicensingToken", "YOUR_REMOTE_LICENSING_TOKEN").trim();
		  }
		
		
		if(initParams != null && initParams.get("UseBackgroundChecker")!= null ) {
			// values from init params
			tcConfig.UseBackgroundChecker = Boolean.parseBoolean(initParams.get("UseBackgroundChecker"));
		  }else{
			//get value from properties
			tcConfig.UseBackgroundChecker = Boolean.parseBoolean(prop.getProperty("UseBackgroundChecker", "true").trim());
		  }
		
		
		if(initParams != null && initParams.get("UseBlurChecker")!= null ) {
			// values from init params
			tcConfig.UseBlurChecker = Boolean.parseBoolean(initParams.get("UseBlurChecker"));
		  }else{
			//get value from properties
			tcConfig.UseBlurChecker = Boolean.parseBoolean(prop.getProperty("UseBlurChecker", "true").trim());
		  }
		
		
		if(initParams != null && initParams.get("UseFaceColorChecker")!= null ) {
			// values from init params
			tcConfig.UseFaceColorChecker = Boolean.parseBoolean(initParams.get("UseFaceColorChecker"));
		  }else{
			//get value from properties
			tcConfig.UseFaceColorChecker = Boolean.parseBoolean(prop.getProperty("UseFaceColorChecker", "true").trim());
		  }
		
		
		if(initParams != null && initParams.get("UseGlassesSmileOcclusionChecker")!= null ) {
			// values from init params
			tcConfig.UseGlassesSmileOcclusionChecker = Boolean.parseBoolean(initParams.get("UseGlassesSmileOcclusionChecker"));
		  }else{
			//get value from properties
			tcConfig.UseGlassesSmileOcclusionChecker = Boolean.parseBoolean(prop.getProperty("UseGlassesSmileOcclusionChecker", "true").trim());
		  }
		
		if(initParams != null && initParams.get("UseHotSpotsChecker")!= null ) {
			// values from init params
			tcConfig.UseHotSpotsChecker = Boolean.parseBoolean(initParams.get("UseHotSpotsChecker"));
		  }else{
			//get value from properties
			tcConfig.UseHotSpotsChecker = Boolean.parseBoolean(prop.getProperty("UseHotSpotsChecker", "true").trim());
		  }
		
		if(initParams != null && initParams.get("UseMaskChecker")!= null ) {
			// values from init params
			tcConfig.UseMaskChecker = Boolean.parseBoolean(initParams.get("UseMaskChecker"));
		  }else{
			//get value from properties
			tcConfig.UseMaskChecker = Boolean.parseBoolean(prop.getProperty("UseMaskChecker", "true").trim());
		  }
		
		
		if(initParams != null && initParams.get("UseOverexposureChecker")!= null ) {
			// values from init params
			tcConfig.UseOverexposureChecker = Boolean.parseBoolean(initParams.get("UseOverexposureChecker"));
		  }else{
			//get value from properties
			tcConfig.UseOverexposureChecker = Boolean.parseBoolean(prop.getProperty("UseOverexposureChecker", "true").trim());
		  }
		
		
		if(initParams != null && initParams.get("UseRedEyesChecker")!= null ) {
			// values from init params
			tcConfig.UseRedEyesChecker = Boolean.parseBoolean(initParams.get("UseRedEyesChecker"));
		  }else{
			//get value from properties
			tcConfig.UseRedEyesChecker = Boolean.parseBoolean(prop.getProperty("UseRedEyesChecker", "true").trim());
		  }
		
		if(initParams != null && initParams.get("UseRemoteLicensing")!= null ) {
			// values from init params
			tcConfig.UseRemoteLicensing = Boolean.parseBoolean(initParams.get("UseRemoteLicensing"));
		  }else{
			//get value from properties
			tcConfig.UseRemoteLicensing = Boolean.parseBoolean(prop.getProperty("UseRemoteLicensing", "true").trim());
		  }
		
		
		if(initParams != null && initParams.get("UseRotationChecker")!= null ) {
			// values from init params
			tcConfig.UseRotationChecker = Boolean.parseBoolean(initParams.get("UseRotationChecker"));
		  }else{
			//get value from properties
			tcConfig.UseRotationChecker = Boolean.parseBoolean(prop.getProperty("UseRotationChecker", "true").trim());
		  }
		
		
		// The extractor must be created and given tcConfig through Init before checkQuality or
		// extractTemplate can use it for faces.
		t5TemplateCreator = FaceSDKFactory.CreateTemplateExtractor();
		t5TemplateCreator.Init(tcConfig);
		
		System.out.println("face template creator loaded successfully !!! ");
		System.out.println("face template creator loaded successfully !!! ");
		
		long faceExtractorLoaded = System.currentTimeMillis();
		System.out.println("time taken to load -face template creator -- "+(faceExtractorLoaded-faceLoadStart)+" msec");
		System.out.println("time taken to load -face template creator -- "+(faceExtractorLoaded-faceLoadStart)+" msec");

		mConfig = new TemplateMatcherConfig();

		
		// Matcher keys carry an m prefix, which keeps mBuilderVersion apart from the extractor's
		// BuilderVersion in both initParams and properties.
		if(initParams != null && initParams.get("mBuilderVersion")!= null ) {
			// values from init params
			mConfig.BuilderVersion = Integer.parseInt(initParams.get("mBuilderVersion"));
		  }else{
			//get value from properties
			mConfig.BuilderVersion = Integer.parseInt(prop.getProperty("mBuilderVersion", "105").trim());
		  }
		
		
		if(initParams != null && initParams.get("mMatcherFirListHint")!= null ) {
			// values from init params
			mConfig.MatcherFirListHint  = Integer.parseInt(initParams.get("mMatcherFirListHint"));
		  }else{
			//get value from properties
			mConfig.MatcherFirListHint  = Integer.parseInt(prop.getProperty("mMatcherFirListHint", "100000").trim());
		  }
		
		if(initParams != null && initParams.get("mMatcherTableCode")!= null ) {
			// values from init params
			mConfig.MatcherTableCode = initParams.get("mMatcherTableCode");
		  }else{
			//get value from properties
			mConfig.MatcherTableCode = prop.getProperty("mMatcherTableCode", "gn").trim();
		  }
		
		
		// Built after the extractor and used only by match.
		t5TemplateMatcher = FaceSDKFactory.CreateTemplateMatcher();
		t5TemplateMatcher.Init(mConfig);
		
		System.out.println("face matcher loaded successfully !!! ");
		System.out.println("face matcher loaded successfully !!! ");

		long faceMatcherLoaded = System.currentTimeMillis();
		System.out.println("time taken to load -face matcher -- "+(faceMatcherLoaded-faceExtractorLoaded)+" msec");
		System.out.println("time taken to load -face matcher -- "+(faceMatcherLoaded-faceExtractorLoaded)+" msec");

	  }
		
	  if("false".equalsIgnoreCase(prop.getProperty("loadIris", "true")))
		  {
		  System.out.println("iris sdk loading is disabled.... "+prop.getProperty("loadIris"));
		  }else{

			  System.out.println("Initializing Iris SDK ... ");
			  System.out.println("Initializing Iris SDK ... ");
		 
		  loadIris = true;
		   
			// The iris engine is started twice, first for what the log calls the template creator
			// and then for the matcher. A nonzero return from either throws, and the outer catch
			// turns that into a null result.
			int retValue = T5Iris.initSDK(1, 0);
			System.out.println("IRIS SDK init retValue ::: "+ retValue);
			
	  
			if (retValue != 0) {
				System.out.println("IRIS template creator failed to init !!!");
				throw new Exception("IRIS sdk TemplateCreator init failed !!!");
			} else
				System.out.println("IRIS template creator loaded successfully !!!");
		
		retValue = T5Iris.initSDK(0, 0);
		System.out.println("IRIS SDK Matcher init retValue ::: "+ retValue);
		
		if (retValue != 0) { System.out.println("IRIS Matcher failed to init !!!"); throw new Exception("IRIS sdk matcher init failed !!!");
		}
		else System.out.println("IRIS matcher loaded successfully !!! ");
		
		
		  }
	  
	  // This inner try keeps finger failures, a rejected license included, away from the outer
	  // catch. They are only logged, and isAlreadyInitialized and the returned sdkInfo are then
	  // set just as on success.
	  try {
		  
		  if("false".equalsIgnoreCase(prop.getProperty("loadFinger", "true"))) {
			  System.out.println("finger sdk loading is disabled.... "+prop.getProperty("loadFinger")); }
			  else{
		  
			 System.out.println("Initializing Finger SDK ... ");
			 System.out.println("Initializing Finger SDK ... ");
		  
		  loadFinger=true;
		  client = new T5FingerClient();				
		  boolean resClient = client.initSDK();
		  
		  if(!resClient) throw new Exception("finger sdk init failed !!!");
		  
		  // The license comes only from the fingerToken property, never from initParams. A nonzero
		  // return throws into the inner catch.
		  int sValue= client.setLicense(prop.getProperty("fingerToken"));
		  
		  
		  if(sValue!=0) throw new Exception("finger sdk license failed - return value is :::: "+sValue);
		  System.out.println("finger license retValue !!! "+sValue);
		  
		  
		  if(!resClient)
		  { throw new Exception("finger sdk init failed !!!");
		  }
		  
		  System.out.println("Tech5 finger license is valid !!! "+  client.getVersion());
		  
		  
		  // Search settings are fixed in code, and the return value of setSearchParams is only
		  // logged.
		  SearchParams m_param = new SearchParams();
		  
		  
		  m_param.searchSpeed = 3;
		  
		  
		  m_param.maxAngle = 50;
		  
		  
		  m_param.maxDisp = 50; int retVal = client.setSearchParams(m_param);
		  
		  System.out.println("set search params ::: "+retVal);
		  
		  System.out.println("Tech5 finger SDK loaded successfully !!! ");
		  
		  }
		  
		  }catch(Exception e) {
			  System.out.println("exception in init method :: finger : "+e);
			  e.printStackTrace(); }
		 

	  // Reached only when face and iris loading did not throw, so a failed pass leaves the flag
	  // false and the next init tries again.
	  isAlreadyInitialized=true;

	}
		
		catch(Exception e)
		{	e.printStackTrace();
		System.out.println("exception in init method !!!");	
		System.out.println("exception in init method .... "+e.toString());
		System.out.println("exception in init method .... "+e);
		// Clearing sdkInfo makes this call report failure and lets the next call run the whole
		// load sequence again.
		sdkInfo = null;
		}finally {
			System.out.println("end of init method...");
			System.out.println("end of init method.... ");
		}
	
		return sdkInfo;
	}

	/**
	 * Compares one probe record with each gallery record and returns one MatchDecision per gallery
	 * record, indexed from 0 in list order. A gallery segment is compared with every probe segment
	 * of its modality, provided that modality is loaded and listed in availableBiometricType;
	 * otherwise it gets no decision. Any missing input or failed comparison ends the whole call
	 * with an error status instead of a partial result.
	 */
	@Override
	public Response<MatchDecision[]> match(BiometricRecord inBirData, BiometricRecord[] biometricRecordsList,
			List<BiometricType> availableBiometricType, Map<String, String> keyValue) {
		System.out.println("Starting match method ---->> ");
		Response<MatchDecision[]> response =new Response<>();
		
		ArrayList<MatchDecision> matchDecisionList= new ArrayList<>();
		ArrayList<BiometricRecord> galleryList= new ArrayList<>();
		
		List<BIR> probeFace = new ArrayList<>();
		List<BIR> probeFinger = new ArrayList<>();
		List<BIR> probeIris = new ArrayList<>();
		
		// Thresholds passed in keyValue override the instance fields for this call only.
		String faceThreshold = this.faceThreshold;
		String fingerThreshold = this.fingerThreshold;
		String irisThreshold = this.irisThreshold;
		if(keyValue!=null && !keyValue.isEmpty()) {
			if(keyValue.get("faceThreshold")!=null)
				faceThreshold=keyValue.get("faceThreshold");
			if(keyValue.get("fingerThreshold")!=null)
				fingerThreshold=keyValue.get("fingerThreshold");
			if(keyValue.get("irisThreshold")!=null)
				irisThreshold=keyValue.get("irisThreshold");
		}
		System.out.println("match --------> thresholds are  -->  faceThreshold "+faceThreshold+", fingerThreshold : "+fingerThreshold+", irisThreshold : "+irisThreshold);
		// extractTemplate rewrites the segments of a copy of inBirData in place and returns that
		// copy. The loop below therefore collects templates, not the original images. A segment
		// whose extraction failed now holds a null BDB, and the per-pair checks further down
		// report it as missing input.
		BiometricRecord probeBiometric = extractTemplate( RecordCopy.of(inBirData),availableBiometricType,keyValue).getResponse();
		// Counts probe segments of loaded modalities. The count is also printed in the
		// empty-gallery message below.
		int bioCount = 0;
		 
		for (BIR bir : probeBiometric.getSegments())
		{
		
			if( loadFace && BiometricType.FACE.value().equals(String.valueOf(bir.getBdbInfo().getType().get(0).value())))
		{
				System.out.println("adding face probe in match----> ");
				probeFace.add(bir);
				bioCount++;
		}else if(loadFinger && BiometricType.FINGER.value().equals(String.valueOf(bir.getBdbInfo().getType().get(0).value())))
		{
			System.out.println("adding finger probe in match-----> ");
			probeFinger.add(bir);
			bioCount++;
		}else if(loadIris &&  BiometricType.IRIS.value().equals(String.valueOf(bir.getBdbInfo().getType().get(0).value())))
		{
			System.out.println("adding iris probe in match ----> ");
			probeIris.add(bir);
			bioCount++;
		}
	}
		
		 // A probe with no segment of a loaded modality is rejected before any gallery record is
		 // extracted.
		 if(bioCount <=0)
		{
			System.out.println("match ------->> there is no probe data :: "+bioCount+" -- ATTENTION !!");
			
			response.setResponse(null);
			response.setStatusCode(MosipErrorCodes.MISSING_INPUT_PARAMETER_CODE);
			response.setStatusMessage(MosipErrorCodes.MISSING_INPUT_PARAMETER_DESC);

			return response;
		}
		
		System.out.println("probe face :: "+(probeFace!=null?probeFace.size():0));
		System.out.println("probe finger :: "+(probeFinger!=null?probeFinger.size():0));
		System.out.println("probe iris :: "+(probeIris!=null?probeIris.size():0));
		
		
		// Every gallery record is copied and extracted before matching starts, so the full
		// extraction cost is paid even when matching stops at the first segment.
		for (BiometricRecord galleryRecord : biometricRecordsList) {
			galleryList.add(extractTemplate(RecordCopy.of(galleryRecord), availableBiometricType, keyValue).getResponse());
		}

		 // Reached when biometricRecordsList has no entries.
		 if(galleryList!=null && galleryList.isEmpty())
		{
			 	System.out.println("-match -------->> there is no gallery data :: "+bioCount+" ATTENTION !!! ");
				
				response.setResponse(null);
				response.setStatusCode(MosipErrorCodes.MISSING_INPUT_PARAMETER_CODE);
				response.setStatusMessage(MosipErrorCodes.MISSING_INPUT_PARAMETER_DESC);

				return response;
		}
		
		 int galleryIndex=0;
		for(BiometricRecord galleryRecord: galleryList)
		{
			// The index is the record's position in biometricRecordsList. It is set in the
			// constructor and again before the decision is stored.
			MatchDecision matchDecision = new MatchDecision(galleryIndex);
			Map<BiometricType,Decision> decisions= new HashMap<>();
			
		
		System.out.println("no.of segments avaliable in :"+galleryIndex+" :: "+galleryRecord.getSegments().size());
		int segmentCount= 0; 
		for (BIR bir : galleryRecord.getSegments()) 
		{
			System.out.println("-match ---->> segment no : "+(segmentCount++)	+ " doing match -->> ");
			 
	 		if (loadFace && BiometricType.FACE.value().equals(String.valueOf(bir.getBdbInfo().getType().get(0).value())))
	 		{
					
					// Face decisions are made only when face probes exist and the caller listed
					// FACE in availableBiometricType. A null list means no face decision at all.
					if(probeFace!=null && !probeFace.isEmpty() && availableBiometricType!=null && availableBiometricType.contains(BiometricType.FACE))
					for(BIR probeBir: probeFace)
					{
						
					Decision faceDecision = new Decision();
				
							
						// A probe or gallery BDB that is null or 10 bytes or fewer, for example
						// one cleared by failed face extraction, turns the whole response into a
						// missing-face-input error.
						if (probeBir!=null && probeBir.getBdb() != null && probeBir.getBdb().length > 10 && bir!=null && bir.getBdb() != null && bir.getBdb().length > 10) {
							try {
								 System.out.println(" probeBir.getBdb().length :: "+probeBir.getBdb().length);
								 System.out.println(" bir.getBdb().length :: "+bir.getBdb().length);

								
								 float scoreData  = 0; 
				
								 synchronized (this) {
									 
									 
									 if(probeBir.getBdb()==null || bir.getBdb()==null)
									 {
										    System.out.println("-match --------> there is no match data --> ATTENTION");
									    	faceDecision.setMatch(Match.ERROR);
											decisions.put(BiometricType.FACE, faceDecision);
											response.setStatusCode(MosipErrorCodes.INVALID_INPUT_PARAMETER_CODE);
											response.setStatusMessage(MosipErrorCodes.INVALID_INPUT_PARAMETER_FACE);
											
											 return response;
									 }
									 
									scoreData = t5TemplateMatcher.Match(probeBir.getBdb(), bir.getBdb());  
				                      
								 }
								 
								System.out.println("Modality : face , score : " + scoreData+" --> "+faceThreshold+" , galleryIndex : "+galleryIndex); 
								
								 // Negative scores are clamped to 0 before the threshold test.
								 // Example with the default 6.0: 7.4 gives MATCHED, while -1.2
								 // becomes 0 and gives NOT_MATCHED.
								 float score = (scoreData < 0)?0:scoreData;
								
								if (score >= Float.parseFloat(faceThreshold)) {
									faceDecision.setMatch(Match.MATCHED);
									decisions.put(BiometricType.FACE, faceDecision);
								} 
								else 
								{
									// NOT_MATCHED is written only while no face decision exists
									// yet, so one matching probe is enough. Example: probes
									// scoring 6.5 then 2.0 leave MATCHED; 2.0 then 6.5 also ends
									// at MATCHED, because the later MATCHED replaces the earlier
									// entry.
									if(decisions!=null && decisions.get(BiometricType.FACE)==null) {
									faceDecision.setMatch(Match.NOT_MATCHED);
									decisions.put(BiometricType.FACE, faceDecision);
									}
								}
								
								
							}catch (Exception e)
							{
								// Any exception during face matching, a bad threshold string
								// included, returns at once with an invalid-input status. No
								// response body is set, so the decisions gathered so far are not
								// returned.
								System.out.println("exception in Match method :: face : "+e);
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
					
			}else if (loadFinger && BiometricType.FINGER.value() .equals(String.valueOf(bir.getBdbInfo().getType().get(0).value())))
	 		{
				if(probeFinger!=null && !probeFinger.isEmpty() && availableBiometricType!=null && availableBiometricType.contains(BiometricType.FINGER))
				{
						int probeCounter=1;

						// One Decision object serves all finger probes of this gallery segment,
						// and once it is in the map, later probes can only change it to MATCHED.
						Decision fingerDecision = new Decision();

					for(BIR probeBir: probeFinger)
					{
						System.out.println("matching with probe :: "+probeCounter++);
						
						
						
						if (probeBir != null && probeBir.getBdb() != null && probeBir.getBdb().length > 10 && bir!=null && bir.getBdb() != null && bir.getBdb().length > 10) {
							try{
								Double similarity=0.0;
								Double logFAR=0.0;
								
								MatchResult[] mr = null;
								
								
								// Both sides must start with the finger template marker checked by
								// isValidTemplate. Otherwise the call ends with invalid finger
								// input; for example, an image whose format type was not 7 passes
								// extraction unchanged and lands here.
								if(probeBir.getBdb()!=null && bir.getBdb()!=null && isValidTemplate(probeBir.getBdb()) && isValidTemplate(bir.getBdb()))
								{
								    int retValue = client.matchTemplatesMinex (1, probeBir.getBdb(), bir.getBdb(), similarity, logFAR,  mr,false);
								    System.out.println("match retValue : "+retValue+" similarity : "+similarity+" logFAR : "+logFAR);
							    
								    System.out.println("Modality : finger , logFAR : "+logFAR+" --> "+fingerThreshold+" , galleryIndex : "+galleryIndex);	
									
									// Finger decisions compare logFAR, not similarity, with
									// fingerThreshold. As with face, NOT_MATCHED never replaces an
									// existing decision.
									if (logFAR >= Float.parseFloat(fingerThreshold)) 
									{
										fingerDecision.setMatch(Match.MATCHED);
										decisions.put(BiometricType.FINGER, fingerDecision);
									} 
									else 
									{
									  if(decisions!=null && decisions.get(BiometricType.FINGER)==null) {
										fingerDecision.setMatch(Match.NOT_MATCHED);
										decisions.put(BiometricType.FINGER, fingerDecision);
									
									  }
									}
								}
								else{
									System.out.println("-match --------> ERROR finger --> ATTENTION");

									fingerDecision.setMatch(Match.ERROR);
									decisions.put(BiometricType.FINGER, fingerDecision);
									response.setStatusCode(MosipErrorCodes.INVALID_INPUT_PARAMETER_CODE);
									response.setStatusMessage(MosipErrorCodes.INVALID_INPUT_PARAMETER_FINGER);
									return response;
								}
								
							} catch (Exception e) {
								System.out.println("exception in Match method :: finger : "+e);
								e.printStackTrace();
								fingerDecision.setMatch(Match.ERROR);
								decisions.put(BiometricType.FINGER, fingerDecision);
								
								response.setStatusCode(MosipErrorCodes.INVALID_INPUT_PARAMETER_CODE);
								response.setStatusMessage(MosipErrorCodes.INVALID_INPUT_PARAMETER_FINGER);
								
								return response;
							}
								
						}else {
							// A null or short BDB on either side, for example one cleared when
							// finger template creation returned an error, gives a
							// missing-finger-input status.
							System.out.println("match --------> ERROR in finger --> MISSING ..");

							fingerDecision.setMatch(Match.ERROR);
							decisions.put(BiometricType.FINGER, fingerDecision);
							
							response.setStatusCode(MosipErrorCodes.MISSING_INPUT_PARAMETER_CODE);
							response.setStatusMessage(MosipErrorCodes.MISSING_INPUT_PARAMETER_FINGER);
							
							return response;
						}

	                
					}


				}
				
			}else if (loadIris && BiometricType.IRIS.value().equals(String.valueOf(bir.getBdbInfo().getType().get(0).value())))
	 		{
					// Follows the same per-probe pattern as face, except that the threshold is
					// parsed with Double.parseDouble and negative scores are not clamped.
					if(probeIris!=null && !probeIris.isEmpty() && availableBiometricType!=null && availableBiometricType.contains(BiometricType.IRIS))
					{
					 
						System.out.println("in match IRIS method --> ");
						for(BIR probeBir: probeIris)
						{
							
						Decision irisDecision = new Decision();
								
							if (probeBir!= null && probeBir.getBdb() != null && probeBir.getBdb().length > 10 && bir!=null && bir.getBdb() != null && bir.getBdb().length > 10) {
								try {
									
									 double scoreData = 0; 

									 synchronized (this) {
										 
									 if(probeBir.getBdb()==null || bir.getBdb()==null 
											 )
									 {
										    System.out.println("in IRIS --------> bdb is null here --> ATTENTION");
									    	irisDecision.setMatch(Match.ERROR);
									    	decisions.put(BiometricType.IRIS, irisDecision);
											
									    	response.setStatusCode(MosipErrorCodes.INVALID_INPUT_PARAMETER_CODE);
											response.setStatusMessage(MosipErrorCodes.INVALID_INPUT_PARAMETER_IRIS);
											
											 return response;
									 }

									 // Writes the probe and gallery templates inside the lock
									 // before verification. A write failure lands in the catch
									 // below and ends the call with invalid iris input.
									 if(Boolean.parseBoolean(prop.getProperty("writeFiles", "false"))) {
                                         Files.write(new File("./extracted/"+System.currentTimeMillis()+"_probe.iris").toPath(), probeBir.getBdb());
                                         Files.write(new File("./extracted/"+System.currentTimeMillis()+"_gallery.iris").toPath(), bir.getBdb());
									 }
                                  
									// The two null arguments go straight to the SDK; only the
									// returned score is used.
									scoreData =  T5Iris.verifyIrisTemplates(probeBir.getBdb(), bir.getBdb(), null,  null);

									}
									 
									System.out.println("Modality : iris , score : " + scoreData+" --> "+irisThreshold+" , galleryIndex : "+galleryIndex);
									 
									// Example with the default 6.0: a score of exactly 6.0 is
									// MATCHED, since the test is >=.
									if (scoreData >= Double.parseDouble(irisThreshold) ) 
									{
										irisDecision.setMatch(Match.MATCHED);
										decisions.put(BiometricType.IRIS, irisDecision);
									} 
									else 
									{
										if(decisions!=null && decisions.get(BiometricType.IRIS)==null) {
											irisDecision.setMatch(Match.NOT_MATCHED);
											decisions.put(BiometricType.IRIS, irisDecision);
										}
									}

								} catch (Exception e) {
									System.out.println("exception in Match method :: iris : "+e);
									e.printStackTrace();
									irisDecision.setMatch(Match.ERROR);
									decisions.put(BiometricType.IRIS, irisDecision);
									
									response.setStatusCode(MosipErrorCodes.INVALID_INPUT_PARAMETER_CODE);
									response.setStatusMessage(MosipErrorCodes.INVALID_INPUT_PARAMETER_IRIS);
									
									 return response;
								}	
							} else {
								
								System.out.println("... IRIS MISSING PARAM ERROR --> ");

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
		
		// A gallery record with no comparable segment still gets a MatchDecision, holding an empty
		// map.
		System.out.println("match decision for gallery index "+galleryIndex+" ::: "+ decisions);
		matchDecision.setDecisions(decisions);
		matchDecision.setGalleryIndex(galleryIndex);
		
		matchDecisionList.add(matchDecision);
		galleryIndex++;
		}
		// The array keeps gallery order, so entry i answers gallery record i.
		MatchDecision[] matchDecs = new MatchDecision[matchDecisionList.size()];
		matchDecs = matchDecisionList.toArray(matchDecs);
		
		// Written after all decisions are built. A write failure is only logged, and the success
		// response is still returned.
		if(Boolean.parseBoolean(prop.getProperty("writeFiles", "false")))
		{
		try {
			Files.write(new File("./extracted/"+System.currentTimeMillis()+"_matchResponse.txt").toPath(), Arrays.toString(matchDecs).getBytes());
		} catch (IOException e) {
			e.printStackTrace();
		}
		}
		
		response.setResponse(matchDecs);
		response.setStatusCode(MosipErrorCodes.SUCCESS_CODE);
		response.setStatusMessage(MosipErrorCodes.SUCCESS_DESC);
		
		System.out.println("end of match method --------> response sent --> " );
		return response;
	}

	
	/**
	 * Renders the whole BDB as uppercase hex through BigInteger and searches it for the signatures
	 * below. When one is found, the hex from that position on is decoded back to bytes. Example:
	 * for a BDB whose first byte is 0x10 or more and whose JPEG 2000 box starts at byte 46, the
	 * hex index is 92 and the bytes from offset 46 onward are returned. Without any signature, the
	 * input array itself is returned.
	 */
	public static byte[] extractDataFromBDB(byte[] bdbBytes) throws IOException, DecoderException {
		
		String hex = String.format("%040x", new BigInteger(1, bdbBytes)).toUpperCase();
		int index = -1;
		// The dumps of the raw input and of the result share this millisecond stamp, which pairs
		// them up in ./extracted.
		long filename =System.currentTimeMillis();
		if(Boolean.parseBoolean(prop.getProperty("writeFiles", "false")))
		{
		Files.write(new File("./extracted/"+filename+".dat").toPath(), bdbBytes);
		}
		/*
		 * Look for a known image signature in the BDB; if one is found, the bytes
		 * from that position on are returned, otherwise the BDB is returned as is.
		 */
		
		boolean isImage = false;		
	
		// The JPEG 2000 box is tried first, so a BDB holding both kinds of signature is cut at the
		// JPEG 2000 one, even if a WSQ marker appears earlier.
		if (hex.indexOf("0000000C6A502020") != -1) // JPEG 2000 signature box
		{
			index = hex.indexOf("0000000C6A502020");
			isImage = true;
		} else if (hex.indexOf("FFA0FFA800744E4953545F434F4D") != -1) // WSQ start with NIST_COM comment
		{
			index = hex.indexOf("FFA0FFA800744E4953545F434F4D");
			isImage = true;
		} else if (hex.indexOf("FFA0FFA20011") != -1) // WSQ start followed by frame header
		{
			index = hex.indexOf("FFA0FFA20011");
			isImage = true;
		} else
			isImage = false;

		
		byte[] bytes=null;
		
		if (isImage) {
			System.out.println("is image ::: index : " + index);
			String imageHex = hex.substring(index, hex.length());

			System.out.println("index is : " + index + " actual length is :: " + index / 2);

			bytes = Hex.decodeHex(imageHex.toCharArray());
			
			if(Boolean.parseBoolean(prop.getProperty("writeFiles", "false")))
			Files.write(new File("./extracted/"+filename+".jp2").toPath(), bytes);
			
			System.out.println("before sending extracted bytes..");

			return bytes;
		}
		
		if(Boolean.parseBoolean(prop.getProperty("writeFiles", "false")))
		Files.write(new File("./extracted/"+filename+"_template.tmpl").toPath(), bdbBytes);

		return bdbBytes;
	}
 
	/**
	 * Treats the bytes as a finger template when their hex starts with the FMR marker; images and
	 * any other start return false. With writeFiles on, the input is dumped under a name telling
	 * which case applied. checkQuality rejects true results, while extractTemplate and match rely
	 * on them.
	 */
	public static boolean isValidTemplate(byte[] bdbBytes) throws IOException, DecoderException {
		String hex = String.format("%040x", new BigInteger(1, bdbBytes)).toUpperCase();
		if (hex.startsWith("464D52")) // FMR at index 0
		{
			if(Boolean.parseBoolean(prop.getProperty("writeFiles", "false")))
			Files.write(new File("./extracted/"+System.currentTimeMillis()+"_valid.templ").toPath(), bdbBytes);
			return true;
		} else {
			if(Boolean.parseBoolean(prop.getProperty("writeFiles", "false")))
			Files.write(new File("./extracted/"+System.currentTimeMillis()+"_notValid.templ").toPath(), bdbBytes);

			return false;
		}
	}
	
	
	@Override
	public Response<BiometricRecord> segment(BiometricRecord birData, List<BiometricType> bioType, Map<String, String> params) {
		return null;
	}

	 // logistic curve mapping the score onto 0..100
	 public static double getScaledScore(  int logFARScore ) {

		 // Centred at 5: an input of 5 gives 50, 0 gives about 0.67 and 10 gives about 99.33.
		 // checkQuality and the iris log line in extractTemplate pass it the truncated iris
		 // quality.
		 double scoreVal= 1.0/ (1.0 + Math.exp(-logFARScore+5));
		 scoreVal= scoreVal*100;

		 return scoreVal ;
	}	
	
}
