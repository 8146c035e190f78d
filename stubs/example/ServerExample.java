// The start: a short example that does the media server's part (the server itself is a host
// program, not rebuilt here). It starts the module in an application with the properties from a
// file, hands it a session and two chunk requests, and prints what the module set.
package example;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.util.HexFormat;
import java.util.Map;

import com.minoza.wowza.MinozaIntegration;
import com.wowza.wms.application.ApplicationInstance;
import com.wowza.wms.application.WMSProperties;
import com.wowza.wms.drm.cenc.CencDRMInfoPlayready;
import com.wowza.wms.drm.cenc.CencDRMInfoWidevine;
import com.wowza.wms.drm.cenc.CencInfo;
import com.wowza.wms.drm.playready.PlayReadyKeyInfo;
import com.wowza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.wowza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.wowza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.wowza.wms.httpstreamer.mpegdashstreaming.httpstreamer.HTTPStreamerSessionMPEGDash;

public class ServerExample {
	private static final HexFormat HEX = HexFormat.of();

	public static void main(String[] args) throws Exception {
		if (args.length != 4) {
			System.err.println("usage: ServerExample <properties file> <VHost home> <dash-vod|dash-live|hls-vod|hls-live> <stream>");
			System.exit(2);
		}
		String kind = args[2];
		String stream = args[3];
		WMSProperties properties = new WMSProperties();
		try (Reader reader = new FileReader(args[0])) {
			properties.load(reader);
		}
		new File(args[1], "conf/live").mkdirs();

		MinozaIntegration module = new MinozaIntegration();
		try {
			module.onAppStart(new ApplicationInstance("live", args[1], properties));
		} catch (Exception ex) {
			System.out.println("onAppStart threw " + ex);
		}
		boolean dash = kind.startsWith("dash");
		HTTPStreamerSessionBase session = dash ? new HTTPStreamerSessionMPEGDash(stream) : new HTTPStreamerSessionCupertino(stream);
		module.onHTTPSessionCreate(session);

		CencInfo cencInfo = new CencInfo();
		CupertinoEncInfo encInfo = new CupertinoEncInfo();
		boolean threw = false;
		for (long chunkId = 0; chunkId < 2; chunkId++) {
			try {
				// Passes null for the index or packetizer argument, where the media server would
				// hand the handler its own object.
				switch (kind) {
				case "dash-vod" -> module.onHTTPMPEGDashEncryptionKeyVODChunk((HTTPStreamerSessionMPEGDash) session, null, cencInfo, chunkId);
				case "dash-live" -> module.onHTTPMPEGDashEncryptionKeyLiveChunk(null, stream, cencInfo, chunkId);
				case "hls-vod" -> module.onHTTPCupertinoEncryptionKeyVODChunk((HTTPStreamerSessionCupertino) session, null, encInfo, chunkId, 0);
				case "hls-live" -> module.onHTTPCupertinoEncryptionKeyLiveChunk(null, stream, encInfo, chunkId, 0);
				default -> throw new IllegalArgumentException("unknown kind " + kind);
				}
			} catch (Exception ex) {
				threw = true;
				System.out.println("chunk " + chunkId + ": handler threw " + ex);
			}
			System.out.println("chunk " + chunkId + ":");
			if (dash) {
				printDash(cencInfo);
			} else {
				System.out.println("  HLS method " + encInfo.getEncMethod() + ", URL " + encInfo.getEncUrl() + ", key " + hex(encInfo.getEncKeyBytes())
						+ ", IV " + hex(encInfo.getEncIVBytes()) + ", format " + encInfo.getEncKeyFormat() + ", version " + encInfo.getEncKeyFormatVersion());
			}
			System.out.println("  session rejected: " + session.isRejected() + ", shut down: " + session.isShutdown());
		}
		if (threw) {
			System.exit(1);
		}
	}

	private static void printDash(CencInfo cencInfo) {
		System.out.println("  algorithm " + cencInfo.getAlgorithm() + ", KID " + cencInfo.getKID() + ", key " + hex(cencInfo.getEncKeyBytes()));
		for (Map.Entry<String, Object> drm : cencInfo.getDRMs().entrySet()) {
			if (drm.getValue() instanceof CencDRMInfoWidevine widevine) {
				System.out.println("  " + drm.getKey() + ": system id " + widevine.getSystemId() + ", PSSH " + hex(widevine.getPsshData()));
			} else if (drm.getValue() instanceof CencDRMInfoPlayready playReady) {
				PlayReadyKeyInfo keyInfo = playReady.getPlayReadyKeyInfo();
				System.out.println("  " + drm.getKey() + ": licence URL " + keyInfo.getLicenseURL() + ", checksum " + hex(keyInfo.getChecksum())
						+ ", key id " + hex(keyInfo.getKeyId()) + ", content key " + hex(keyInfo.getContentKey()));
			}
		}
	}

	private static String hex(byte[] bytes) {
		return bytes == null ? "none" : HEX.formatHex(bytes);
	}
}
