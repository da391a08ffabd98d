package com.quatalor.utility;

import com.quatalor.authorization.UserSession;
import com.quatalor.db.pool.SqlStatement;
import com.quatalor.exceptions.GenericException;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.spec.PKCS8EncodedKeySpec;
import java.text.DecimalFormat;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The server's common helpers: time and date text, ids, number parsing, string replacement and
 * escaping, Base64/hex, password hashes and the encryption of stored secrets.
 *
 * Stored secrets (passwords in config/quatalor.properties, mail and tenant passwords, script
 * sources, ...) are written as "{ENC}" + encryptSecret(text): AES-256/GCM with a key derived
 * (PBKDF2) from the setting QUATALOR_SECRET, read as a system property or else as an environment
 * variable. Without that setting the key comes from the fixed passphrase "quatalor" and a warning
 * is logged; a value encrypted under one key reads only under the same key.
 *
 * Licence tokens are not read by this build: decodeToken always throws.
 */
public class CommonUtil {

	private static final Logger LOG = LoggerFactory.getLogger(CommonUtil.class);

	private static final String ENC_PREFIX = "{ENC}";
	private static final String SECRET_SETTING = "QUATALOR_SECRET";
	private static final String DEFAULT_SECRET = "quatalor";
	private static final byte[] SECRET_SALT = "quatalor.secret".getBytes(StandardCharsets.UTF_8);
	private static final int KEY_ITERATIONS = 65536;
	private static final int GCM_IV_LENGTH = 12;
	private static final int SALT_LENGTH = 16;

	/** A "{name}" placeholder in a path or text template. */
	public static final Pattern PLACEHOLDER_PATTERN = Pattern.compile("\\{[^{}]+\\}");

	private static final Pattern UUID_PATTERN = Pattern
			.compile("^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$");
	private static final Pattern HYPHENATED_KEY_PATTERN = Pattern.compile("^[0-9a-fA-F]+(-[0-9a-fA-F]+)+$");
	private static final Pattern EMAIL_PATTERN = Pattern.compile("^[\\w.%+'-]+@[\\w-]+(\\.[\\w-]+)*\\.[A-Za-z]{2,}$");
	private static final String CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789";
	private static final String DEFAULT_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

	private static final SecureRandom RANDOM = new SecureRandom();
	private static SecretKey secretKey;

	private CommonUtil() {
	}

	// ------------------------------------------------------------------ time

	public static long currentMillis() {
		return System.currentTimeMillis();
	}

	/** Same as currentMillis. */
	public static long currentTime() {
		return currentMillis();
	}

	/** Same as currentMillis. */
	public static long currentTimeMillis() {
		return currentMillis();
	}

	/** Same as currentMillis. */
	public static long now() {
		return currentMillis();
	}

	/** Today as "yyyyMMdd", the form dates are compared in as numbers. */
	public static String today() {
		return formatNow("yyyyMMdd");
	}

	/** Today as "yyyy-MM-dd". */
	public static String currentDate() {
		return formatNow("yyyy-MM-dd");
	}

	/** The current local time in the pattern (SimpleDateFormat letters). */
	public static String formatNow(String pattern) {
		return formatDateTime(pattern, DateTime.now());
	}

	/** Same as formatNow. */
	public static String currentTimeString(String pattern) {
		return formatNow(pattern);
	}

	/** Same as formatNow. */
	public static String formatCurrentDate(String pattern) {
		return formatNow(pattern);
	}

	public static String formatDateTime(String pattern, DateTime dateTime) {
		return DateTimeFormat.forPattern(pattern).print(dateTime);
	}

	public static String formatDateTime(String pattern, DateTime dateTime, Locale locale) {
		return DateTimeFormat.forPattern(pattern).withLocale(locale).print(dateTime);
	}

	/** The moment millis in local time, in the pattern. */
	public static String formatDate(String pattern, long millis) {
		return formatDateTime(pattern, new DateTime(millis));
	}

	/**
	 * The moment millis in the user's date format and time zone ("yyyy-MM-dd HH:mm:ss" and the
	 * server zone where the user has none); "" for a negative or zero time, which stands for "none".
	 */
	public static String formatWithConfig(UserSession session, long millis) {
		if (millis <= 0)
			return "";
		String pattern = DEFAULT_DATE_FORMAT;
		DateTimeZone zone = DateTimeZone.getDefault();
		if (session != null) {
			if (session.dateFormat != null && !session.dateFormat.isEmpty())
				pattern = session.dateFormat;
			if (session.timeZone != null)
				zone = DateTimeZone.forTimeZone(session.timeZone);
		}
		return DateTimeFormat.forPattern(pattern).withZone(zone).print(millis);
	}

	/** Same as formatWithConfig. */
	public static String formatUserDate(UserSession session, long millis) {
		return formatWithConfig(session, millis);
	}

	/** Same as formatWithConfig. */
	public static String formatDate(UserSession session, long millis) {
		return formatWithConfig(session, millis);
	}

	/**
	 * Reads text in the pattern. A text that does not fit throws IllegalArgumentException when
	 * throwOnError is set, and gives null otherwise; a null or empty text gives null.
	 */
	public static DateTime parseDateTime(String pattern, String text, boolean throwOnError) {
		if (text == null || text.isEmpty())
			return null;
		try {
			return DateTimeFormat.forPattern(pattern).parseDateTime(text.trim());
		} catch (IllegalArgumentException e) {
			if (throwOnError)
				throw e;
			return null;
		}
	}

	/** Same as parseDateTime. */
	public static DateTime parseDateTime2(String pattern, String text, boolean throwOnError) {
		return parseDateTime(pattern, text, throwOnError);
	}

	/** A "yyyyMMddHHmmss" time stamp as milliseconds in local time, -1 when it is not one. */
	public static long toMillis(String timestamp) {
		DateTime dt = parseDateTime("yyyyMMddHHmmss", timestamp, false);
		return dt == null ? -1 : dt.getMillis();
	}

	/**
	 * The numbers of a date: "2024-03-05", "2024/3/5" and "20240305" all give [2024, 3, 5]; a
	 * "yyyyMMddHHmmss" stamp gives the time numbers too.
	 */
	public static List<Integer> splitDate(String date) {
		List<Integer> parts = new ArrayList<Integer>();
		if (date == null)
			return parts;
		String text = date.trim();
		if (text.chars().allMatch(Character::isDigit)) {
			int[] widths = { 4, 2, 2, 2, 2, 2 };
			int pos = 0;
			for (int i = 0; i < widths.length && pos + widths[i] <= text.length(); i++) {
				parts.add(Integer.parseInt(text.substring(pos, pos + widths[i])));
				pos += widths[i];
			}
			return parts;
		}
		Matcher m = Pattern.compile("\\d+").matcher(text);
		while (m.find())
			parts.add(Integer.parseInt(m.group()));
		return parts;
	}

	// ------------------------------------------------------------------ ids

	/** A random UUID in lower case, e.g. "3f2b8c1e-...". */
	public static String newUuidText() {
		return UUID.randomUUID().toString();
	}

	/** Same as newUuidText. */
	public static String newUuidTextValue() {
		return newUuidText();
	}

	/** Same as newUuidText. */
	public static String newUuid() {
		return newUuidText();
	}

	/** Same as newUuidText. */
	public static String newId() {
		return newUuidText();
	}

	/** A random UUID in upper case. */
	public static String newGuid() {
		return newUuidText().toUpperCase();
	}

	/** Same as newGuid. */
	public static String generateId() {
		return newGuid();
	}

	/**
	 * A random object uid: two 32 bit numbers as 8 hex digits joined by "-", the form
	 * MetadataObject.parseUid reads back into two numbers.
	 */
	public static String newUid() {
		return String.format("%08x-%08x", RANDOM.nextInt(), RANDOM.nextInt());
	}

	/** Same as newUid. */
	public static String generateUid() {
		return newUid();
	}

	public static boolean isUuid(String text) {
		return text != null && UUID_PATTERN.matcher(text).matches();
	}

	/** True for keys of hex groups joined by "-": UUIDs and object uids. */
	public static boolean isHyphenatedKey(String text) {
		return text != null && HYPHENATED_KEY_PATTERN.matcher(text).matches();
	}

	/** A random code of 10 letters and digits (no look-alikes such as 0/O, 1/l). */
	public static String randomCode() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 10; i++)
			sb.append(CODE_CHARS.charAt(RANDOM.nextInt(CODE_CHARS.length())));
		return sb.toString();
	}

	/**
	 * A key of a query for the result cache: the SHA-256 of the SQL, its parameter values and
	 * flag, in hex.
	 */
	public static String hashedKey(SqlStatement statement, int flag) {
		StringBuilder sb = new StringBuilder(statement.getSql());
		for (Object p : statement.params)
			sb.append('\u0000').append(p);
		sb.append('\u0000').append(flag);
		return HexFormat.of().formatHex(hash("SHA-256", sb.toString().getBytes(StandardCharsets.UTF_8)));
	}

	// ------------------------------------------------------------------ numbers

	/** The integer in the text (trimmed), -1 when there is none. */
	public static int toInt(String text) {
		if (text == null)
			return -1;
		try {
			return Integer.parseInt(text.trim());
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/** Same as toInt. */
	public static int parseIntOrMinusOne(String text) {
		return toInt(text);
	}

	/** The long in the text (trimmed), -1 when there is none. */
	public static long parseLongOrMinusOne(String text) {
		if (text == null)
			return -1;
		try {
			return Long.parseLong(text.trim());
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/** The number in the text (trimmed), NaN when there is none. */
	public static double parseDoubleOrNaN(String text) {
		if (text == null)
			return Double.NaN;
		try {
			return Double.parseDouble(text.trim());
		} catch (NumberFormatException e) {
			return Double.NaN;
		}
	}

	/** Same as parseDoubleOrNaN. */
	public static double toDouble(String text) {
		return parseDoubleOrNaN(text);
	}

	/** The number in the text (trimmed), NaN when there is none. */
	public static float parseFloatOrNaN(String text) {
		if (text == null)
			return Float.NaN;
		try {
			return Float.parseFloat(text.trim());
		} catch (NumberFormatException e) {
			return Float.NaN;
		}
	}

	/** The shortest plain text of the number: 5.0 gives "5", 0.1 gives "0.1", no exponent. */
	public static String formatDouble(double value) {
		if (Double.isNaN(value) || Double.isInfinite(value))
			return Double.toString(value);
		return BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
	}

	/** Same as formatDouble. */
	public static String formatNumber(double value) {
		return formatDouble(value);
	}

	/** Same as formatDouble. */
	public static String formatPlainNumber(double value) {
		return formatDouble(value);
	}

	/** The number in a java.text.DecimalFormat pattern such as "#,###.00"; formatDouble without one. */
	public static String formatWithPattern(double value, String pattern) {
		if (pattern == null || pattern.isEmpty())
			return formatDouble(value);
		return new DecimalFormat(pattern).format(value);
	}

	/** "0x" and the code as 4 hex digits at least, e.g. 1 gives "0x0001". */
	public static String toHexLiteral(int code) {
		return String.format("0x%04X", code);
	}

	/**
	 * Mixes two red/green/blue triples: alpha 0 keeps base, 255 gives other, values between
	 * weigh them linearly.
	 */
	public static int[] blendChannels(int[] base, int[] other, int alpha) {
		int[] result = new int[base.length];
		for (int i = 0; i < base.length; i++)
			result[i] = (base[i] * (255 - alpha) + other[i] * alpha) / 255;
		return result;
	}

	// ------------------------------------------------------------------ strings

	/** Replaces every occurrence of the literal text find. */
	public static String replace(String text, String find, String replacement) {
		return StringUtils.replace(text, find, replacement);
	}

	/** Replaces every match of the regular expression; null text stays null. */
	public static String regexReplace(String text, String regex, String replacement) {
		if (text == null)
			return null;
		return text.replaceAll(regex, replacement);
	}

	/** Same as regexReplace. */
	public static String replaceAll(String text, String regex, String replacement) {
		return regexReplace(text, regex, replacement);
	}

	/** Same as regexReplace. */
	public static String replacePattern(String text, String regex, String replacement) {
		return regexReplace(text, regex, replacement);
	}

	/** The regular expression matching the text literally. */
	public static String quoteRegex(String text) {
		return Pattern.quote(text);
	}

	public static String emptyIfNull(String text) {
		return text == null ? "" : text;
	}

	/** Same as emptyIfNull. */
	public static String nullToEmpty(String text) {
		return emptyIfNull(text);
	}

	/** Same as emptyIfNull. */
	public static String blankIfNull(String text) {
		return emptyIfNull(text);
	}

	/** HTML entities for &lt; &gt; &amp; &quot; and the non-ASCII letters; null stays null. */
	public static String escapeHtml(String text) {
		return StringEscapeUtils.escapeHtml4(text);
	}

	/** A string literal body for the SQL dialect: quotes doubled, and backslashes too for MySQL (5) and MariaDB (74). */
	public static String escapeForDialect(int dialect, String text) {
		String s = replace(text, "'", "''");
		if (dialect == 5 || dialect == 74)
			s = replace(s, "\\", "\\\\");
		return s;
	}

	/** The SQL text trimmed, without the ";" that may end it, ready to be used as a sub query. */
	public static String prepareSql(String sql) {
		if (sql == null)
			return null;
		String s = sql.trim();
		while (s.endsWith(";"))
			s = s.substring(0, s.length() - 1).trim();
		return s;
	}

	/** A column name as a key: trimmed, with "-", " ", "%" and "#" turned to "_". */
	public static String normalizeName(String name) {
		if (name == null)
			return null;
		return name.trim().replaceAll("[- %#]", "_");
	}

	/** The text in Unicode composed form (NFC) and trimmed, so equal values compare equal; null stays null. */
	public static String normalize(String text) {
		if (text == null)
			return null;
		return Normalizer.normalize(text, Normalizer.Form.NFC).trim();
	}

	/** The text with "\r\n" and "\r" line ends turned to "\n"; null stays null. */
	public static String normalizeText(String text) {
		if (text == null)
			return null;
		return text.replace("\r\n", "\n").replace('\r', '\n');
	}

	/** The path with "/" for every "\". */
	public static String normalizePath(String path) {
		if (path == null)
			return null;
		return path.replace('\\', '/');
	}

	/**
	 * The path with "/" separators and without the empty, "." and ".." parts, so it stays below
	 * where it is joined: "a\\..\\b//c/" gives "a/b/c/"; a leading "/" is kept.
	 */
	public static String sanitizePath(String path) {
		if (path == null)
			return null;
		String p = normalizePath(path);
		List<String> kept = new ArrayList<String>();
		for (String part : p.split("/")) {
			if (!part.isEmpty() && !part.equals(".") && !part.equals(".."))
				kept.add(part);
		}
		String s = String.join("/", kept);
		if (p.startsWith("/"))
			s = "/" + s;
		if (p.endsWith("/") && !s.endsWith("/"))
			s += "/";
		return s;
	}

	/** A single file name: every character but letters, digits, "_", "-" and "." turns to "_", and so does "..". */
	public static String sanitizeFilename(String name) {
		if (name == null)
			return null;
		return name.replaceAll("[^A-Za-z0-9_.-]", "_").replace("..", "__");
	}

	/** Same as sanitizeFilename. */
	public static String sanitizeToken(String name) {
		return sanitizeFilename(name);
	}

	public static boolean isValidEmail(String email) {
		return email != null && EMAIL_PATTERN.matcher(email.trim()).matches();
	}

	/** The part after "@" in lower case, null without one. */
	public static String emailDomain(String email) {
		if (email == null || email.indexOf('@') < 0)
			return null;
		return email.substring(email.lastIndexOf('@') + 1).trim().toLowerCase();
	}

	// ------------------------------------------------------------------ Base64 and hex

	/** Base64 of the bytes. */
	public static String encode(byte[] data) {
		return Base64.getEncoder().encodeToString(data);
	}

	/** Same as encode. */
	public static String encodeBytes(byte[] data) {
		return encode(data);
	}

	/** Same as encode. */
	public static String encodeBase64(byte[] data) {
		return encode(data);
	}

	/** Same as encode. */
	public static String toBase64(byte[] data) {
		return encode(data);
	}

	/** The bytes of Base64 text; line breaks in the text are skipped. */
	public static byte[] decodeBytes(String text) {
		return Base64.getMimeDecoder().decode(text);
	}

	/** Same as decodeBytes. */
	public static byte[] decodeData(String text) {
		return decodeBytes(text);
	}

	/** The UTF-8 text held in Base64 text. */
	public static String decode(String text) {
		return new String(decodeBytes(text), StandardCharsets.UTF_8);
	}

	/** Same as decode. */
	public static String base64DecodeText(String text) {
		return decode(text);
	}

	/** The UTF-8 text held in URL-safe Base64 ("-" and "_"). */
	public static String decodeUrlBase64(String text) {
		return new String(Base64.getUrlDecoder().decode(text), StandardCharsets.UTF_8);
	}

	/** Upper case hex of the bytes. */
	public static String bytesToHexUpper(byte[] data) {
		return HexFormat.of().withUpperCase().formatHex(data);
	}

	/** Upper case hex of the characters of a digest(...) string (one byte each). */
	public static String toHex(String digest) {
		return bytesToHexUpper(digest.getBytes(StandardCharsets.ISO_8859_1));
	}

	/** Lower case hex of a digest. */
	public static String digestToString(byte[] digest) {
		return HexFormat.of().formatHex(digest);
	}

	// ------------------------------------------------------------------ hashes

	private static byte[] hash(String algorithm, byte[] data) {
		try {
			return MessageDigest.getInstance(algorithm).digest(data);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/** SHA-1 of the UTF-8 text. */
	public static byte[] sha1Bytes(String text) {
		return hash("SHA-1", text.getBytes(StandardCharsets.UTF_8));
	}

	/** Same as sha1Bytes. */
	public static byte[] sha1(String text) {
		return sha1Bytes(text);
	}

	/** SHA-1 of the UTF-8 text, one character a byte (toHex turns it into hex). */
	public static String digest(String text) {
		return new String(sha1Bytes(text), StandardCharsets.ISO_8859_1);
	}

	/** "{SHA2}" and the upper case hex SHA-256 of salt + password: the stored form of a password. */
	public static String saltedSha2(String password, String salt) {
		String salted = emptyIfNull(salt) + emptyIfNull(password);
		return "{SHA2}" + bytesToHexUpper(hash("SHA-256", salted.getBytes(StandardCharsets.UTF_8)));
	}

	/** Same as saltedSha2. */
	public static String hashPassword(String password, String salt) {
		return saltedSha2(password, salt);
	}

	// ------------------------------------------------------------------ secrets

	private static synchronized SecretKey secretKey() {
		if (secretKey == null) {
			String secret = System.getProperty(SECRET_SETTING);
			if (secret == null || secret.isEmpty())
				secret = System.getenv(SECRET_SETTING);
			if (secret == null || secret.isEmpty()) {
				LOG.warn("{} is not set: stored secrets are encrypted with the default key", SECRET_SETTING);
				secret = DEFAULT_SECRET;
			}
			secretKey = deriveKey(secret.toCharArray(), SECRET_SALT);
		}
		return secretKey;
	}

	private static SecretKey deriveKey(char[] passphrase, byte[] salt) {
		try {
			PBEKeySpec spec = new PBEKeySpec(passphrase, salt, KEY_ITERATIONS, 256);
			byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
			spec.clearPassword();
			return new SecretKeySpec(key, "AES");
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The IV and the AES/GCM cipher text of the plain bytes. */
	private static byte[] aesEncrypt(SecretKey key, byte[] plain) {
		try {
			byte[] iv = new byte[GCM_IV_LENGTH];
			RANDOM.nextBytes(iv);
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
			byte[] encrypted = cipher.doFinal(plain);
			return ByteBuffer.allocate(iv.length + encrypted.length).put(iv).put(encrypted).array();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	private static byte[] aesDecrypt(SecretKey key, byte[] data) throws GeneralSecurityException {
		if (data.length < GCM_IV_LENGTH)
			throw new GeneralSecurityException("encrypted value is too short");
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, data, 0, GCM_IV_LENGTH));
		return cipher.doFinal(data, GCM_IV_LENGTH, data.length - GCM_IV_LENGTH);
	}

	/** The text encrypted with the server's secret key, as Base64; null gives "". */
	public static String encryptSecret(String text) {
		if (text == null)
			return "";
		return encode(aesEncrypt(secretKey(), text.getBytes(StandardCharsets.UTF_8)));
	}

	/** Reads back what encryptSecret wrote (without the "{ENC}" mark); null or "" gives "". */
	public static String decryptSecret(String encrypted) throws GenericException {
		if (encrypted == null || encrypted.isEmpty())
			return "";
		try {
			return new String(aesDecrypt(secretKey(), decodeBytes(encrypted)), StandardCharsets.UTF_8);
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			throw new GenericException(e);
		}
	}

	/** Same as encryptSecret. */
	public static String encrypt(String text) {
		return encryptSecret(text);
	}

	/** Same as decryptSecret. */
	public static String decrypt(String encrypted) throws GenericException {
		return decryptSecret(encrypted);
	}

	/**
	 * "{ENC}" + encryptSecret(text), for a text that is not so already; null and "" stay as they
	 * are.
	 */
	public static String encodeIfNeeded(String text) {
		if (text == null || text.isEmpty() || text.startsWith(ENC_PREFIX))
			return text;
		return ENC_PREFIX + encryptSecret(text);
	}

	/**
	 * The plain text of a "{ENC}" value, other values as they are. A "{ENC}" value that does not
	 * decrypt with the server's key throws IllegalArgumentException.
	 */
	public static String decryptIfEncoded(String text) {
		if (text == null || !text.startsWith(ENC_PREFIX))
			return text;
		try {
			return decryptSecret(text.substring(ENC_PREFIX.length()));
		} catch (GenericException e) {
			throw new IllegalArgumentException("stored value cannot be decrypted with the server key", e);
		}
	}

	/**
	 * The text encrypted with a key derived (PBKDF2) from the given pass phrase: Base64 of a
	 * random salt (16 bytes), the IV (12 bytes) and the AES/GCM cipher text.
	 */
	public static String encryptWithKey(String text, char[] passphrase) {
		byte[] salt = new byte[SALT_LENGTH];
		RANDOM.nextBytes(salt);
		byte[] encrypted = aesEncrypt(deriveKey(passphrase, salt), emptyIfNull(text).getBytes(StandardCharsets.UTF_8));
		return encode(ByteBuffer.allocate(salt.length + encrypted.length).put(salt).put(encrypted).array());
	}

	/** Same as encryptWithKey. */
	public static String encryptAes(String text, String passphrase) {
		return encryptWithKey(text, passphrase.toCharArray());
	}

	/** The RSA private key held as Base64 of its PKCS#8 form (the form the login page key is kept in). */
	public static PrivateKey loadPrivateKey(String base64) throws GenericException {
		try {
			return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(decodeBytes(base64)));
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			throw new GenericException(e);
		}
	}

	/** The UTF-8 text of hex RSA (PKCS#1) cipher text, as the browser sends it with the page's public key. */
	public static String decryptRsa(PrivateKey key, String hex) throws GenericException {
		try {
			Cipher cipher = Cipher.getInstance("RSA");
			cipher.init(Cipher.DECRYPT_MODE, key);
			String h = hex.trim();
			if ((h.length() & 1) == 1)
				h = "0" + h;
			return new String(cipher.doFinal(HexFormat.of().parseHex(h)), StandardCharsets.UTF_8);
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			throw new GenericException(e);
		}
	}

	/** Same as decryptRsa. */
	public static String decrypt(PrivateKey key, String hex) throws GenericException {
		return decryptRsa(key, hex);
	}

	/** Licence tokens are not read by this build. */
	public static String decodeToken(String token) throws GenericException {
		throw new GenericException("licence tokens cannot be read by this build");
	}
}
