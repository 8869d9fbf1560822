/*
 * Holds application and server settings as a plain bean that Jackson can build from JSON, with one
 * getter and setter per field and no logic of its own. Unknown JSON properties are skipped rather
 * than failing the read, and wrapper types let any setting stay null when it is absent.
 */
package com.melnevel.registrar.service.reference;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * ignoreUnknown lets the payload carry properties this class lacks; without it Jackson would throw
 * on the first unrecognised name.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AppInfo {
    private String serverUrl;
    /**
     * Kept as text, so callers must parse it before using it as a number.
     */
    private String serverPort;
    private String serverUiRootPath;
    private String serverState;
    private String version;
    private String applicationName;
    /**
     * Also text rather than a number; a missing or non-numeric value only shows up when a caller
     * parses it.
     */
    private String idleDurationInMinutes;

    /**
     * Boxed Boolean and Integer fields stay null when the JSON omits them, so callers must tell an
     * absent value apart from false or zero.
     */
    private Boolean onPremise;

    private Boolean shouldExpireAccounts;

    private Boolean shouldDeleteAccountsAfterExpiration;

    /**
     * Day counts for demo accounts; nothing here enforces a range or relates the two counts to
     * each other.
     */
    private Integer demoAccountExpireAfterDays;

    private Integer demoAccountDeleteAfterDays;

    private Boolean allowMultipleLoginsAtTheSameTime;

    private String buildNumber;
    private String releaseVersion;

    /**
     * Jackson derives the JSON property name from the getter and setter pair, so this field maps
     * to a property spelled debugmode.
     */
    private Boolean debugmode;

    private String supportEmail;
    private Boolean allowManagingEntityGeneration;
    private String supportPhone;
    private String copyrightHolder;

    private String mailFromEmail;
    private String mailFromName;

    private String smsSenderName;

    private String authenticationType;
    private String passwordReminderMethod;

    /**
     * Stores the hash text exactly as received; this class neither computes nor checks it.
     */
    private String md5HashedInitialPassword;

    public String getAuthenticationType() {
        return authenticationType;
    }

    public void setAuthenticationType(String authenticationType) {
        this.authenticationType = authenticationType;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public String getServerPort() {
        return serverPort;
    }

    public void setServerPort(String serverPort) {
        this.serverPort = serverPort;
    }

    public String getServerUiRootPath() {
        return serverUiRootPath;
    }

    public void setServerUiRootPath(String serverUiRootPath) {
        this.serverUiRootPath = serverUiRootPath;
    }

    public String getServerState() {
        return serverState;
    }

    public void setServerState(String serverState) {
        this.serverState = serverState;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getApplicationName() {
        return applicationName;
    }

    public void setApplicationName(String applicationName) {
        this.applicationName = applicationName;
    }

    public String getIdleDurationInMinutes() {
        return idleDurationInMinutes;
    }

    public void setIdleDurationInMinutes(String idleDurationInMinutes) {
        this.idleDurationInMinutes = idleDurationInMinutes;
    }

    /**
     * Returns the boxed value, which may be null; unboxing it directly in a condition would throw
     * a NullPointerException.
     */
    public Boolean getOnPremise() {
        return onPremise;
    }

    public void setOnPremise(Boolean onPremise) {
        this.onPremise = onPremise;
    }

    public Boolean getShouldExpireAccounts() {
        return shouldExpireAccounts;
    }

    public void setShouldExpireAccounts(Boolean shouldExpireAccounts) {
        this.shouldExpireAccounts = shouldExpireAccounts;
    }

    public Boolean getShouldDeleteAccountsAfterExpiration() {
        return shouldDeleteAccountsAfterExpiration;
    }

    public void setShouldDeleteAccountsAfterExpiration(Boolean shouldDeleteAccountsAfterExpiration) {
        this.shouldDeleteAccountsAfterExpiration = shouldDeleteAccountsAfterExpiration;
    }

    public Integer getDemoAccountExpireAfterDays() {
        return demoAccountExpireAfterDays;
    }

    public void setDemoAccountExpireAfterDays(Integer demoAccountExpireAfterDays) {
        this.demoAccountExpireAfterDays = demoAccountExpireAfterDays;
    }

    public Integer getDemoAccountDeleteAfterDays() {
        return demoAccountDeleteAfterDays;
    }

    public void setDemoAccountDeleteAfterDays(Integer demoAccountDeleteAfterDays) {
        this.demoAccountDeleteAfterDays = demoAccountDeleteAfterDays;
    }

    public Boolean getAllowMultipleLoginsAtTheSameTime() {
        return allowMultipleLoginsAtTheSameTime;
    }

    public void setAllowMultipleLoginsAtTheSameTime(Boolean allowMultipleLoginsAtTheSameTime) {
        this.allowMultipleLoginsAtTheSameTime = allowMultipleLoginsAtTheSameTime;
    }

    public String getBuildNumber() {
        return buildNumber;
    }

    public void setBuildNumber(String buildNumber) {
        this.buildNumber = buildNumber;
    }

    public String getReleaseVersion() {
        return releaseVersion;
    }

    public void setReleaseVersion(String releaseVersion) {
        this.releaseVersion = releaseVersion;
    }

    /**
     * Null when the JSON omits it, like every Boolean here.
     */
    public Boolean getDebugmode() {
        return debugmode;
    }

    public void setDebugmode(Boolean debugmode) {
        this.debugmode = debugmode;
    }

    public String getSupportEmail() {
        return supportEmail;
    }

    public void setSupportEmail(String supportEmail) {
        this.supportEmail = supportEmail;
    }

    public String getSupportPhone() {
        return supportPhone;
    }

    public void setSupportPhone(String supportPhone) {
        this.supportPhone = supportPhone;
    }

    public String getCopyrightHolder() {
        return copyrightHolder;
    }

    public void setCopyrightHolder(String copyrightHolder) {
        this.copyrightHolder = copyrightHolder;
    }

    public String getMailFromEmail() {
        return mailFromEmail;
    }

    public void setMailFromEmail(String mailFromEmail) {
        this.mailFromEmail = mailFromEmail;
    }

    public String getMailFromName() {
        return mailFromName;
    }

    public void setMailFromName(String mailFromName) {
        this.mailFromName = mailFromName;
    }

    public String getSmsSenderName() {
        return smsSenderName;
    }

    public void setSmsSenderName(String smsSenderName) {
        this.smsSenderName = smsSenderName;
    }

    public String getPasswordReminderMethod() {
        return passwordReminderMethod;
    }

    public void setPasswordReminderMethod(String passwordReminderMethod) {
        this.passwordReminderMethod = passwordReminderMethod;
    }

    /**
     * The getter and setter pass the string through unchanged, with no check on its length or
     * format.
     */
    public String getMd5HashedInitialPassword() {
        return md5HashedInitialPassword;
    }

    public void setMd5HashedInitialPassword(String md5HashedInitialPassword) {
        this.md5HashedInitialPassword = md5HashedInitialPassword;
    }

    /**
     * Placed last although its field sits among the support fields; Jackson matches properties by
     * name, so this order has no effect on mapping.
     */
    public Boolean getAllowManagingEntityGeneration() {
        return allowManagingEntityGeneration;
    }

    public void setAllowManagingEntityGeneration(Boolean allowManagingEntityGeneration) {
        this.allowManagingEntityGeneration = allowManagingEntityGeneration;
    }

}
