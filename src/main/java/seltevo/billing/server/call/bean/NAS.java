/*
 * Holds one network access server's record: its address as a long, numeric id, identifier, vendor
 * code, shared secret, script, its own config id and a text list of common config ids, plus the
 * parsed configuration and its raw text. Numeric fields start at -1 and strings start empty, so an
 * unfilled object can be recognised. The config fields stay null until a loader sets them.
 */
package seltevo.billing.server.call.bean;

import seltevo.billing.common.IPUtils;

import ru.seltevo.common.Preferences;

public class NAS {
    private long ipAddr = -1;
    private int id = -1;
    private String identifier = "";
    private int vendor = -1;
    private String secret = "";
    private String script = "";
    private int configId = -1;
    private String commonConfigIds = "";

    private Preferences config;
    private String configString;

    public NAS() {
    }

    public void setId(int value) {
        id = value;
    }

    /**
     * Reads the same field as getIpAddress.
     */
    public long getIpAddr() {
        return ipAddr;
    }

    public void setIpAddr(long ipAddr) {
        this.ipAddr = ipAddr;
    }

    public void setConfigId(int configId) {
        this.configId = configId;
    }

    public void setVendor(int value) {
        vendor = value;
    }

    public void setIdentifier(String value) {
        identifier = value;
    }

    public void setConfig(Preferences setup) {
        config = setup;
    }

    public void setSecret(String value) {
        secret = value;
    }

    public String getScript() {
        return script;
    }

    public void setScript(String script) {
        this.script = script;
    }

    @Override
    public String toString() {
        // The address is rendered from its long form through IPUtils. Secret, script and config
        // ids are left out of the text.
        StringBuffer sb = new StringBuffer();
        sb.append(" NAS [ IP=");
        sb.append(IPUtils.convertLongIpToString(ipAddr));
        sb.append("; Identifier=");
        sb.append(identifier);
        sb.append("; Vendor=");
        sb.append(vendor);
        sb.append(" ]");

        return sb.toString();
    }

    public int getId() {
        return id;
    }

    public Preferences getConfig() {
        // Never returns null. While no config has been set, each call builds a new empty
        // Preferences, so changes made to that object are not kept.
        return config != null ? config : new Preferences();
    }

    public String getIdentifier() {
        return identifier;
    }

    public long getIpAddress() {
        return ipAddr;
    }

    public String getSecret() {
        return secret;
    }

    public int getVendor() {
        return vendor;
    }

    public int getConfigId() {
        return configId;
    }

    public void setCommonConfigIds(String commonConfigIds) {
        this.commonConfigIds = commonConfigIds;
    }

    public String getCommonConfigIds() {
        return commonConfigIds;
    }

    public String getConfigString() {
        // Null until setConfigString is called, unlike the other strings, which default to empty.
        return configString;
    }

    public void setConfigString(String configString) {
        this.configString = configString;
    }
}
