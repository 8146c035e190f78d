/*
 * Runs MinozaIntegration end to end against a KeyServiceReplacement listening on loopback,
 * starting the module each time in an application over a temporary VHost home and then calling its
 * chunk handlers. Each assertion compares what a handler set on a CencInfo or CupertinoEncInfo
 * with the Keys the service issued for that stream's content id. The content id is found through
 * the stream map file the module writes under conf/live. Further tests cover start-up logging, bad
 * properties, a refused signature, key reuse, separation between applications and concurrent
 * chunks.
 */
package com.minoza.wowza;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.rules.TemporaryFolder;

import com.wowza.wms.application.ApplicationInstance;
import com.wowza.wms.application.WMSProperties;
import com.wowza.wms.drm.cenc.CencDRMInfoPlayready;
import com.wowza.wms.drm.cenc.CencDRMInfoWidevine;
import com.wowza.wms.drm.cenc.CencInfo;
import com.wowza.wms.drm.playready.PlayReadyKeyInfo;
import com.wowza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.wowza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.wowza.wms.httpstreamer.mpegdashstreaming.httpstreamer.HTTPStreamerSessionMPEGDash;

import keyservice.KeyServiceReplacement;

public class MinozaIntegrationTest {
	/**
	 * The service and properties() share this key and SIGNING_IV, so signatures match;
	 * refusedKeyRequestRejectsTheSession changes the key to make them differ.
	 */
	private static final String SIGNING_KEY = "00112233445566778899aabbccddeeff00112233445566778899aabbccddeeff";
	private static final String SIGNING_IV = "0102030405060708090a0b0c0d0e0f10";
	/**
	 * Key under which the CencInfo's DRM map holds each system's info: a name, then the system id
	 * after the colon.
	 */
	private static final String WIDEVINE_DRM = "widevineDRM:edef8ba9-79d6-4ace-a3c8-27dcd51d21ed";
	private static final String PLAYREADY_DRM = "playReadyDRM:9a04f079-9840-4286-ab92-e65be0885f95";

	@Rule
	public TemporaryFolder vhostHome = new TemporaryFolder();

	private KeyServiceReplacement keyService;

	@Before
	public void startKeyService() throws Exception {
		// Port 0 lets the system choose a free port, which properties() reads back through
		// getPort; the signer name must equal MinozaWidevineProviderName or the service answers
		// 403.
		keyService = new KeyServiceReplacement(0, "minoza_test", SIGNING_KEY, SIGNING_IV);
		// The application is named live, and streamMap reads conf/live/StreamMapFile.txt from
		// here.
		new File(vhostHome.getRoot(), "conf/live").mkdirs();
	}

	@After
	public void stopKeyService() {
		// Frees the port after each test; hlsVodReusesKeysForLaterChunks also stops the service
		// early to prove no second request is needed.
		keyService.stop();
	}

	/**
	 * A fresh set on each call, so a test can change or remove one property without touching the
	 * others.
	 */
	private WMSProperties properties() {
		WMSProperties properties = new WMSProperties();
		properties.setProperty("MinozaPlayReadyLicenseUrl", "http://127.0.0.1:8091/playready");
		properties.setProperty("MinozaKeyServiceWidevineCencApiUrl", "http://127.0.0.1:" + keyService.getPort() + "/api");
		properties.setProperty("MinozaWidevineProviderName", "minoza_test");
		properties.setProperty("MinozaWidevineSigningKey", SIGNING_KEY);
		properties.setProperty("MinozaWidevineSigningIv", SIGNING_IV);
		return properties;
	}

	private MinozaIntegration start(WMSProperties properties) throws Exception {
		MinozaIntegration module = new MinozaIntegration();
		module.onAppStart(new ApplicationInstance("live", vhostHome.getRoot().getPath(), properties));
		return module;
	}

	/**
	 * Blank lines are dropped so that size() counts only stream entries.
	 */
	private List<String> streamMap() throws Exception {
		return Files.readAllLines(new File(vhostHome.getRoot(), "conf/live/StreamMapFile.txt").toPath()).stream()
				.filter(line -> !line.isEmpty()).collect(Collectors.toList());
	}

	/**
	 * Map lines are stream:content id, as the pattern in streamMapKeepsOneLinePerStream shows; the
	 * colon in the prefix keeps s1 from matching s10. The text after it is Base64-encoded from its
	 * UTF-8 bytes, the form under which the service stores it in issued.
	 */
	private String contentIdOf(String stream) throws Exception {
		String line = streamMap().stream().filter(l -> l.startsWith(stream + ":")).findFirst().orElseThrow();
		return MinozaIntegrationUtilities.stringToBase64(line.substring(stream.length() + 1));
	}

	/** What the key service issued for the content id that the stream map gives the stream. */
	private KeyServiceReplacement.Keys issuedFor(String stream) throws Exception {
		// Gives null if the service issued nothing for that content id.
		return keyService.issued.get(contentIdOf(stream));
	}

	/** What the module logged to standard output while running. */
	private static String logOf(ThrowingRunnable running) throws Throwable {
		// With the logger used here, info lines go to System.out and errors to System.err, so only
		// info lines are captured.
		PrintStream standardOut = System.out;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		System.setOut(new PrintStream(log, true));
		try {
			running.run();
		} finally {
			// Restored in finally, so a failing run doesn't leave later output captured.
			System.setOut(standardOut);
		}
		return log.toString();
	}

	private void assertDashKeys(CencInfo cencInfo, String stream, int algorithm) throws Exception {
		KeyServiceReplacement.Keys keys = issuedFor(stream);
		// KID is expected as the key id hex in 8-4-4-4-12 GUID text, while the PlayReady key id is
		// compared as the raw issued bytes.
		String keyIdHex = HexFormat.of().formatHex(keys.keyId);
		assertEquals(algorithm, cencInfo.getAlgorithm());
		assertEquals(MinozaIntegrationUtilities.bigEndianGuidHexToGuidString(keyIdHex), cencInfo.getKID());
		assertArrayEquals(keys.key, cencInfo.getEncKeyBytes());
		CencDRMInfoWidevine widevine = (CencDRMInfoWidevine) cencInfo.getDRMs().get(WIDEVINE_DRM);
		assertEquals("edef8ba9-79d6-4ace-a3c8-27dcd51d21ed", widevine.getSystemId());
		assertArrayEquals(keys.pssh, widevine.getPsshData());
		PlayReadyKeyInfo playReady = ((CencDRMInfoPlayready) cencInfo.getDRMs().get(PLAYREADY_DRM)).getPlayReadyKeyInfo();
		assertEquals("http://127.0.0.1:8091/playready", playReady.getLicenseURL());
		// The issued checksum is the first 8 bytes of AES-ECB, under the content key, of the key
		// id in little-endian GUID order.
		assertArrayEquals(keys.checksum, playReady.getChecksum());
		assertArrayEquals(keys.keyId, playReady.getKeyId());
		assertArrayEquals(keys.key, playReady.getContentKey());
	}

	private void assertHlsKeys(CupertinoEncInfo encInfo, String stream) throws Exception {
		KeyServiceReplacement.Keys keys = issuedFor(stream);
		assertEquals(2, encInfo.getEncMethod());
		// The URL must equal the service's skd_uri: key id hex, a colon, then IV hex.
		assertEquals("skd://" + HexFormat.of().formatHex(keys.keyId) + ":" + HexFormat.of().formatHex(keys.iv), encInfo.getEncUrl());
		assertArrayEquals(keys.key, encInfo.getEncKeyBytes());
		assertArrayEquals(keys.iv, encInfo.getEncIVBytes());
		assertEquals("com.apple.streamingkeydelivery", encInfo.getEncKeyFormat());
		assertEquals("1", encInfo.getEncKeyFormatVersion());
	}

	@Test
	public void startLogsVersionAndSuccess() throws Throwable {
		// The quiet module starts before capture begins; the capture then holds the second start's
		// output and the quiet module's chunk output.
		WMSProperties quiet = properties();
		quiet.setProperty("MinozaDebugMode", "false");
		MinozaIntegration quietModule = start(quiet);
		String log = logOf(() -> {
			start(properties());
			quietModule.onHTTPMPEGDashEncryptionKeyLiveChunk(null, "live", new CencInfo(), 0);
		});
		assertTrue(log.contains("Module version: 1.0.1"));
		assertTrue(log.contains("Module started successfully."));
		// Another application's start leaves this one's debug setting as it was.
		assertFalse(log.contains("Current stream name"));
	}

	@Test
	public void dashVodChunkGetsIssuedKeys() throws Throwable {
		CencInfo cencInfo = new CencInfo();
		MinozaIntegration module = start(properties());
		// The VOD handler takes the stream name from the session, while live handlers get it as an
		// argument.
		String log = logOf(() -> module.onHTTPMPEGDashEncryptionKeyVODChunk(new HTTPStreamerSessionMPEGDash("vod"), null, cencInfo, 0));
		// With MinozaWidevineCencAlgorithm unset the algorithm is 1; cbcsGivesAlgorithmTwo expects
		// 2 for cbcs.
		assertDashKeys(cencInfo, "vod", 1);
		// The key service's answer holds the content key, so the debug log leaves it out.
		assertFalse(log.contains(Base64.getEncoder().encodeToString(keyService.answer(contentIdOf("vod")).getBytes(StandardCharsets.UTF_8))));
	}

	@Test
	public void dashLiveChunkGetsIssuedKeys() throws Exception {
		CencInfo cencInfo = new CencInfo();
		start(properties()).onHTTPMPEGDashEncryptionKeyLiveChunk(null, "live", cencInfo, 0);
		assertDashKeys(cencInfo, "live", 1);
	}

	@Test
	public void hlsVodChunkGetsFairPlayKeys() throws Exception {
		CupertinoEncInfo encInfo = new CupertinoEncInfo();
		start(properties()).onHTTPCupertinoEncryptionKeyVODChunk(new HTTPStreamerSessionCupertino("vod"), null, encInfo, 0, 0);
		assertHlsKeys(encInfo, "vod");
	}

	@Test
	public void hlsLiveChunkGetsFairPlayKeys() throws Exception {
		CupertinoEncInfo encInfo = new CupertinoEncInfo();
		start(properties()).onHTTPCupertinoEncryptionKeyLiveChunk(null, "live", encInfo, 0, 0);
		assertHlsKeys(encInfo, "live");
	}

	@Test
	public void cbcsGivesAlgorithmTwo() throws Exception {
		WMSProperties properties = properties();
		properties.setProperty("MinozaWidevineCencAlgorithm", "cbcs");
		CencInfo cencInfo = new CencInfo();
		start(properties).onHTTPMPEGDashEncryptionKeyLiveChunk(null, "live", cencInfo, 0);
		assertDashKeys(cencInfo, "live", 2);
	}

	@Test
	public void badConfigurationFailsStartAndRefusesLaterChunks() throws Exception {
		// Each pair breaks one property; a null value means the property is removed rather than
		// set.
		String[][] badProperties = { { "MinozaWidevineCencAlgorithm", "AES" }, { "MinozaKeyServiceWidevineCencApiUrl", "not a url" },
				{ "MinozaPlayReadyLicenseUrl", null }, { "MinozaWidevineProviderName", "" } };
		for (String[] bad : badProperties) {
			WMSProperties properties = properties();
			if (bad[1] == null) {
				properties.remove(bad[0]);
			} else {
				properties.setProperty(bad[0], bad[1]);
			}
			// A new module for each case, so no earlier successful start can carry over.
			MinozaIntegration module = new MinozaIntegration();
			ApplicationInstance appInstance = new ApplicationInstance("live", vhostHome.getRoot().getPath(), properties);
			assertThrows(Arrays.toString(bad), Exception.class, () -> module.onAppStart(appInstance));
			HTTPStreamerSessionMPEGDash session = new HTTPStreamerSessionMPEGDash("vod");
			// After a failed start even a VOD chunk must throw, and its session must be both
			// rejected and shut down.
			assertThrows(Exception.class, () -> module.onHTTPMPEGDashEncryptionKeyVODChunk(session, null, new CencInfo(), 0));
			assertTrue(session.isRejected() && session.isShutdown());
		}
		// Empty because no failed start or refused chunk got as far as a key request.
		assertTrue(keyService.issued.isEmpty());
	}

	@Test
	public void refusedKeyRequestRejectsTheSession() throws Exception {
		WMSProperties properties = properties();
		// Turning every 0 into 1 keeps 64 valid hex digits but changes the signature, so the
		// service's comparison fails and it answers 403.
		properties.setProperty("MinozaWidevineSigningKey", SIGNING_KEY.replace('0', '1'));
		MinozaIntegration module = start(properties);
		// With no session created yet there is none to reject, and the handler's own error comes out.
		assertFalse(assertThrows(Exception.class, () -> module.onHTTPMPEGDashEncryptionKeyLiveChunk(null, "live", new CencInfo(), 0)) instanceof NullPointerException);
		HTTPStreamerSessionMPEGDash liveSession = new HTTPStreamerSessionMPEGDash("live");
		// Live handlers get only a stream name, so liveSession can be rejected at the end only
		// through this registration.
		module.onHTTPSessionCreate(liveSession);
		// Another application's start and session leave this one's signing key and session as they were.
		HTTPStreamerSessionMPEGDash otherSession = new HTTPStreamerSessionMPEGDash("live");
		// This second module has the right key; its session must stay unrejected, and module's
		// chunks must still fail.
		start(properties()).onHTTPSessionCreate(otherSession);
		HTTPStreamerSessionCupertino vodSession = new HTTPStreamerSessionCupertino("vod");
		assertThrows(Exception.class, () -> module.onHTTPCupertinoEncryptionKeyVODChunk(vodSession, null, new CupertinoEncInfo(), 0, 0));
		assertTrue(vodSession.isRejected() && vodSession.isShutdown());

		assertThrows(Exception.class, () -> module.onHTTPMPEGDashEncryptionKeyLiveChunk(null, "live", new CencInfo(), 0));
		assertTrue(liveSession.isRejected() && liveSession.isShutdown());
		assertFalse(otherSession.isRejected());
		// The signature check fails before answer() is called, so nothing is issued.
		assertTrue(keyService.issued.isEmpty());
	}

	@Test
	public void hlsVodReusesKeysForLaterChunks() throws Exception {
		MinozaIntegration module = start(properties());
		HTTPStreamerSessionCupertino session = new HTTPStreamerSessionCupertino("vod");
		CupertinoEncInfo encInfo = new CupertinoEncInfo();
		module.onHTTPCupertinoEncryptionKeyVODChunk(session, null, encInfo, 0, 0);
		keyService.stop();
		// Chunk 1 comes after the service has stopped, yet gets the same keys and the session
		// isn't rejected, so the keys fetched for chunk 0 are reused.
		module.onHTTPCupertinoEncryptionKeyVODChunk(session, null, encInfo, 1, 0);
		assertHlsKeys(encInfo, "vod");
		assertFalse(session.isRejected());
	}

	@Test
	public void streamMapKeepsOneLinePerStream() throws Exception {
		CencInfo first = new CencInfo();
		MinozaIntegration module = start(properties());
		module.onHTTPMPEGDashEncryptionKeyLiveChunk(null, "one", first, 0);
		List<String> lines = streamMap();
		assertEquals(1, lines.size());
		// One line, stream:GUID in lowercase hex.
		assertTrue(lines.get(0).matches("one:[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}"));

		CencInfo again = new CencInfo();
		// A new module of the same application finds the existing line, so it sends the same
		// content id. The service then returns the same Keys, which gives an equal content key and
		// an unchanged map.
		start(properties()).onHTTPMPEGDashEncryptionKeyLiveChunk(null, "one", again, 0);
		assertEquals(lines, streamMap());
		assertArrayEquals(first.getEncKeyBytes(), again.getEncKeyBytes());

		// Another application's start leaves this one's stream map where it was.
		new File(vhostHome.getRoot(), "conf/vod").mkdirs();
		new MinozaIntegration().onAppStart(new ApplicationInstance("vod", vhostHome.getRoot().getPath(), properties()));
		CencInfo other = new CencInfo();
		// Two lines in conf/live show that stream two still went to this application's map;
		// differing keys show it got a new content id.
		module.onHTTPMPEGDashEncryptionKeyLiveChunk(null, "two", other, 0);
		assertEquals(2, streamMap().size());
		assertFalse(Arrays.equals(first.getEncKeyBytes(), other.getEncKeyBytes()));
	}

	@Test
	public void chunksAtTheSameTimeKeepTheirStreamsKeys() throws Exception {
		MinozaIntegration module = start(properties());
		List<Callable<CencInfo>> chunks = new ArrayList<>();
		// Eight chunks start together each time: four for each of two new streams.
		CyclicBarrier together = new CyclicBarrier(8);
		// i / 4 gives four tasks per stream: i 0 to 3 is s0 and 4 to 7 is s1, so 80 tasks cover s0
		// to s19. Eight pool threads take tasks in order, and the CyclicBarrier trips once per
		// eight, then resets for the next round. A pool smaller than the barrier would leave
		// waiting threads blocked.
		for (int i = 0; i < 80; i++) {
			String stream = "s" + i / 4;
			chunks.add(() -> {
				CencInfo cencInfo = new CencInfo();
				together.await();
				module.onHTTPMPEGDashEncryptionKeyLiveChunk(null, stream, cencInfo, 0);
				return cencInfo;
			});
		}
		List<Future<CencInfo>> done = Executors.newFixedThreadPool(8).invokeAll(chunks);
		// Twenty lines, so concurrent first chunks of one stream didn't add duplicate lines.
		assertEquals(20, streamMap().size());
		for (int i = 0; i < done.size(); i++) {
			// invokeAll keeps task order, so result i belongs to stream s(i / 4); get() rethrows
			// any handler failure as an ExecutionException.
			assertArrayEquals(issuedFor("s" + i / 4).key, done.get(i).get().getEncKeyBytes());
		}
	}

	@Test
	public void guidTextIsTheSameForPlainAndDashedKeyIds() {
		// Dashes are removed before slicing, so dashed and plain input give the same text.
		assertEquals("0a1b2c3d-4e5f-6071-8293-a4b5c6d7e8f9", MinozaIntegrationUtilities.bigEndianGuidHexToGuidString("0a1b2c3d4e5f60718293a4b5c6d7e8f9"));
		assertEquals("0a1b2c3d-4e5f-6071-8293-a4b5c6d7e8f9", MinozaIntegrationUtilities.bigEndianGuidHexToGuidString("0a1b2c3d-4e5f-6071-8293-a4b5c6d7e8f9"));
	}
}
