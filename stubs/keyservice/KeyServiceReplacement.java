// Replacement for the key service, which can't be had here: a small HTTP server on loopback that
// checks each request's signature and answers with keys issued for the request's content id.
package keyservice;

import java.io.ByteArrayOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class KeyServiceReplacement {
	private static final SecureRandom RANDOM = new SecureRandom();

	/** What is issued for one content id: a random key id, content key and FairPlay IV, and what follows from them. */
	public static final class Keys {
		public final byte[] keyId = random();
		public final byte[] key = random();
		public final byte[] iv = random();
		public final byte[] checksum;
		public final byte[] pssh;

		Keys(String contentId) throws GeneralSecurityException {
			// PlayReady key checksum: the key id in little-endian GUID byte order, AES-ECB under the
			// content key, first 8 bytes.
			byte[] guid = keyId.clone();
			reverse(guid, 0, 4);
			reverse(guid, 4, 6);
			reverse(guid, 6, 8);
			Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
			aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
			checksum = Arrays.copyOf(aes.doFinal(guid), 8);
			// Widevine PSSH data: protobuf with key_id (field 2) and content_id (field 4).
			byte[] content = Base64.getDecoder().decode(contentId);
			ByteArrayOutputStream pssh = new ByteArrayOutputStream();
			pssh.write(0x12);
			pssh.write(keyId.length);
			pssh.writeBytes(keyId);
			pssh.write(0x22);
			for (int length = content.length; ; length >>>= 7) {
				if (length < 0x80) {
					pssh.write(length);
					break;
				}
				pssh.write(length & 0x7f | 0x80);
			}
			pssh.writeBytes(content);
			this.pssh = pssh.toByteArray();
		}
	}

	/** Keys issued so far, by content id. */
	public final Map<String, Keys> issued = new ConcurrentHashMap<>();

	private final String signer;
	private final SecretKeySpec signingKey;
	private final IvParameterSpec signingIv;
	private final HttpServer server;

	public KeyServiceReplacement(int port, String signer, String signingKeyHex, String signingIvHex) throws IOException {
		this.signer = signer;
		this.signingKey = new SecretKeySpec(HexFormat.of().parseHex(signingKeyHex), "AES");
		this.signingIv = new IvParameterSpec(HexFormat.of().parseHex(signingIvHex));
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		int status = 403;
		byte[] answer = new byte[0];
		try {
			String request = new String(Base64.getDecoder().decode(field(body, "request")), StandardCharsets.UTF_8);
			if (signer.equals(field(body, "signer")) && Arrays.equals(sign(request), Base64.getDecoder().decode(field(body, "signature")))) {
				answer = ("{\"response\":\"" + encode(answer(field(request, "content_id")).getBytes(StandardCharsets.UTF_8)) + "\"}").getBytes(StandardCharsets.UTF_8);
				status = 200;
			}
		} catch (GeneralSecurityException | RuntimeException ex) {
			status = 400;
		}
		exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
		exchange.getResponseBody().write(answer);
		exchange.close();
	}

	/** AES-CBC with PKCS5 padding of the SHA-1 of the request, under the signer's key and IV. */
	private byte[] sign(String request) throws GeneralSecurityException {
		Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
		aes.init(Cipher.ENCRYPT_MODE, signingKey, signingIv);
		return aes.doFinal(MessageDigest.getInstance("SHA-1").digest(request.getBytes(StandardCharsets.UTF_8)));
	}

	public String answer(String contentId) throws GeneralSecurityException {
		Keys keys = issued.get(contentId);
		if (keys == null) {
			keys = new Keys(contentId);
			issued.put(contentId, keys);
		}
		return "{\"key_id\":\"" + encode(keys.keyId) + "\",\"key\":\"" + encode(keys.key)
				+ "\",\"checksum\":\"" + encode(keys.checksum)
				+ "\",\"drm\":[{\"drm_type\":\"WIDEVINE\",\"data\":\"" + encode(keys.pssh)
				+ "\"}],\"skd_uri\":\"skd://" + HexFormat.of().formatHex(keys.keyId) + ":" + HexFormat.of().formatHex(keys.iv) + "\"}";
	}

	private static String field(String json, String name) {
		Matcher matcher = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
		return matcher.find() ? matcher.group(1) : null;
	}

	private static String encode(byte[] bytes) {
		return Base64.getEncoder().encodeToString(bytes);
	}

	private static byte[] random() {
		byte[] bytes = new byte[16];
		RANDOM.nextBytes(bytes);
		return bytes;
	}

	private static void reverse(byte[] bytes, int from, int to) {
		for (int i = from, j = to - 1; i < j; i++, j--) {
			byte b = bytes[i];
			bytes[i] = bytes[j];
			bytes[j] = b;
		}
	}

	/** Starts on the port of the key service URL in the given application properties file. */
	public static void main(String[] args) throws IOException {
		Properties properties = new Properties();
		try (Reader reader = new FileReader(args.length > 0 ? args[0] : "stubs/example.properties")) {
			properties.load(reader);
		}
		int port = URI.create(properties.getProperty("MinozaKeyServiceWidevineCencApiUrl")).getPort();
		new KeyServiceReplacement(port, properties.getProperty("MinozaWidevineProviderName"),
				properties.getProperty("MinozaWidevineSigningKey"), properties.getProperty("MinozaWidevineSigningIv"));
		System.out.println("Key service replacement listening on 127.0.0.1:" + port);
	}
}
