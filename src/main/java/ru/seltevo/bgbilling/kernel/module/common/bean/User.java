/*
 * Holds a user's account data: login, contact data, password, status, contract settings, access
 * rule lists, group ids and permitted actions. The config text is parsed on demand into
 * Preferences and held under a soft reference. isShowActionsPermitErrors reads one key from that
 * parsed config, so it depends on config being set.
 */
package ru.seltevo.bgbilling.kernel.module.common.bean;

import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;

import ru.seltevo.common.Preferences;
import ru.seltevo.common.model.IdTitle;

public class User  extends IdTitle {
    /**
     * getStatusString maps STATUS_ENABLE to "работает" and any other value to "заблокирован".
     */
    public final static int STATUS_ENABLE = 0;
    public final static int STATUS_DISABLE = 1;

	/**
	 * ID служебного пользователя 
	 */
	public final static int USER_SERVER = 0;

	/**
	 * ID пользователя договора
	 */
	public final static int USER_CONTRACT = -1;
	
    private String login;
    private String name;
    private String email;
    private String description;
    private String password;
    private Calendar date;
    /**
     * New users start with STATUS_ENABLE.
     */
    private int status = STATUS_ENABLE;
    private long contractGroups;
    private int contractGroupsMode;
    private List<String> ruleAccessObjectParameter;
    private List<String> ruleAccessContractParameter;
    private List<Integer> userGroups;
    /**
     * Package-private; starts as an empty list from the constructor, and setActionList replaces
     * the list object itself.
     */
    List<BGSAction> actionList;
    private int contractPid;
    private int contractCid;
    private String config;
    private String contractTitle;

    /**
     * A soft reference lets the garbage collector drop the parsed config under memory pressure;
     * getConfigSetup rebuilds it when that happens.
     */
    private Reference<Preferences> configSetup;

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @XmlAttribute
    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @XmlAttribute
    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    @XmlAttribute
    public Calendar getDate() {
        return date;
    }

    public void setDate(Calendar date) {
        this.date = date;
    }

    @XmlAttribute
    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    @XmlAttribute
    public long getContractGroups() {
        return contractGroups;
    }

    public void setContractGroups(long contractGroups) {
        this.contractGroups = contractGroups;
    }

    @XmlAttribute
    public int getContractGroupsMode() {
        return contractGroupsMode;
    }

    public void setContractGroupsMode(int contractGroupsMode) {
        this.contractGroupsMode = contractGroupsMode;
    }

    @XmlAttribute
    public List<String> getRuleAccessObjectParameter() {
        return ruleAccessObjectParameter;
    }

    public void setRuleAccessObjectParameter(List<String> ruleAccessObjectParameter) {
        this.ruleAccessObjectParameter = ruleAccessObjectParameter;
    }

    @XmlAttribute
    public List<String> getRuleAccessContractParameter() {
        return ruleAccessContractParameter;
    }

    public void setRuleAccessContractParameter(List<String> ruleAccessContractParameter) {
        this.ruleAccessContractParameter = ruleAccessContractParameter;
    }

    @XmlAttribute
    public List<Integer> getUserGroups() {
        return userGroups;
    }

    public void setUserGroups(List<Integer> userGroups) {
        this.userGroups = userGroups;
    }

    public User() {
        // Only userGroups and actionList start as empty lists; the two rule access lists stay null
        // until set.
        userGroups = new ArrayList<Integer>();
        actionList = new ArrayList<BGSAction>();
    }

    @XmlAttribute
    public int getContractPid() {
        return contractPid;
    }

    public void setContractPid(int contractPid) {
        this.contractPid = contractPid;
    }

    @XmlAttribute
    public int getContractCid() {
        return contractCid;
    }

    public void setContractCid(int contractCid) {
        this.contractCid = contractCid;
    }

    public String getConfig() {
        return config;
    }

    public void setConfig(String config) {
        this.config = config;
    }

    public String getStatusString() {
        String result = "";
        switch (status) {
            case STATUS_ENABLE:
                result = "работает";
                break;
            // Covers STATUS_DISABLE as well as any unknown number.
            default:
                result = "заблокирован";
        }
        return result;
    }

    public List<BGSAction> getActionList() {
        return actionList;
    }

    public void setActionList(List<BGSAction> actionList) {
        this.actionList = actionList;
    }

    @XmlAttribute
    public String getContractTitle() {
        return contractTitle;
    }

    public void setContractTitle(String contractTitle) {
        this.contractTitle = contractTitle;
    }

    /**
     * Rebuilds when nothing is cached or the soft reference was cleared, parsing config with "\n"
     * as the line separator. setConfig does not reset configSetup, so a cached object reflects the
     * config text at the time it was built.
     */
    public Preferences getConfigSetup() {
        Preferences result;
        // кэш конфигурации, пересоздаётся после сборки мусора
        if (configSetup == null || (result = configSetup.get()) == null)
            configSetup = new SoftReference<>(result = new Preferences(config, "\n"));

        return result;
    }

    /**
     * Config key read by isShowActionsPermitErrors.
     */
    private static final String CO_USER_ACTIONS_PERMIT_SHOW_ERRORS = "user.actions.permit.show_errors";

    public boolean isShowActionsPermitErrors() {
        // 1 is passed as the default argument and any value above zero gives true, so 0 or a
        // negative value turns the errors off.
        if (getConfigSetup().getInt(CO_USER_ACTIONS_PERMIT_SHOW_ERRORS, 1) > 0)
            return true;

        return false;
    }

}
