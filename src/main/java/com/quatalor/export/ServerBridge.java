/*
 * Client session to a remote deploy server. login must run first. It creates the HttpBridge for
 * the server URL and resolves the endpoint URL. It gets an mts token and RSA key parts through a
 * "security" request, then sends the RSA-encrypted user id and password in a "login" request. send
 * posts envelopes as JSON stamped with the token, sendGet relays a query string, and fetchContent
 * posts a form to the resolved URL and parses the reply. close drops the bridge, after which a new
 * login is needed.
 */
package com.quatalor.export;

import com.quatalor.exceptions.GenericException;
import com.quatalor.model.ActionResult;
import com.quatalor.model.ConnectionSettings;
import com.quatalor.model.FieldLinkRecord;
import com.quatalor.rpc.igcServer;
import com.quatalor.utility.HttpBridge;
import com.quatalor.utility.HttpResponse;
import com.quatalor.utility.CommonUtil;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.math.BigInteger;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.Map;

import javax.crypto.Cipher;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerBridge {
  private static final Logger logger=LoggerFactory.getLogger(ServerBridge.class);

  /**
   * The resolved endpoint URL set by login; fetchContent posts to it directly.
   */
  public String url;

  public String tenant;

  private String endpoint;

  /**
   * Received in the security reply and attached to every later request.
   */
  private String mtsToken;

  private final igcServer server;

  private HttpBridge           bridge;

  public ServerBridge(igcServer server) {
    this.server = server;
  }


  /**
   * Posts the form fields _mts_, fqp and kind over a plain URLConnection rather than the bridge.
   * Reply lines are joined without separators, and only the first line loses a prefix up to its
   * first '|', so "X|{...}" parses as "{...}". Any failure is logged and returns null, which
   * callers treat as "skip this item".
   */
  public ConnectionSettings fetchContent(FieldLinkRecord obr, String contentKind) {

    ConnectionSettings gcm = null;

    try {
      URL u = new URL(url);
      URLConnection con = u.openConnection();
      con.setDoOutput(true);
      StringBuilder str = new StringBuilder();
      str.append(encodeParam("_mts_", mtsToken)).append('&').append(encodeParam("fqp", obr.fqp)).append('&')
          .append(encodeParam("kind", contentKind));

      // The pairs are already URL-encoded ASCII, so the writer's default charset does not change
      // the bytes.
      try (OutputStreamWriter c = new OutputStreamWriter(con.getOutputStream());) {

        c.write(str.toString());

      } catch (Exception ex) { throw ex; }

      try (BufferedReader reader =
          new BufferedReader(new InputStreamReader(con.getInputStream(), StandardCharsets.UTF_8));) {

        StringBuilder result = new StringBuilder();
        String inputLine;
        int ct = 0;
        while ((inputLine = reader.readLine()) != null) {
          // the first line may carry a prefix up to '|'
          if (ct == 0 && inputLine.indexOf("|") > -1) {
            inputLine = inputLine.substring(inputLine.indexOf("|") + 1);
          }
          result.append(inputLine);
          ct++;
        }
        gcm = igcServer.objectMapper.readValue(result.toString(), ConnectionSettings.class);

      } catch (Exception ex) { throw ex; }

    } catch (Exception e) {
      logger.error("error fetching content", e);
      gcm = null;
    }

    return gcm;
  }

  /**
   * Produces one UTF-8 form pair, so ("fqp", "a b/c") gives "fqp=a+b%2Fc". A null value makes
   * URLEncoder throw, and the catch then leaves the text "name=null", which is why sendGet
   * substitutes "" first.
   */
  private String encodeParam(String name, String value) {
    String des = name + '=' + value;
    try {
      des = URLEncoder.encode(name, "UTF-8") + '=' + URLEncoder.encode(value, "UTF-8");
    } catch (Exception e) {
      // keep the unencoded pair
    }

    return des;
  }

  /**
   * Reads server_url, endpoint, tenant_name, tsvr_userid and tsvr_passwd from settings. The
   * security reply's data must be a map holding mts, p1 and p2, used as token, hex modulus and hex
   * exponent. The same envelope is reset and reused for login, and the login reply is returned for
   * callers to check its error.
   */
  public ActionResult login(Map<String, String> settings) throws GenericException {

    ActionResult res = null;

    String url = settings.get("server_url");
    String endpoint = settings.get("endpoint");
    String tname = settings.get("tenant_name");
    String suser = settings.get("tsvr_userid");
    String spass = settings.get("tsvr_passwd");

    bridge = new HttpBridge(server, url, null, -1, -1, -1);
    RequestEnvelope req = new RequestEnvelope();


    req.ack = "security";

    req.payload.put("mts", tname);

    this.endpoint = endpoint;
    this.url = bridge.resolve(endpoint);

    // On a fresh instance the token is still null here, so the security request goes out without
    // _mts_ because nulls are omitted.
    res = send(req);

    Map<String, String> sres = (Map<String, String>) res.data;
    String mts = sres.get("mts");
    String p1 = sres.get("p1");
    String p2 = sres.get("p2");

    this.mtsToken = mts;


    suser = rsaEncrypt(p1, p2, suser);

    spass = rsaEncrypt(p1, p2, spass);

    req.reset();
    req.ack = "login";


    req.payload.put("passwd", spass);
    req.payload.put("userid", suser);
    req.body.put("lang", "en_US");
    req.body.put("mts", mtsToken);
    req.body.put("app", "");
    req.body.put("session_expire", "0");
    req.mtsToken = mtsToken;

    res = send(req);

    return res;

  }

  /**
   * Overwrites the envelope's token with the current one, posts it as JSON to the endpoint, and
   * maps the JSON reply to an ActionResult. The raw reply body is logged at debug level, and any
   * failure is wrapped in GenericException.
   */
  public ActionResult send(RequestEnvelope req) throws GenericException {

    ActionResult res = null;

    try {
      req.mtsToken = mtsToken;
      String sreq = igcServer.objectMapper.writeValueAsString(req);
      HttpResponse sres = bridge.sendPost(endpoint, sreq);

      logger.debug(sres.body);

      JsonNode node = sres.getJson();

      res = igcServer.objectMapper.treeToValue(node, ActionResult.class);


    } catch (Exception e) {
      throw new GenericException(e);
    }

    return res;

  }

  /** relays named values as the query of a GET to the endpoint, the mts token with them */
  public ActionResult sendGet(Map<String, String> query) throws GenericException {
    // For example, endpoint "api" and a query of a=1 build "api?_mts_=<token>&a=1", with entries
    // appended in the map's iteration order.
    StringBuilder path = new StringBuilder(endpoint == null ? "" : endpoint).append('?')
        .append(encodeParam("_mts_", mtsToken == null ? "" : mtsToken));
    for (Map.Entry<String, String> e : query.entrySet()) {
      path.append('&').append(encodeParam(e.getKey(), e.getValue() == null ? "" : e.getValue()));
    }
    try {
      return igcServer.objectMapper.treeToValue(bridge.sendGet(path.toString()).getJson(), ActionResult.class);
    } catch (Exception e) {
      throw new GenericException(e);
    }
  }

  /**
   * Builds a public key from the hex modulus and exponent and encrypts the text's default-charset
   * bytes with the provider's default RSA transformation. It returns the ciphertext as uppercase
   * hex, and an odd-length result such as "ABC" becomes "0ABC".
   */
  private String rsaEncrypt(String modulusHex, String exponentHex, String plainText) throws GenericException {

    String eText = null;

    try {
      BigInteger bi = new BigInteger(modulusHex, 16);
      BigInteger be = new BigInteger(exponentHex, 16);

      RSAPublicKeySpec pk = new RSAPublicKeySpec(bi, be);
      KeyFactory factory = KeyFactory.getInstance("RSA");
      PublicKey pukey = factory.generatePublic(pk);


      Cipher rsaCipher = Cipher.getInstance("RSA");
      rsaCipher.init(Cipher.ENCRYPT_MODE, pukey);
      eText = CommonUtil.bytesToHexUpper(rsaCipher.doFinal(plainText.getBytes()));
      // pad to an even number of hex digits
      if ((eText.length() & 1) == 1) {
        eText = ("0" + eText);
      }
    } catch (Exception e) {
      throw new GenericException(e);
    }

    return eText;

  }

  /**
   * Nulls the bridge even when closing it fails, so a second close does nothing. Close failures
   * are only logged.
   */
  public void close() {
    try {

      if (bridge != null) {
        bridge.close();
      }
      bridge = null;

    } catch (Exception ert) {
      logger.error("error on closing bridge -- resource leak", ert);
    }
  }

}
