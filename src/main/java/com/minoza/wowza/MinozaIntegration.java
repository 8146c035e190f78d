/*
 * Wowza module that fetches content keys from a key service when DASH or HLS chunks are requested
 * and writes them into the chunk's encryption settings. Each fetch picks a content id for the
 * stream from a fixed property, from a per-application stream map file, or from a new random UUID
 * appended to that file. It then posts a signed request and parses the key id, content key,
 * PlayReady checksum, Widevine PSSH and FairPlay skd URI from the response into instance fields.
 * The chunk handlers copy those fields into CencInfo or CupertinoEncInfo. onAppStart must run
 * first, because it loads the properties and sets the failure flag that every handler checks.
 */
package com.minoza.wowza;

import com.wowza.util.Base64;
import com.wowza.util.BufferUtils;
import com.wowza.wms.application.IApplicationInstance;
import com.wowza.wms.application.WMSProperties;
import com.wowza.wms.drm.cenc.CencDRMInfoPlayready;
import com.wowza.wms.drm.cenc.CencDRMInfoWidevine;
import com.wowza.wms.drm.cenc.CencInfo;
import com.wowza.wms.drm.playready.PlayReadyKeyInfo;
import com.wowza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.wowza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.wowza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.wowza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.wowza.wms.httpstreamer.mpegdashstreaming.file.IHTTPStreamerMPEGDashIndex;
import com.wowza.wms.httpstreamer.mpegdashstreaming.httpstreamer.HTTPStreamerSessionMPEGDash;
import com.wowza.wms.module.ModuleBase;
import com.wowza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Hex;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;

/**
 * Wowza module that gets keys from the key service when chunks are requested, then applies CENC
 * protection to DASH and FairPlay key settings to HLS. Each application has its own instance and
 * settings, and its chunk handlers run one at a time, as they pass keys through its fields.
 */
public class MinozaIntegration extends ModuleBase {

	/**
	 * Set to false when loading starts and to true if validation throws. The handlers unbox it, so
	 * it must be set before any handler runs.
	 */
	private Boolean configurationFailure;
	
	/**
	 * When this property is set, every stream sends this same content id and the stream map file
	 * is never read or written.
	 */
	private String contentKeyIdAsBase64;
	/**
	 * Base64 content key from the latest response. It is decoded for DASH and for HLS alike.
	 */
	private String contentKey;
	/**
	 * Lowercase hex key id from the response's key_id field. A new stream map entry briefly sets
	 * it to the UUID text until the response overwrites it.
	 */
	private String keyIdAsHex;
	
	private Boolean debugMode;
	
	private String streamMapFilePath;
	private IHTTPStreamerSession globalHttpSession;
	
	private String fairPlaySkdUri;
	private String fairPlayIv;
	
	private String playReadyCheckSum;
	private String playReadyLicenseServiceUrl;
	
	/**
	 * Set to 1 for CTR or an unset property and to 2 for CBCS, then passed to
	 * CencInfo.setAlgorithm.
	 */
	private int widevineCencEncryptionScheme;
	private String widevineCencAlgorithm;
	private String widevineKeyServiceUrl;
	private String widevineProviderName;
	private String widevinePsshData;
	/**
	 * Both signing values are hex strings. They become raw bytes through hexToBase64 followed by a
	 * Base64 decode.
	 */
	private String widevineSigningKey;
	private String widevineSigningIv;
	
	/**
	 * Static, so one client is shared by every application instance that loads this module.
	 */
	private static final HttpClient httpClient = HttpClientBuilder.create().build();
	
	/**
	 * If validation throws, the exception leaves onAppStart after the failure flag is set, and
	 * from then on every chunk handler rejects its session.
	 */
	public void onAppStart(IApplicationInstance appInstance) throws Exception{
		logMinozaMessage("Module version: " + getModuleVersion());
		logMinozaMessage("Module starting.");
		
		setConfigurationValues(appInstance);
		
		if(!configurationFailure) {
			logMinozaMessage("Module started successfully.");
		}
		
		logMinozaDebugInfo("Debugging mode active.");
	}
	
	/**
	 * Every property is read before validation, because checkApplicationConfigurationParameters
	 * reads these fields and derives the encryption scheme from the algorithm.
	 */
	private void setConfigurationValues(IApplicationInstance appInstance) throws Exception {
		
		logMinozaMessage("Loading application properties for the module.");
		
		configurationFailure = false;
		
		WMSProperties applicationProperties = appInstance.getProperties();
		
		// Debug logging is on unless the property explicitly disables it. With it on, request bodies
		// are logged.
		debugMode = applicationProperties.getPropertyBoolean("MinozaDebugMode", true);
		
		// Null defaults make a missing URL fail validation instead of failing later during a
		// request.
		playReadyLicenseServiceUrl = applicationProperties.getPropertyStr("MinozaPlayReadyLicenseUrl", null);
		
		widevineCencAlgorithm = applicationProperties.getPropertyStr("MinozaWidevineCencAlgorithm", null);
		widevineKeyServiceUrl = applicationProperties.getPropertyStr("MinozaKeyServiceWidevineCencApiUrl", null);
		widevineProviderName = applicationProperties.getPropertyStr("MinozaWidevineProviderName", null);
		widevineSigningIv = applicationProperties.getPropertyStr("MinozaWidevineSigningIv", null);
		widevineSigningKey = applicationProperties.getPropertyStr("MinozaWidevineSigningKey", null);
		
		contentKeyIdAsBase64 = applicationProperties.getPropertyStr("AxinomContentKeyIdAsBase64", null);
		
		HashMap<String, String> pathMap = createPathMap(appInstance, applicationProperties);
		// Expands to the virtual host home, then "/conf/", the application name and
		// "/StreamMapFile.txt". For a home of "/srv/w" and an application "live", that gives
		// "/srv/w/conf/live/StreamMapFile.txt".
		streamMapFilePath = com.wowza.util.SystemUtils.expandEnvironmentVariables("${com.wowza.wms.context.VHostConfigHome}/conf/${com.wowza.wms.context.Application}/StreamMapFile.txt", pathMap);
		
		try {
			checkApplicationConfigurationParameters();
		} catch(Exception ex) {
			configurationFailure = true;
			throw ex;
		} 
	}

	/**
	 * The keys match the placeholder names in the stream map path template. The template uses only
	 * the host home and application entries.
	 */
	private HashMap<String, String> createPathMap(IApplicationInstance appInstance, WMSProperties props) {
		HashMap<String, String> pathMap = new HashMap<String, String>();
		
		pathMap.put("com.wowza.wms.context.Application", appInstance.getApplication().getName());
		pathMap.put("com.wowza.wms.context.ApplicationInstance", appInstance.getName());
		pathMap.put("com.wowza.wms.context.VHost", appInstance.getVHost().getName());
		pathMap.put("com.wowza.wms.context.VHostConfigHome", appInstance.getVHost().getHomePath());

		return pathMap;
	}
	
	public void onHTTPSessionCreate(IHTTPStreamerSession httpSession) {
		// Live chunk callbacks receive no session, so the live handlers reject whichever session
		// was created most recently in this application.
		globalHttpSession = httpSession;
	}
	
	/**
	 * Runs a fresh key fetch for every DASH VOD chunk. The handler is synchronized so the fetch
	 * and the copy from shared fields are not interleaved with another chunk's fetch.
	 */
	public synchronized void onHTTPMPEGDashEncryptionKeyVODChunk(HTTPStreamerSessionMPEGDash httpSession, IHTTPStreamerMPEGDashIndex index, CencInfo cencInfo, long chunkId) throws Exception {
		logMinozaMessage("Applying DASH VOD Stream encryption.");
		
		if(configurationFailure) {
			rejectLocalHttpSession(httpSession);
			throw new Exception("Minoza module error: Application configuration error!");
		}
		
		try {
			// On failure the session passed in is rejected and shut down before the exception is
			// rethrown to Wowza.
			handleMinozaKeyServiceRequest(httpSession.getStreamName());
		} catch(Exception ex) {
			rejectLocalHttpSession(httpSession);
			throw ex;
		}
		
		addProtectionToDashMedia(cencInfo);
		
		logMinozaMessage("CENC VOD Stream encryption complete.");
	}
	
	/**
	 * Live chunks carry only the stream name, so failures fall back to rejecting the latest
	 * created session.
	 */
	public synchronized void onHTTPMPEGDashEncryptionKeyLiveChunk(ILiveStreamPacketizer liveStreamPacketizer, String streamName, CencInfo cencInfo, long chunkId) throws Exception {
		logMinozaMessage("Applying DASH Live Stream encryption.");
		
		if (configurationFailure) {
			rejectGlobalHttpSession();
			throw new Exception("Minoza module error: Application configuration error!");			
		}
		
		try {
			handleMinozaKeyServiceRequest(streamName);
		} catch(Exception ex) {
			rejectGlobalHttpSession();
			throw ex;
		}

		addProtectionToDashMedia(cencInfo);
		
		logMinozaMessage("CENC Live Stream encryption complete.");
	}
	
	public void addProtectionToDashMedia(CencInfo cencInfo) {
		// Uses the key id, content key, checksum and PSSH stored by the last key service call, so
		// handleMinozaKeyServiceRequest must have succeeded first. Widevine and PlayReady get the
		// same content key.
		String kid = MinozaIntegrationUtilities.bigEndianGuidHexToGuidString(keyIdAsHex);
		// bigEndianGuidHexToGuidString turns the hex key id into the GUID string that setKID
		// receives.
		cencInfo.setAlgorithm(widevineCencEncryptionScheme);
		cencInfo.setKID(kid);
		cencInfo.setEncKeyBytes(Base64.decode(contentKey));
		
		CencDRMInfoWidevine drmInfo = new CencDRMInfoWidevine();
		drmInfo.setSystemId("edef8ba9-79d6-4ace-a3c8-27dcd51d21ed");
		drmInfo.setPsshData(Base64.decode(widevinePsshData));
		cencInfo.addDRM("widevineDRM:edef8ba9-79d6-4ace-a3c8-27dcd51d21ed", drmInfo);
		
		PlayReadyKeyInfo playReadyKeyInfo = new PlayReadyKeyInfo();
		playReadyKeyInfo.setLicenseURL(playReadyLicenseServiceUrl);
		playReadyKeyInfo.setChecksum(Base64.decode(playReadyCheckSum));
		// PlayReady takes the same key id as raw bytes, decoded from its hex text.
		playReadyKeyInfo.setKeyId(BufferUtils.decodeHexString(keyIdAsHex.replace("-", "")));
		playReadyKeyInfo.setContentKey(Base64.decode(contentKey));
		
		CencDRMInfoPlayready prInfo = new CencDRMInfoPlayready();
		prInfo.setPlayReadyKeyInfo(playReadyKeyInfo);
		cencInfo.addDRM("playReadyDRM:9a04f079-9840-4286-ab92-e65be0885f95", prInfo);
	}
	
	/**
	 * A key fetch runs only when the incoming encryption method is 0. Any other value reuses the
	 * keys stored by the latest fetch unchanged.
	 */
	public synchronized void onHTTPCupertinoEncryptionKeyVODChunk(HTTPStreamerSessionCupertino httpSession, IHTTPStreamerCupertinoIndex index, CupertinoEncInfo encInfo, long chunkId, int mode) throws Exception {
		logMinozaMessage("Applying HLS VOD Stream encryption.");
		
		if(configurationFailure) {
			rejectLocalFpHttpSession(httpSession);
			throw new Exception("Minoza module error: Application configuration error!");
		}
		
		int encryptionMethod = encInfo.getEncMethod();		
		if(encryptionMethod == 0) {
			try {
				handleMinozaKeyServiceRequest(httpSession.getStreamName());
			} catch(Exception ex) {
				logMinozaError(ex.getMessage());
				rejectLocalFpHttpSession(httpSession);
				throw ex;
			}
		}
		
		// Runs after the fetch, and it also runs when the fetch was skipped.
		addProtectionToHlsMedia(encInfo);
		
		logMinozaMessage("HLS VOD Stream encryption complete.");
	}
	
	/**
	 * Unlike VOD, live HLS fetches keys for every chunk whatever the incoming method is.
	 */
	public synchronized void onHTTPCupertinoEncryptionKeyLiveChunk(ILiveStreamPacketizer liveStreamPacketizer, String streamName, CupertinoEncInfo encInfo, long chunkId, int mode) throws Exception {
		logMinozaMessage("Applying HLS Live Stream encryption.");
		
		if (configurationFailure) {
			rejectGlobalHttpSession();
			throw new Exception("Minoza module error: Application configuration error!");
		}
		
		try {
			handleMinozaKeyServiceRequest(streamName);
		} catch(Exception ex) {
			rejectGlobalHttpSession();
			throw ex;
		}
		
		addProtectionToHlsMedia(encInfo);
		
		logMinozaMessage("HLS Live Stream encryption complete.");
	}
	
	private void addProtectionToHlsMedia(CupertinoEncInfo encInfo) {
		// The method is set to 2 and the key URL to the skd URI from the latest response.
		encInfo.setEncMethod(2);
		encInfo.setEncUrl(fairPlaySkdUri);
		encInfo.setEncKeyBytes(Base64.decode(contentKey));
		// The IV bytes come from the hex piece cut out of the skd URI, and they are not written
		// into the chunklist.
		encInfo.setEncIVBytes(BufferUtils.decodeHexString(fairPlayIv));
		encInfo.setEncIVBytesInChunklist(false);
		encInfo.setEncKeyFormat("com.apple.streamingkeydelivery");
		encInfo.setEncKeyFormatVersion("1");
	}
	
	/**
	 * The algorithm check is case-insensitive. Null or "ctr" gives 1, "cbcs" gives 2, and any
	 * other value logs an error and throws. Each failure logs its reason first and then throws an
	 * Exception that carries no message.
	 */
	private void checkApplicationConfigurationParameters() throws Exception {
		if(widevineCencAlgorithm != null && !widevineCencAlgorithm.equalsIgnoreCase("CTR")) {
			if(widevineCencAlgorithm.equalsIgnoreCase("CBCS")){
				widevineCencEncryptionScheme = 2;
			} else {
				logMinozaError("Invalid CENC encryption scheme (MinozaWidevineCencAlgorithm) provided in application properties.");
				throw new Exception();
			}
		} else {
			widevineCencEncryptionScheme = 1;
		}
		
		if(playReadyLicenseServiceUrl == null || !MinozaIntegrationUtilities.isUrlFormatValid(playReadyLicenseServiceUrl)) {
			logMinozaError("Minoza PlayReady License Service URL (MinozaPlayReadyLicenseUrl) missing or in an invalid format in application properties.");
			throw new Exception();
		}
		
		if(widevineKeyServiceUrl == null || !MinozaIntegrationUtilities.isUrlFormatValid(widevineKeyServiceUrl)) {
			logMinozaError("Widevine Key Service URL (MinozaKeyServiceWidevineCencApiUrl) missing or in an invalid format in application properties.");
			throw new Exception();
		}
		
		// Empty strings are rejected as well as missing ones for the provider name, the signing IV
		// and the signing key.
		if(widevineProviderName == null || widevineProviderName.isEmpty()) {
			logMinozaError("Widevine provider name (MinozaWidevineProviderName) missing in application properties.");
			throw new Exception();
		}
		
		if(widevineSigningIv == null || widevineSigningIv.isEmpty()) {
			logMinozaError("Widevine Signing IV (MinozaWidevineSigningIv) missing in application properties.");
			throw new Exception();
		}
		
		if(widevineSigningKey == null || widevineSigningKey.isEmpty()) {
			logMinozaError("Widevine Signing Key (MinozaWidevineSigningKey) missing in application properties.");
			throw new Exception();
		}
	}

	/**
	 * Returns null when the file does not exist or when no line names the stream. A read error is
	 * logged and rethrown.
	 */
	private String checkForExistingStreamMapFileForValues(String mediaName) throws Exception {
		logMinozaMessage("Checking stream map file for existing values.");
		
		String contentKeyId = null;
		
		File keyMapFile = new File(streamMapFilePath);
		if (keyMapFile.exists()) {
			logMinozaMessage("Existing stream map file found.");
			try {
				contentKeyId = getContentKeyIdFromStreamMapFile(mediaName);
			} catch(Exception ex) {
				logMinozaError("Exception thrown while reading stream map file.");
				throw ex;
			}
		}
		else  {
			logMinozaMessage("No existing stream map file found.");
			return null;
		}
		
		return contentKeyId; 
	}
	
	/**
	 * Appends to the file, creating it if it does not exist yet.
	 */
	private String createNewKeyIdAndUuidPair(String mediaName) throws Exception {
		
		logMinozaMessage("Creating new stream map file.");
		
		return writeNewKeyIdWithRandomUuidPairToStreamMapFile(mediaName);
	}

	/**
	 * Returns the first matching entry, or null. A line is split at its first colon, so a stream
	 * name cannot hold a colon. For example, "  movie.mp4 : abc " gives the name "movie.mp4" and
	 * the id "abc". Blank lines and lines without a colon are skipped.
	 */
	private String getContentKeyIdFromStreamMapFile (String mediaName) throws Exception {
		logMinozaMessage("Reading stream map file.");
		
		// Each line has the form "<stream name>:<content key id>"
		String delimiter = ":";
		try (BufferedReader bufferedReader = new BufferedReader(new FileReader(streamMapFilePath))) {
		    String currentLineInFile;
		    while ((currentLineInFile = bufferedReader.readLine()) != null) {
		    	currentLineInFile = currentLineInFile.trim();
		        if(currentLineInFile.length() == 0) {
		        	continue;
		        }
		        
		        int position = currentLineInFile.indexOf(delimiter);
		        if(position < 0) {
		        	continue;
		        }
		        
		        String streamNameFromStreamMapFile = currentLineInFile.substring(0, position).trim();
		        String contentKeyIdFromStreamMapFile = currentLineInFile.substring(position + 1).trim();
		        // The match is exact and case-sensitive.
		        if(streamNameFromStreamMapFile.contentEquals(mediaName)) {
		        	logMinozaMessage("Stream name found from stream map file- " + streamNameFromStreamMapFile);
		        	logMinozaMessage("Connected stream content key id found from stream map file- " + contentKeyIdFromStreamMapFile);
		        	
		        	// Returns the Base64 of the stored text, so the result takes the same form
		        	// that a new entry is sent in.
		        	return MinozaIntegrationUtilities.stringToBase64(contentKeyIdFromStreamMapFile);
		        }		        
		    }	
		}
		
		return null;
	}

	/**
	 * Opens in append mode and writes a line break before the entry, so a new entry never joins a
	 * last line that has no line terminator.
	 */
	private String writeNewKeyIdWithRandomUuidPairToStreamMapFile(String mediaName) throws Exception {
		logMinozaDebugInfo("Creating new key value to stream map file.");
		
		// A random UUID in its 36-character hyphenated text form.
		String newKeyId = UUID.randomUUID().toString();
		
		try (FileWriter streamMapFileWriter = new FileWriter(streamMapFilePath, true);
			 BufferedWriter streamMapFileBufferedWriter = new BufferedWriter(streamMapFileWriter);
		     PrintWriter out = new PrintWriter(streamMapFileBufferedWriter))
		{
			out.println("");
		    out.print(mediaName + ":" + newKeyId);
		} catch (Exception ex) {
			logMinozaError("Exception thrown while trying to write new key value to stream map file.");
			throw ex;
		}
		
		return newKeyId;
	}

	/**
	 * The content id is resolved in a fixed order: the configured property first, then the stream
	 * map file, then a new UUID. Whichever is chosen is sent as Base64 text.
	 */
	private void handleMinozaKeyServiceRequest(String streamName) throws Exception {
		logMinozaDebugInfo("Current stream name - " + streamName);
		
		try {
			String contentId = null;
			
			if(contentKeyIdAsBase64 == null) {
				contentId = checkForExistingStreamMapFileForValues(streamName);
				
				if(contentId == null) {
					this.keyIdAsHex = createNewKeyIdAndUuidPair(streamName);
					contentId = MinozaIntegrationUtilities.stringToBase64(this.keyIdAsHex);
				}				
			} else {
				contentId = contentKeyIdAsBase64;
			}
			
			// Overwrites the shared key fields that the handlers apply next.
			requestContentKeyInfoFromMinozaKeyService(contentId);		
		} catch (Exception ex) {
			logMinozaError("Exception thrown when creating and processing Key Service request.");
			throw ex;
		}
	}
	
	/**
	 * The inner JSON is built by string concatenation with the content id inserted as is. That
	 * JSON is sent as Base64, and the signature covers the same JSON text before encoding.
	 */
	private void requestContentKeyInfoFromMinozaKeyService(String contentId) throws Exception {
		logMinozaMessage("Creating Minoza Key Service POST request.");
		
		try {
			String keyServiceRequestJsonAsString = "{"
					+ "\"content_id\": \"" + contentId + "\","
					+ "\"tracks\": [{\"type\": \"SD\"}],"
					+ "\"drm_types\": [ \"PLAYREADY\", \"WIDEVINE\", \"FAIRPLAY\" ]"
					+ "}";
	
			String widevineKeyServiceRequestAsBase64 = MinozaIntegrationUtilities.stringToBase64(keyServiceRequestJsonAsString);	
			String signatureAsBase64 = createSha1SignatureForWidevineKeyServiceRequest(contentId, keyServiceRequestJsonAsString);	
			
			String requestBody = "{"
					+ "\"request\":\"" + widevineKeyServiceRequestAsBase64 + "\","
					+ "\"signature\":\"" + signatureAsBase64 + "\","
					+ "\"signer\":\"" + widevineProviderName + "\""
					+ "}";
			
			logMinozaMessage("Sending Minoza Key Service POST request.");
			// Debug mode logs the whole request body, signature included.
			logMinozaDebugInfo(requestBody);
			
			String responseBody = "";

			try {
				HttpPost request = new HttpPost(widevineKeyServiceUrl);
			    StringEntity params = new StringEntity(requestBody, "UTF-8");
			
			    request.addHeader("content-type", "application/json");
			    request.setEntity(params);
			    
			    HttpResponse response = httpClient.execute(request);
			    // Success is decided by "200 OK" appearing in the response's string form. The
			    // entity is consumed before throwing so the client can release the connection.
			    if(!response.toString().contains("200 OK")) {
			    	logMinozaError("Failed Minoza Key Service response received.");
			    	logMinozaDebugInfo(response.toString());
			    	EntityUtils.consume(response.getEntity());
			    	throw new Exception();
			    } else {
			    	logMinozaMessage(response.toString());
			    }
			    HttpEntity entity = response.getEntity();
			    
			    // Strips the wrapper to leave the Base64 payload. For example, {"response":"eyJ"}
			    // becomes eyJ. Every occurrence of either marker is removed.
			    responseBody = EntityUtils.toString(entity).replace("{\"response\":\"", "").replace("\"}", "");
			    logMinozaDebugInfo("Response body of " + responseBody.length() + " characters received.");
			    
			} catch(Exception ex) {
				logMinozaError("Error occurred while sending and handling Minoza Key Service request and response.");
				throw ex;
			}
		    
			logMinozaMessage("Received Minoza Key Service response.");
			
			byte[] responseBodyAsBytes = org.apache.commons.codec.binary.Base64.decodeBase64(responseBody);
			
			String responseBodyDecoded = new String(responseBodyAsBytes, "UTF-8");	
			// Each comma-separated fragment is matched by substring, and its value is the text
			// after the first colon, cleaned by removeJsonBracketsAndSeparators. Later matches
			// overwrite earlier ones. Fields the response lacks keep their values from earlier
			// requests.
			String[] responseBodyDecodedAndSplit = responseBodyDecoded.split(",");
			// Set once the Widevine DRM entry is seen, so that its following "data" field is taken as the PSSH
			boolean widevineFlag = false;
			
			for (String splitJsonAsString : responseBodyDecodedAndSplit) {
		
				if(splitJsonAsString.contains("checksum")) {
					this.playReadyCheckSum = MinozaIntegrationUtilities.removeJsonBracketsAndSeparators(splitJsonAsString.split(":")[1]);		
					logMinozaDebugInfo("Received PlayReady CheckSum- " + this.playReadyCheckSum);
				}
				
				// The quotes keep key_id from matching here, because "key_id" contains no "key"
				// with a closing quote.
				if(splitJsonAsString.contains("\"key\"")) {
					this.contentKey = MinozaIntegrationUtilities.removeJsonBracketsAndSeparators(splitJsonAsString.split(":")[1]);
					logMinozaDebugInfo("Received content key.");
				}
				
				if(splitJsonAsString.contains("key_id")) {
					String keyIdAsBase64 = MinozaIntegrationUtilities.removeJsonBracketsAndSeparators(splitJsonAsString.split(":")[1]);
					// Base64 to bytes, then to lowercase hex. A 16-byte id gives 32 hex
					// characters.
					byte[] keyIdAsBytes = org.apache.commons.codec.binary.Base64.decodeBase64(keyIdAsBase64);
					this.keyIdAsHex = Hex.encodeHexString(keyIdAsBytes);
					logMinozaDebugInfo("Received key ID- " + keyIdAsHex);
				}
	
				if(splitJsonAsString.contains("drm_type")) {
					if(splitJsonAsString.contains("WIDEVINE")) {
						widevineFlag = true;
					}
				}
				
				// Only the first data field after a WIDEVINE drm_type is taken. Resetting the flag
				// makes later data fields from other entries be ignored.
				if(widevineFlag && splitJsonAsString.contains("\"data\"")) {
					this.widevinePsshData = MinozaIntegrationUtilities.removeJsonBracketsAndSeparators(splitJsonAsString.split(":")[1]);
					logMinozaDebugInfo("Received Widevine PSSH- " + this.widevinePsshData);
					widevineFlag = false;
				}
			
				if(splitJsonAsString.contains("skd_uri")) {
					this.fairPlaySkdUri = MinozaIntegrationUtilities.removeJsonBracketsAndSeparators(splitJsonAsString.split("\":")[1]);
					logMinozaDebugInfo("Received FairPlay skd_uri- " + this.fairPlaySkdUri);
					this.fairPlayIv = this.fairPlaySkdUri.split(":")[2];
					logMinozaDebugInfo("Received FairPlay IV- " + this.fairPlayIv);
				}
			}
		} catch(Exception ex) {
			logMinozaError("Exception thrown while creating and processing Key Service request.");
			throw ex;
		}
	}

	/**
	 * Builds the signature as the SHA-1 digest of the UTF-8 JSON, encrypted with AES-CBC and then
	 * Base64 encoded. The 20-byte digest pads to 32 bytes, so the signature is 44 Base64
	 * characters.
	 */
	private String createSha1SignatureForWidevineKeyServiceRequest(String contentId, String keyServiceRequestJson) throws Exception {
		logMinozaMessage("Creating SHA1 signature for Widevine Key Service Request.");
		
		try {
			byte[] widevineRequestAsByteArray = keyServiceRequestJson.getBytes("UTF-8");
			MessageDigest messageDigestSha = MessageDigest.getInstance("SHA-1");
			byte[] signatureHash = messageDigestSha.digest(widevineRequestAsByteArray);
		
			byte[] signingIvAsByteArray = org.apache.commons.codec.binary.Base64.decodeBase64(MinozaIntegrationUtilities.hexToBase64(widevineSigningIv));
			// AES-CBC needs a 16-byte IV, so a signing IV of any other length makes init throw.
			IvParameterSpec ivParameterSpec = new IvParameterSpec(signingIvAsByteArray);
		
			byte[] signingKeyAsByteArray = org.apache.commons.codec.binary.Base64.decodeBase64(MinozaIntegrationUtilities.hexToBase64(widevineSigningKey));
			// The key must be 16, 24 or 32 bytes for AES.
			SecretKeySpec signingKeySpec = new SecretKeySpec(signingKeyAsByteArray, "AES");

			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, signingKeySpec, ivParameterSpec);
		
			byte[] encryptedSha1Signature = cipher.doFinal(signatureHash);
		
			return org.apache.commons.codec.binary.Base64.encodeBase64String(encryptedSha1Signature);
		} catch(Exception ex) {
			logMinozaError("Error occurred while creating SHA1 signature for Widevine Key Service Request.");
			throw ex;
		}
	}
	
	/**
	 * Rejects the session and then shuts it down. The HLS version below does the same for
	 * Cupertino sessions.
	 */
	private static void rejectLocalHttpSession(HTTPStreamerSessionMPEGDash httpSession) {
		logMinozaError("Session rejected. Check the access log for more information.");
		httpSession.rejectSession();
		httpSession.shutdown();
	}
	
	private static void rejectLocalFpHttpSession(HTTPStreamerSessionCupertino httpSession) {
		logMinozaError("Session rejected. Check the access log for more information.");
		httpSession.rejectSession();
		httpSession.shutdown();
	}
	
	private void rejectGlobalHttpSession() {
		// With no session created yet there is none to reject, and the handler throws its own error.
		if(globalHttpSession == null) {
			return;
		}
		logMinozaError("Session rejected. Check the access log for more information.");
		globalHttpSession.rejectSession();
		globalHttpSession.shutdown();
	}
	
	private static void logMinozaMessage(String logMessage) {
		getLogger().info("Minoza module message: " + logMessage);
	}
	
	private static void logMinozaError(String errorMessage) {
		getLogger().error("Minoza module error: " + errorMessage);
	}
	
	/**
	 * Unboxes debugMode, so it is only called after onAppStart has read the property.
	 */
	private void logMinozaDebugInfo(String debugInfo) {
		if(debugMode) {
			getLogger().info("Minoza module debug info: " + debugInfo);
		}
	}
	
	/**
	 * Reports version 1.0.1.
	 */
	private static String getModuleVersion() {
		return String.format("%d.%d.%d", 1, 0, 1);
	}
}
