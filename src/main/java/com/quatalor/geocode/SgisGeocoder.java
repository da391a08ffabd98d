/*
 * Geocoder that turns a free-form address into query parameters and fetches the service's response
 * through the inherited fetchUrl. buildQuery drops any parenthesised part, splits the rest on
 * spaces, and places each token by its suffix into the sido, cgg, dong or roadname slot. An
 * unmatched first token becomes sido, and later unmatched tokens build jibun. The parameter set
 * sent depends on the request type: jibun by default, road once a road-name token appears.
 */
package com.quatalor.geocode;

import com.quatalor.external.GeocodeProvider;
import com.quatalor.rpc.igcServer;
import com.quatalor.utility.DelimitedTokenizer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SGIS geocoder implementation.
 */
public class SgisGeocoder extends HttpGeocoder implements GeocodeProvider {
    private static final Logger log2 = LoggerFactory.getLogger(SgisGeocoder.class);

    private static final String SIDO_KEY = "sido";
    private static final String SIGUNGU_KEY = "sigungu";
    private static final String DONG_KEY = "dong";
    private static final String JIBUN_KEY = "jibun";
    private static final String ROADNAME_KEY = "roadname";
    private static final String BDNUM_KEY = "bdnum";

    /**
     * Sent as the type parameter; ROAD_TYPE replaces the JIBUN_TYPE default as soon as a road-name
     * token is seen.
     */
    private static final int JIBUN_TYPE = 2;
    private static final int ROAD_TYPE = 1;

    public SgisGeocoder() {
        baseUrl = igcServer.getInstance().environment.getValue("geocode", "sgis_url");
    }

    @Override
    public String geocode(String address) {
        // buildQuery's output begins with "&", so it is appended directly after the existing query
        // parameter.
        String query = address == null ? "" : buildQuery(address);
        return fetchUrl(baseUrl + "?apikey=API_KEY_PLACEHOLDER" + query);
    }

    public String buildQuery(String address) {
        if (address == null || address.isEmpty()) {
            // Null or empty input is returned unchanged, without any parsing.
            return address;
        }
        // remove text from address like '(...)'
        int idx1 = address.indexOf("(");
        // Only the first "(" and the first ")" count, and everything from "(" onward is cut,
        // including text after ")": "A B (C) D" becomes "A B ".
        int idx2 = address.indexOf(")");
        if (idx1 > -1 && idx2 > idx1) {
            address = address.substring(0, idx1);
        }
        // split address into tokens
        DelimitedTokenizer atok = new DelimitedTokenizer(address, " ");

        // Records which slot was filled last; the switch below reads it when an unmatched token
        // arrives.
        int mode = 0; // 0:start, 1:after sido, 2:after sigungu, 3:after dong, 4:after road name

        String sido = null, cgg = null, dong = null, jibun = null, roadname = null;

        String tid, address2;
        String errmsg = null;

        // default jibun
        int reqtype = JIBUN_TYPE;

        while (atok.hasMoreTokens()) {

            tid = atok.nextToken();

            // Tokens with any of these endings fill cgg. If sido is still unset and the token
            // contains either inner substring, sido is also set to a fixed value. A later token of
            // the same kind overwrites an earlier one.
            if (tid.endsWith("\ufffd\ufffd")
                    || tid.endsWith("\ufffd\ufffd")
                    || tid.endsWith("\ufffd\ufffd")) {
                if (sido == null && (tid.indexOf("\ufffd\ufffd\ufffd\ufffd") > -1 || tid.indexOf("\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd") > -1)) {
                    sido = "\ufffd\ufffd\ufffd\ufffd";
                }
                cgg = tid;
                mode = 2;
            } else if (tid.endsWith("\ufffd\ufffd")
                    || tid.endsWith("\ufffd\ufffd")
                    || tid.endsWith("\ufffd\ufffd")) {
                dong = tid;
                mode = 3;
            } else if (tid.endsWith("\ufffd\ufffd")) {
                roadname = tid;
                mode = 4;
                // One road-name token is enough to switch the whole query to the road parameter
                // set.
                reqtype = ROAD_TYPE;
            } else {
                // An unmatched token fills sido only while no other slot has been filled; after
                // that every unmatched token goes into jibun.
                if (mode == 0) {
                    sido = tid;
                    mode = 1;
                } else {

                    // errmsg is set only for modes 1 and 2; modes 3 and 4 leave it unchanged.
                    switch (mode) {
                        case 1:
                            errmsg = "Missing " + SIGUNGU_KEY;
                            break;
                        case 2:
                            errmsg = "Missing " + DONG_KEY;
                            break;

                    }

                    if (jibun == null) {
                        jibun = tid;
                    } else {

                        // Unmatched tokens are joined with single spaces, so "12" then "3" give
                        // jibun "12 3".
                        jibun += " " + tid;
                    }
                }
            }

            if (errmsg != null) {
                log2.warn(errmsg);
                errmsg = null;
            }
        }

        address2 = "";

        // Example with tokens S (unmatched), C (district suffix), D (dong suffix) and 123:
        // "&type=2&sido=S&sigungu=C&dong=D&jibun=123". Values are appended unencoded; fetchUrl's
        // URI rebuild encodes them.
        if (reqtype == JIBUN_TYPE) {
            address2 += "&type=" + reqtype;
            if (sido != null) {
                address2 += "&sido=" + sido;
            }
            if (cgg != null) {
                address2 += "&sigungu=" + cgg;
            }
            if (dong != null) {
                address2 += "&dong=" + dong;
            }
            if (jibun != null) {
                address2 += "&jibun=" + jibun;
            }
        } else {
            // The road set leaves dong out and sends the accumulated jibun under bdnum.
            address2 += "&type=" + reqtype;
            if (sido != null) {
                address2 += "&sido=" + sido;
            }
            if (cgg != null) {
                address2 += "&sigungu=" + cgg;
            }
            if (roadname != null) {
                address2 += "&roadname=" + roadname;
            }
            if (jibun != null) {
                address2 += "&bdnum=" + jibun;
            }
        }

        return address2;
    }

}
