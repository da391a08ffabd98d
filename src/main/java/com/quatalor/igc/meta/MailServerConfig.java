/*
 * Mail server settings bound from JSON by Jackson, which ignores unknown keys. The auth user and
 * password accept values prefixed with "{ENC}". The password is kept in both a decrypted and an
 * encrypted form. The reported enabled state also requires the host and port to be filled in.
 */
package com.quatalor.igc.meta;

import com.quatalor.exceptions.GenericException;
import com.quatalor.utility.CommonUtil;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class MailServerConfig {

    private boolean enabledFlag = false;

    @JsonProperty("hostname")
    public String hostName = null;

    @JsonProperty("port")
    public String portNumber = null;

    @JsonProperty("useauth")
    public boolean useAuth = false;

    private String authUser;

    private String plainPassword;
    private String encryptedPassword;

    @JsonIgnore
    public boolean passwordWasSet = false;

    @JsonProperty("external")
    public String externalAddress = null;

    @JsonProperty("protocol")
    public String protocol = null;

    @JsonProperty("encryption")
    public String encryption = "";

    @JsonProperty("starttls")
    public boolean startTls;

    @JsonProperty("sender")
    public String sender;

    @JsonProperty("sender_name")
    public String senderName;

    @JsonProperty("timeout")
    public int timeout;

    @JsonProperty("charset")
    public String charset;

    @JsonProperty("email_noti_report_health_check")
    public String healthCheckEmail;
    @JsonProperty("email_noti_system_error")
    public String systemErrorEmail;

    /**
     * Returns the decrypted user name, because setAuthUser decrypts before storing.
     */
    @JsonProperty("authuser")
    public String getAuthUser() {
        return authUser;
    }

    @JsonProperty("authuser")
    public void setAuthUser(String authUser) throws GenericException {
        // The five-character prefix "{ENC}" is stripped before the rest is decrypted.
        if (authUser != null && authUser.startsWith("{ENC}")) {
            authUser = CommonUtil.decryptSecret(authUser.substring(5));
        }
        this.authUser = authUser;
    }

    /**
     * JSON output under "password" is the "{ENC}" form or null, never the plain text.
     */
    @JsonProperty("password")
    public String getEncryptedPassword() {
        return encryptedPassword;
    }

    @JsonProperty("password")
    public void setPassword(String password) throws GenericException {
        // passwordWasSet becomes true only for a plain input, marking a newly entered password; a
        // null input changes nothing.
        if (password != null && password.startsWith("{ENC}")) {
            this.encryptedPassword = password;
            this.plainPassword = CommonUtil.decryptSecret(password.substring(5));
        } else if (password != null) {
            passwordWasSet = true;
            this.plainPassword = password;
            this.encryptedPassword = "{ENC}" + CommonUtil.encryptSecret(password);
        }
    }

    @JsonIgnore
    public String getPlainPassword() {
        return this.plainPassword;
    }

    /**
     * Example: enabled set true with a host but an empty port reports false.
     */
    @JsonProperty("enabled")
    public boolean isEnabled() {
        boolean result = false;
        if (enabledFlag) {
            if (hostName != null && !hostName.isEmpty()
                    && portNumber != null && !portNumber.isEmpty()) {
                result = true;
            }
        }
        return result;
    }

    @JsonProperty("enabled")
    public void setEnabled(boolean enabledFlag) {
        this.enabledFlag = enabledFlag;
    }
}
