/*
 * Runs CloudRegistrationService against an installed server whose mail settings point at a local
 * GreenMail SMTP server, so each mailed code can be read back from the received messages.
 * Credentials are RSA-encrypted with a key pair made once for the class. The private key reaches
 * the service either as the Base64 keyvar parameter or as an attribute of a proxied HTTP session.
 * The tests share the server, the mail store and the keys, so each uses its own addresses and user
 * ids to keep their mail and rows apart.
 */
package com.quatalor.external.cloud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.quatalor.TestServer;
import com.quatalor.igc.meta.MailServerConfig;
import com.quatalor.model.ActionRequest;
import com.quatalor.model.ActionResult;
import com.quatalor.rpc.igcServer;
import com.quatalor.utility.CommonUtil;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.sql.Connection;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.mail.internet.MimeMessage;
import javax.servlet.http.HttpSession;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The cloud registration service: register and validate the mailed code, resend it, reset and change a password. */
class CloudRegistrationServiceTest {

	@TempDir
	static Path home;
	static igcServer server;
	static GreenMail smtp;
	static KeyPair keys;

	@BeforeAll
	static void start() throws Exception {
		server = TestServer.installed(home, "cloudreg");
		smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", "smtp"));
		smtp.start();
		MailServerConfig mail = new MailServerConfig();
		mail.hostName = "127.0.0.1";
		// The port is read from the running SMTP server after start, so the mail config can only
		// be built once smtp.start() has returned.
		mail.portNumber = Integer.toString(smtp.getSmtp().getPort());
		mail.sender = "noreply@quatalor.example";
		mail.setEnabled(true);
		server.environment.setMailConfig(mail);
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		// One key pair serves every test: rsa encrypts with the public half, and the service is
		// handed the private half.
		keys = generator.generateKeyPair();
	}

	@AfterAll
	static void stop() {
		smtp.stop();
	}

	private static String rsa(String text) throws Exception {
		Cipher cipher = Cipher.getInstance("RSA");
		cipher.init(Cipher.ENCRYPT_MODE, keys.getPublic());
		// The ciphertext is sent as lowercase hex, the default of HexFormat.of().
		return HexFormat.of().formatHex(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
	}

	/** an HTTP session holding the page's private key */
	private static HttpSession httpSession() {
		Map<String, Object> attributes = new HashMap<>(Map.of("__rsaPrivateKey__", keys.getPrivate()));
		// A dynamic proxy stands in for the servlet session, with only the three attribute methods
		// backed by the map. Every other method returns null, and for a method with a primitive
		// return type the proxy then throws NullPointerException.
		return (HttpSession) Proxy.newProxyInstance(HttpSession.class.getClassLoader(), new Class<?>[] { HttpSession.class }, (proxy, method, args) -> {
			switch (method.getName()) {
			case "getAttribute": return attributes.get(args[0]);
			case "setAttribute": return attributes.put((String) args[0], args[1]);
			case "removeAttribute": return attributes.remove(args[0]);
			default: return null;
			}
		});
	}

	/**
	 * Params are read as alternating names and values, and an odd count throws
	 * ArrayIndexOutOfBoundsException on the last name. A new service is built for every call, and
	 * its user session argument is null throughout.
	 */
	private static ActionResult call(HttpSession session, String... params) {
		ActionRequest request = new ActionRequest();
		for (int i = 0; i < params.length; i += 2)
			request.params.put(params[i], params[i + 1]);
		return new CloudRegistrationService(server, null, "", request, false, false, session, true, "test", "127.0.0.1").execute();
	}

	/** the code of the last mail to an address */
	private static String mailedCode(String address) {
		MimeMessage[] mails = smtp.getReceivedMessagesForDomain(address);
		// The body is quoted-printable, so soft line breaks and =3D are undone before matching.
		// The pattern needs exactly four digits after the validation code text. If nothing
		// matches, group(1) throws IllegalStateException. The last message is used, so after a
		// resend the newest code is read.
		Matcher m = Pattern.compile("validation code is : <div[^>]*>(\\d{4})<").matcher(GreenMailUtil.getBody(mails[mails.length - 1]).replaceAll("=\r?\n", "").replace("=3D", "="));
		m.find();
		return m.group(1);
	}

	/** a user of the tenant who asks to reset the password: the key the reset mail links to */
	private static String resetKey(String iuid, String name, String email) throws Exception {
		Connection conn = server.connectionManager.getConnection(igcServer.BASE_DB_KEY);
		try {
			// The user row is inserted straight into igcusers so the reset can find it by email.
			// Both userid and email are set to the address.
			conn.createStatement().execute("INSERT INTO igcusers (mts, iuid, userid, uname, email, active) VALUES ('0122483f-0155fb46', '" + iuid + "', '"
					+ email + "', '" + name + "', '" + email + "', 1)");
		} finally {
			server.connectionManager.releaseConnection(igcServer.BASE_DB_KEY, conn, 2);
		}
		ActionResult reset = call(null, "action", "resetpassword", "email", email);
		// vkey comes back URL-encoded and is decoded before it is sent again as a parameter.
		return java.net.URLDecoder.decode(((Map<?, ?>) reset.data).get("vkey").toString(), StandardCharsets.UTF_8);
	}

	@Test
	void registersAndValidatesTheMailedCode() throws Exception {
		String key = Base64.getEncoder().encodeToString(keys.getPrivate().getEncoded());
		ActionResult registered = call(null, "action", "register", "keyvar", key, "username", rsa("Jane"), "password", rsa("Secret#123"),
				"email", "jane@acme.example", "policy_check", "T", "product", "bi");
		assertNull(registered.errorCode);
		String code = mailedCode("jane@acme.example");
		// The wrong code is picked to differ from the real one. With the real code 0000 it sends
		// 0001, otherwise 0000, so 0x0505 can't be a chance match.
		assertEquals("0x0505", call(null, "action", "validate_regcode", "email", "jane@acme.example", "vcode", code.equals("0000") ? "0001" : "0000").errorCode);
		// the code is taken, but without a licence the tenant user can't be created, and that is reported
		assertEquals("900", call(null, "action", "validate_regcode", "email", "jane@acme.example", "vcode", code).errorCode);
		// The same correct code now gets 0x0504, even though the previous attempt ended in 900.
		assertEquals("0x0504", call(null, "action", "validate_regcode", "email", "jane@acme.example", "vcode", code).errorCode);
	}

	@Test
	void resendsANewCodeToARegisteredAddress() throws Exception {
		String key = Base64.getEncoder().encodeToString(keys.getPrivate().getEncoded());
		call(null, "action", "register", "keyvar", key, "username", rsa("Ken"), "password", rsa("Secret#123"), "email", "ken@firm.example", "product", "bi");
		// Counting before and after separates the resend from the registration mail. An address
		// that never registered gets 0x0510.
		int before = smtp.getReceivedMessagesForDomain("ken@firm.example").length;
		assertNull(call(null, "action", "val_resend_code", "email", "ken@firm.example").errorCode);
		assertEquals(before + 1, smtp.getReceivedMessagesForDomain("ken@firm.example").length);
		assertEquals("0x0510", call(null, "action", "val_resend_code", "email", "nobody@firm.example").errorCode);
	}

	@Test
	void resetsAndChangesThePassword() throws Exception {
		assertEquals("0x0501", call(null, "action", "resetpassword", "email", "none@corp.example").errorCode);
		String vkey = resetKey("u0000000-00000001", "Lee", "lee@corp.example");
		HttpSession session = httpSession();
		// A wrong secure code is refused, then the mailed one is accepted on the same HTTP
		// session. The change_password call after it names no user or key, yet the new hash lands
		// on this user's row.
		assertNotNull(call(session, "action", "val_pwd_code", "vkey", vkey, "secure_code", "x").errorCode);
		assertNull(call(session, "action", "val_pwd_code", "vkey", vkey, "secure_code", mailedCode("lee@corp.example")).errorCode);
		assertNull(call(session, "action", "change_password", "password", rsa("N3w#Secret")).errorCode);
		// The stored hash is salted with the user's iuid, so the expected value is computed the
		// same way.
		assertEquals(CommonUtil.saltedSha2("N3w#Secret", "u0000000-00000001"), TestServer.value(server, "SELECT upasswd FROM igcusers WHERE iuid='u0000000-00000001'"));
	}

	@Test
	void refusesTheResetCodeAfterFiveWrongCodes() throws Exception {
		String vkey = resetKey("u0000000-00000002", "Kim", "kim@corp.example");
		HttpSession session = httpSession();
		// Five wrong codes each give 0x0603, and after them even the correct mailed code is
		// refused.
		for (int i = 0; i < 5; i++)
			assertEquals("0x0603", call(session, "action", "val_pwd_code", "vkey", vkey, "secure_code", "x").errorCode);
		assertNotNull(call(session, "action", "val_pwd_code", "vkey", vkey, "secure_code", mailedCode("kim@corp.example")).errorCode);
	}
}
