/*
 * Base geocoder whose own geocode returns null; subclasses set baseUrl and call fetchUrl. fetchUrl
 * splits a URL string into scheme, host, path and query, and rebuilds it through java.net.URI so
 * characters that are not allowed in a URL are percent-encoded. It then issues a GET request and
 * returns the body decoded as UTF-8, or null on any failure.
 */
package com.quatalor.geocode;

import com.quatalor.external.GeocodeProvider;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpGeocoder implements GeocodeProvider {
    private static final Logger log = LoggerFactory.getLogger(HttpGeocoder.class);

    /**
     * Public and unset here; SgisGeocoder assigns it in its constructor.
     */
    public String baseUrl = null;

    public HttpGeocoder() {
    }

    @Override
    public String geocode(String address) {
        return null;
    }

    public static String fetchUrl(String reqPath) {
        String request = "";
        String agent = "Mozilla/4.0";
        InputStream is = null;
        Reader reader = null;
        HttpURLConnection connection = null;
        String rcontent = request;
        try {
            // split the URL into scheme, host, path and query so the URI constructor can encode them
            String scheme = "http", domain = "", path = "", qstring = "";

            int schemeIdx = reqPath.indexOf(":");
            int beginIdx = 0, endIdx;
            if (schemeIdx > -1) {
                scheme = reqPath.substring(0, schemeIdx);
                beginIdx = schemeIdx + "://".length();
            }
            // With no "/" after the host, domain stays empty; with no "?" after that, path and
            // qstring stay empty.
            endIdx = reqPath.indexOf("/", beginIdx);
            if (endIdx > -1) {
                domain = reqPath.substring(beginIdx, endIdx);
                beginIdx = endIdx;
            }
            endIdx = reqPath.indexOf("?", beginIdx);
            if (endIdx > -1) {
                path = reqPath.substring(beginIdx, endIdx);
                qstring = reqPath.substring(endIdx + 1);
            }

            // This URI constructor quotes characters not allowed in each part, and toASCIIString
            // escapes non-ASCII text, so a raw address in the query arrives percent-encoded.
            URI uri = new URI(scheme, domain,
                    path, qstring, null);
            URL requestUrl = new URL(uri.toASCIIString());

            connection = (HttpURLConnection) requestUrl.openConnection();
            connection.setDoOutput(false);
            connection.setUseCaches(false);

            connection.setRequestMethod("GET");
            connection.setRequestProperty("User-Agent", agent);

            // The code is only logged; for an error status of 400 or above, getInputStream throws,
            // and the catch below returns null.
            int responseCode = connection.getResponseCode();
            log.info(">> response code {}", responseCode);

            is = connection.getInputStream();
            reader = new InputStreamReader(is, StandardCharsets.UTF_8);

            char[] rbuffer = new char[1024];
            StringWriter rcontentBuff = new StringWriter();
            int n = 0;

            // Reads 1024-character chunks until read returns -1; an empty body gives "".
            while ((n = reader.read(rbuffer)) >= 0) {
                rcontentBuff.write(rbuffer, 0, n);
            }
            rcontentBuff.flush();
            rcontent = rcontentBuff.toString();

        } catch (Exception ex) {
            // Any failure, from parsing the URL to reading the body, makes the result null.
            rcontent = null;
            log.error("error on geocode, request webdata", ex);
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                } else if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                log.warn("error closing geocode response stream", e);
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
        return rcontent;
    }
}
