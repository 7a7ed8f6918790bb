/*
 * Produces a UTC timestamp string and rewrites the metadata of biometric segments in a MOSIP
 * BiometricRecord. fillMeta walks the record's segments in order. For each one, the first entry of
 * its type list and static load flags on ClientSDK pick the face, finger or iris branch. That
 * branch builds fresh SBInfo, BIRInfo and BDBInfo objects and sets them on the same segment, so
 * the record is changed in place. getDate does not depend on fillMeta; main only prints its
 * result.
 */
package ai.tech5.client;

import io.mosip.kernel.biometrics.constant.BiometricType;
import io.mosip.kernel.biometrics.constant.ProcessedLevelType;
import io.mosip.kernel.biometrics.constant.PurposeType;
import io.mosip.kernel.biometrics.entities.BDBInfo;
import io.mosip.kernel.biometrics.entities.BIR;
import io.mosip.kernel.biometrics.entities.BIRInfo;
import io.mosip.kernel.biometrics.entities.BiometricRecord;
import io.mosip.kernel.biometrics.entities.RegistryIDType;
import io.mosip.kernel.biometrics.entities.SBInfo;
import io.mosip.kernel.biometrics.entities.VersionType;

import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;

public class MosipHelper {
	
	/**
	 * A new SimpleDateFormat is built on each call because that class is not thread-safe; the
	 * current time is formatted in UTC, to the millisecond.
	 */
	public static String getDate() {
        // The quoted 'Z' is only accurate because the zone is forced to UTC two lines below;
        // without setTimeZone the local time would print still marked Z.
        String isoDatePattern = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(isoDatePattern);
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        String dateString = simpleDateFormat.format(new Date());
        return dateString;
    }
	
	/**
	 * Prints one timestamp to standard output so the format can be checked by hand.
	 */
	public static void main(String[] args) {
		System.out.println(getDate());
	}
	
	
	// Replaces the metadata of each enabled face, finger or iris segment with Tech5 format metadata
	public BiometricRecord fillMeta(BiometricRecord birData)
	{
		 // Segments are visited in list order and changed in place; none is added, removed or
		 // reordered.
		 for(BIR bir: birData.getSegments()) { 
		   	 
		    	// A null segment, a missing BDB, or a BDB of 10 bytes or fewer leaves the segment
		    	// untouched; an 8-byte BDB is skipped, an 11-byte one is processed.
		    	if(bir !=null && bir.getBdb() !=null && bir.getBdb().length>10) {
		    		
		    		// Only the first element of the existing type list decides the branch,
		    		// compared as strings with the enum's value. When ClientSDK.loadFace is false,
		    		// a face segment fails the finger and iris tests too, so it keeps its old
		    		// metadata.
		    		if(ClientSDK.loadFace && BiometricType.FACE.value().equals(
							      String.valueOf(bir.getBdbInfo().getType().get(0).value()))) {
		    			  try {
		    				 // This one RegistryIDType is reused below as SB format owner, BDB
		    				 // format and the three algorithm fields, so all of them report the
		    				 // same owner and format id.
		    				 RegistryIDType format = new RegistryIDType("Tech5", "8");
		    		          SBInfo.SBInfoBuilder sbInfoBuilder = new SBInfo.SBInfoBuilder();
		    		          sbInfoBuilder.setFormatOwner(format);
		    		          SBInfo sbInfo=new SBInfo(sbInfoBuilder);
		    		          
		    		          BIRInfo.BIRInfoBuilder birInfoBuilder=new BIRInfo.BIRInfoBuilder();
		    		          // Creation dates use LocalDateTime.now(), the local clock, unlike
		    		          // the UTC string from getDate.
		    		          birInfoBuilder.withCreationDate(LocalDateTime.now());
		    		          birInfoBuilder.withCreator("Tech5");
		    		          birInfoBuilder.withIndex("");
		    		          birInfoBuilder.withIntegrity(true);
		    		          birInfoBuilder.withPayload("payload".getBytes());
		    		          

		    		          BIRInfo birInfo=birInfoBuilder.build();

		    	           VersionType version=new VersionType(1,1);
		    	           VersionType cbeffversion=new VersionType(1,1);
		    		          byte[] sb=("sb").getBytes();
		    		          
		    		          BDBInfo.BDBInfoBuilder bdbInfoBuilder=new BDBInfo.BDBInfoBuilder();
		    		          bdbInfoBuilder.withEncryption(false);
		    		          bdbInfoBuilder.withFormat(format);
		    		          bdbInfoBuilder.withLevel(ProcessedLevelType.RAW);
		    		          bdbInfoBuilder.withCreationDate(LocalDateTime.now());
		    		          // The face branch does not carry over the old subtype, unlike the
		    		          // finger and iris branches, so a face subtype is lost when bdbInfo
		    		          // is replaced.
		    		          bdbInfoBuilder.withType(Arrays.asList(BiometricType.FACE));
		    		          bdbInfoBuilder.withPurpose(PurposeType.VERIFY);
		    		          bdbInfoBuilder.withFeatureExtractionAlgorithm(format);
		    		          bdbInfoBuilder.withComparisonAlgorithm(format);
		    		          bdbInfoBuilder.withCompressionAlgorithm(format);
		    		          BDBInfo bdbInfo= bdbInfoBuilder.build();
		    		      
		    		          
		    		        
		            		  // Everything is built before the first setter, so an exception while
		            		  // building leaves the segment's old metadata intact.
		            		  bir.setBdbInfo(bdbInfo);
		            		  bir.setBirInfo(birInfo);
		            		  bir.setCbeffversion(cbeffversion);
		            		  bir.setSb(sb);
		            		  bir.setSbInfo(sbInfo);
		            		  bir.setVersion(version);
		    	  }catch (Exception e) {
		    		  // The error is printed and swallowed; the loop moves on to the next segment
		    		  // and the caller gets no signal.
		    		  e.printStackTrace();
					System.out.println("excetion occured in face in meta ..");
				}
		    	 } else  if(ClientSDK.loadFinger && BiometricType.FINGER.value().equals(
							      String.valueOf(bir.getBdbInfo().getType().get(0).value()))) {
		    		 try {
		    			 // Finger segments get the same metadata as face except for this format
		    			 // id, the FINGER type and the kept subtype.
		    			 RegistryIDType format = new RegistryIDType("Tech5", "7");
			    		          SBInfo.SBInfoBuilder sbInfoBuilder = new SBInfo.SBInfoBuilder();
			    		          sbInfoBuilder.setFormatOwner(format);
			    		          SBInfo sbInfo=new SBInfo(sbInfoBuilder);
			    		          
			    		          BIRInfo.BIRInfoBuilder birInfoBuilder=new BIRInfo.BIRInfoBuilder();
			    		          birInfoBuilder.withCreationDate(LocalDateTime.now());
			    		          birInfoBuilder.withCreator("Tech5");
			    		          birInfoBuilder.withIndex("");
			    		          birInfoBuilder.withIntegrity(true);
			    		          birInfoBuilder.withPayload("payload".getBytes());
			    		          

			    		          BIRInfo birInfo=birInfoBuilder.build();

			    	           VersionType version=new VersionType(1,1);
			    	           VersionType cbeffversion=new VersionType(1,1);
			    		          byte[] sb=("sb").getBytes();
			    		          
			    		          BDBInfo.BDBInfoBuilder bdbInfoBuilder=new BDBInfo.BDBInfoBuilder();
			    		          bdbInfoBuilder.withEncryption(false);
			    		          bdbInfoBuilder.withFormat(format);
			    		          bdbInfoBuilder.withLevel(ProcessedLevelType.RAW);
			    		          bdbInfoBuilder.withCreationDate(LocalDateTime.now());
			    		          bdbInfoBuilder.withType(Arrays.asList(BiometricType.FINGER));
			    		          // The subtype is read from the old BDBInfo here, before
			    		          // setBdbInfo replaces it further down.
			    		          bdbInfoBuilder.withSubtype(bir.getBdbInfo().getSubtype());
			    		          bdbInfoBuilder.withPurpose(PurposeType.VERIFY);
			    		          bdbInfoBuilder.withFeatureExtractionAlgorithm(format);
			    		          bdbInfoBuilder.withComparisonAlgorithm(format);
			    		          bdbInfoBuilder.withCompressionAlgorithm(format);
			    		          BDBInfo bdbInfo= bdbInfoBuilder.build();
			    		          
			    		        
			            		  bir.setBdbInfo(bdbInfo);
			            		  bir.setBirInfo(birInfo);
			            		  bir.setCbeffversion(cbeffversion);
			            		  bir.setSb(sb);
			            		  bir.setSbInfo(sbInfo);
			            		  bir.setVersion(version);
		    			
		    		 }catch (Exception e) {
		    			 e.printStackTrace();
		    			 System.out.println("excetion occured in finger in meta ..");
		    		 }
		    	 }else if(ClientSDK.loadIris&& BiometricType.IRIS.value().equals(
							      String.valueOf(bir.getBdbInfo().getType().get(0).value()))) {
		    		 try {
		    			 // Mirrors the finger branch with its own format id and type IRIS, and
		    			 // also keeps the original subtype.
		    			 RegistryIDType format = new RegistryIDType("Tech5", "9");
			    		          SBInfo.SBInfoBuilder sbInfoBuilder = new SBInfo.SBInfoBuilder();
			    		          sbInfoBuilder.setFormatOwner(format);
			    		          SBInfo sbInfo=new SBInfo(sbInfoBuilder);
			    		          
			    		          BIRInfo.BIRInfoBuilder birInfoBuilder=new BIRInfo.BIRInfoBuilder();
			    		          birInfoBuilder.withCreationDate(LocalDateTime.now());
			    		          birInfoBuilder.withCreator("Tech5");
			    		          birInfoBuilder.withIndex("");
			    		          birInfoBuilder.withIntegrity(true);
			    		          birInfoBuilder.withPayload("payload".getBytes());
			    		          

			    		          BIRInfo birInfo=birInfoBuilder.build();

			    	           VersionType version=new VersionType(1,1);
			    	           VersionType cbeffversion=new VersionType(1,1);
			    		          byte[] sb=("sb").getBytes();
			    		          
			    		          BDBInfo.BDBInfoBuilder bdbInfoBuilder=new BDBInfo.BDBInfoBuilder();
			    		          bdbInfoBuilder.withEncryption(false);
			    		          bdbInfoBuilder.withFormat(format);
			    		          bdbInfoBuilder.withLevel(ProcessedLevelType.RAW);
			    		          bdbInfoBuilder.withCreationDate(LocalDateTime.now());
			    		          bdbInfoBuilder.withType(Arrays.asList(BiometricType.IRIS));
			    		          bdbInfoBuilder.withSubtype(bir.getBdbInfo().getSubtype());
			    		          bdbInfoBuilder.withPurpose(PurposeType.VERIFY);
			    		          bdbInfoBuilder.withFeatureExtractionAlgorithm(format);
			    		          bdbInfoBuilder.withComparisonAlgorithm(format);
			    		          bdbInfoBuilder.withCompressionAlgorithm(format);
			    		          BDBInfo bdbInfo= bdbInfoBuilder.build();
			    		         	    		          
			    		          
			    		        
			            		  bir.setBdbInfo(bdbInfo);
			            		  bir.setBirInfo(birInfo);
			            		  bir.setCbeffversion(cbeffversion);
			            		  bir.setSb(sb);
			            		  bir.setSbInfo(sbInfo);
			            		  bir.setVersion(version);
		    			
		    	  }catch (Exception e) {
		    		  e.printStackTrace();
					System.out.println("excetion occured in iris in meta ..");
				}
		    	 }
		    	}
		     }
		// The returned record is the argument itself, now holding the rewritten segments.
		return birData;
	}
}
