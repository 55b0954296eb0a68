/*
 * Holds the agent's settings as a process-wide singleton: initGlobalConfig builds one instance
 * from a properties file through SetupData, and getGlobalConfig hands it out. The constructor
 * reads its values once into fields, applying defaults, deriving the statistics URLs and locating
 * shell scripts next to init.sh on the classpath. It also groups indexed realm and RADIUS
 * attribute keys into sorted lists of maps. Most getters return these cached fields, while
 * getOption, getConnectorOptions and getHeaderNameRemoteAddress query SetupData on each call, so
 * initGlobalConfig must run before any of them.
 */
package ru.seltevo.bgbilling.kernel.wifi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.seltevo.common.ParameterMap;

public class GlobalConfig
{
    private static Logger log = Logger.getLogger( GlobalConfig.class);
    
    private SetupData setup = null;
    private List<Map<String, String>> authAttrs = new ArrayList<Map<String, String>>();
    private List<Map<String, String>> realms = new ArrayList<Map<String, String>>();

    private String serverLogin = null;
    private String serverPasswd = null;
    private String serverHttpUrl = null;
    private String serverHttpsUrl = null;
    private String statHttpUrl = null;
    private String statHttpsUrl = null;

    private String passwordUrl = null;

    
    private String portalHttpUrl = null;
    private String portalHttpsUrl = null;
    
    private String cardLink = null;

    boolean useRealm = false;

    private boolean showStatistics = false;
    
    private boolean remindPassword = true;
    
    private boolean useHttps = false;
    
    private int httpPort = 0;
    private int httpsPort = 0;
    
    private int mid = 0;
    
    /**
     * The sole instance, replaced on each initGlobalConfig call.
     */
    private static GlobalConfig cfg = null;
    private String loginScript = null;
    private String logoutScript = null;
    
    private String initScript = null;
    private String ipCountScript = null;
    
    private int agentPort = 0;
    
    private boolean dhcp = false;
    
    private int adminPort = 0;
    
    private String accountHost = null;
    private String authHost = null;
    
    
    private int accountPort = 0;
    private int authPort = 0;
    
    private byte[] secret = null;
    
    private String nasId = null;
    
    /**
     * Static but assigned by the constructor, so it holds the value read by the latest instance
     * built.
     */
    private static String arpCommand = null;
    
    private boolean useIpTables = true;
    
    boolean clearChain = false;
    
    private boolean sendRadiusUpdates = false;
    
    /**
     * 60 is the default, because the constructor passes the current field value as the fallback
     * for radius.update.timeout.
     */
    private int radiusUpdateTimeout = 60;
    
    private boolean allowLinking = false;

    private boolean useSSI = false;
    
    private boolean useHttpsClientAuth = true;
        
    /**
     * Function to return single instance of the global configurations class
     * @return single instance of the global configurations class
     */
    public static GlobalConfig getGlobalConfig()
    {
        // Returns null if initGlobalConfig has not been called yet.
        return cfg;
    }
    
    /**
     * Initializes global configurations with properties file name
     * @param propertyName
     */
    public static void initGlobalConfig(String propertyName)
    {
        // Calling it again builds a new instance from the file; references taken earlier keep the
        // old values.
        cfg = new GlobalConfig(propertyName);
    }
    
    private GlobalConfig(String propertyName)
    {
        
        // SetupData must exist before initRealms and initSAuthAttributeList, which both read
        // sub-maps from it.
        setup = new SetupData(propertyName);
        initRealms();
        initSAuthAttributeList();
        
        mid = setup.getInt("billing.server.moduleId", 0);
        serverLogin = setup.get("billing.server.login", null);
        serverPasswd = setup.get("billing.server.passwd", null);
        serverHttpUrl = setup.get("billing.server.http.url", null);
        serverHttpsUrl = setup.get("billing.server.https.url", null);

        portalHttpUrl = setup.get( "portal.http.url", null);
        portalHttpsUrl = setup.get( "portal.https.url", null);

        // Any positive value enables reminders, so 1 or 2 give true and 0 or a negative number
        // false.
        remindPassword = (setup.getInt("billing.server.password.remind", 0) > 0);

        httpPort = setup.getInt("portal.http.port", 9090);
        httpsPort = setup.getInt("portal.https.port", 0);

        cardLink = setup.get( "portal.card.link", "");

        // Only exactly 1 enables realms; 2 leaves it false, unlike the > 0 checks around it.
        useRealm = (setup.getInt("portal.use.realm", 0) == 1);

        useHttps = (setup.getInt("wifi.agent.server.https", 0) > 0); 
        showStatistics = (setup.getInt("billing.server.show.statistics", 0) > 0);
        
        // Built by appending /webexecuter to the server URLs; when a server URL is not set, Java
        // string concatenation yields the text null/webexecuter.
        statHttpUrl = serverHttpUrl + "/webexecuter";
        statHttpsUrl = serverHttpsUrl + "/webexecuter";
        agentPort = setup.getInt("wifi.agent.port", 5555);
        dhcp = setup.getInt("dhcp", 0) > 0;
        adminPort = setup.getInt("wifi.agent.port.admin", 5556);

        authHost = setup.get("radius.auth.host", null);
        accountHost = setup.get("radius.account.host", null);
        
        authPort = setup.getInt("radius.auth.port", 1815);
        accountPort = setup.getInt("radius.account.port", 1816);
        
        // String.getBytes here uses the platform default charset.
        secret = setup.get("radius.secret", null).getBytes();
        nasId = setup.get("radius.nasId", null);
        
        arpCommand = setup.get("wifi.agent.arp.command", "/sbin/arp");
        
        // Inverted flag: iptables stays in use unless wifi.agent.not.use.iptables is exactly 1.
        useIpTables = setup.getInt("wifi.agent.not.use.iptables", 0) != 1;
        
        // The fallback is 1, so updates are sent by default; any other value turns them off.
        sendRadiusUpdates = setup.getInt("radius.update.send", 1) == 1;
        radiusUpdateTimeout = setup.getInt("radius.update.timeout", radiusUpdateTimeout);
        
        // Read with getBoolean rather than as an integer flag, with true as the default.
        useHttpsClientAuth = setup.getBoolean("portal.https.client.auth", true);
        
        try
        {
            // Class.getResource returns null when init.sh is not on the classpath; the resulting
            // exception is caught below, leaving all four script paths null.
            String path = WiFiAgent.class.getResource("/init.sh").getPath();

            // Cuts the path just before init.sh to get its directory, where the other scripts are
            // expected, e.g. a path ending in /conf/init.sh yields /conf/login.sh.
            path = path.substring(0, path.indexOf("init.sh"));
            
            loginScript = path + "login.sh";
            logoutScript = path + "logout.sh";
            initScript = path + "init.sh";
            ipCountScript = path + "ip_counts.sh";
        }
        catch (Exception e)
        {
            // Only logged; construction goes on with the remaining settings.
            log.error("", e);
        }
        
        allowLinking = setup.getInt("portal.allow.linking", 0) == 1;
        useSSI = setup.getInt("portal.use.ssi", 0) == 1;
        
        // Package-private like useRealm, so classes in this package can read it directly.
        clearChain = setup.getInt("wifi.agent.iptables.clear", 0) == 1;
    }
    
    public String getAccountHost()
    {
        return accountHost;
    }
    public int getAccountPort()
    {
        return accountPort;
    }
    public String getAuthHost()
    {
        return authHost;
    }
    
    public int getAuthPort()
    {
        return authPort;
    }
    
    public String getNasId()
    {
        return nasId;
    }
    
    public byte[] getSecret()
    {
        return secret;
    }
    
    public String getInitScript()
    {
        return initScript;
    }
    
    public String getLoginScript()
    {
        return loginScript;
    }
    
    public String getLogoutScript()
    {
        return logoutScript;
    }
    
    public String getCardLink()
    {
        return cardLink;
    }
    
    public int getHttpPort()
    {
        return httpPort;
    }
    
    public int getHttpsPort()
    {
        return httpsPort;
    }
    
    public int getMid()
    {
        return mid;
    }
    
    public String getPasswordUrl()
    {
        return passwordUrl;
    }
    
    public String getPortalHttpsUrl()
    {
        return portalHttpsUrl;
    }

    public String getPortalHttpUrl()
    {
        return portalHttpUrl;
    }
    
    public boolean isRemindPassword()
    {
        return remindPassword;
    }
    
    public String getServerHttpsUrl()
    {
        return serverHttpsUrl;
    }

    public String getServerHttpUrl()
    {
        return serverHttpUrl;
    }

    public String getServerLogin()
    {
        return serverLogin;
    }

    public String getServerPasswd()
    {
        return serverPasswd;
    }

    public boolean isShowStatistics()
    {
        return showStatistics;
    }
    
    public String getStatHttpsUrl()
    {
        return statHttpsUrl;
    }

    public String getStatHttpUrl()
    {
        return statHttpUrl;
    }
    
    public boolean isUseHttps()
    {
        return useHttps;
    }
    
    public boolean isUseRealm()
    {
        return useRealm;
    }
    
    /**
     * Returns the stored list itself, not a copy, so a caller's changes are seen by every later
     * caller.
     */
    public List<Map<String, String>> getAuthAttrs()
    {
        return authAttrs;
    }

    /**
     * Return list of realms read from the property-file
     * @return list of realms
     */
    public List<Map<String, String>> getRealms()
    {
        return realms;
    }

    public SetupData getSetup()
    {
        return setup;
    }
    
    /**
     * Reads straight from SetupData on each call, for keys that have no dedicated field.
     */
    public String getOption(String key)
    {
        return setup.get(key);
    }
    
    /**
     * Read the list of authentication atbributes from property-file and puts the to the 
     * authAttrs field  
     */
    private void initSAuthAttributeList()
    {
        // Each sub-map key is split at its first dot into a group key and a suffix, so a key
        // without a dot makes substring throw and fails construction. For example, 2.vendor=9 and
        // 2.attr=26 become one map {key=2, vendorCode=9, attrCode=26}.
        ParameterMap values = setup.sub("wifi.agent.radius.atrubute.");

        Map<String, Map<String, String>> result = new HashMap<String, Map<String, String>>();
        for (Map.Entry<String, String> entry : values.entrySet())
        {
            String longKey = entry.getKey();
            String key = longKey.substring(0, longKey.indexOf("."));
            String suffix = longKey.substring(longKey.indexOf(".")+1);
            
            Map<String, String> value = result.get(key);
            if (value == null)
            {
                value = new HashMap<String, String>();
                result.put(key, value);
            }
            // Suffixes are matched by prefix, so vendor or vendorId both set vendorCode; a suffix
            // matching none of the three adds only the key entry.
            if (suffix.startsWith("vendor"))
            {
                value.put("vendorCode", entry.getValue());
            }
            else if (suffix.startsWith("attr"))
            {
                value.put("attrCode", entry.getValue());
            }
            else if (suffix.startsWith("type"))
            {
                value.put("type", entry.getValue());
            }
            
            // Written for every entry, so each group map carries its own group key.
            value.put("key", key);
        }
        for (Map.Entry<String, Map<String, String>> entry : result.entrySet())
        {            
            authAttrs.add(entry.getValue());
        }
        // HashMap iteration has no set order, so the filled list is ordered with KeyComparator.
        Collections.sort(authAttrs, new KeyComparator());
    }
    
    public Map<String, String> getConnectorOptions(){
        
        // A fresh map is built on each call, so callers may change it without touching the
        // configuration.
        ParameterMap values = setup.sub("portal.tomcat.connector.attribute.");
        Map<String, String> connectorOptions = new HashMap<String, String>();
        for (Map.Entry<String, String> entry : values.entrySet())
        {
            connectorOptions.put(entry.getKey(), entry.getValue());
        }
        return connectorOptions;
    }
    
    /**
     * Read the list of realms from property-file and puts the to the 
     * realms field
     */
    private void initRealms()
    {
        // Same grouping as for the auth attributes, with realm and title suffixes; e.g. 1.realm
        // and 1.title form one map whose key is 1.
        ParameterMap values = setup.sub("portal.tarif.");
        Map<String, Map<String, String>> result = new HashMap<String, Map<String, String>>();
        for (Map.Entry<String, String> entry : values.entrySet())
        {
            String longKey = entry.getKey();
            String key = longKey.substring(0, longKey.indexOf("."));
            String suffix = longKey.substring(longKey.indexOf(".")+1);
            
            Map<String, String> value = result.get(key);
            if (value == null)
            {
                value = new HashMap<String, String>();
                result.put(key, value);
            }
            if (suffix.startsWith("realm"))
            {
                value.put("realm", entry.getValue());
            }
            else if (suffix.startsWith("title"))
            {
                value.put("title", entry.getValue());
            }
            
            value.put("key", key);
        }
        for (Map.Entry<String, Map<String, String>> entry : result.entrySet())
        {            
            realms.add(entry.getValue());
        }
        Collections.sort(realms, new KeyComparator());
    }
    
    public int getAdminPort()
    {
        return adminPort;
    }
    
    public int getAgentPort()
    {
        return agentPort;
    }
    
    public boolean isDhcp()
    {
        return dhcp;
    }
    
    public String getArpCommand()
    {
        return arpCommand;
    }
    
    public boolean isAllowLinking()
    {
        return allowLinking;
    }
    
    public boolean isUseSSI()
    {
        return useSSI;
    }
    
    public boolean isUseIpTables()
    {
        return useIpTables;
    }
    
    public boolean isClearChain()
    {
        return clearChain;
    }

    public String getIpCountScript()
    {
        return ipCountScript;
    }
    
    public boolean isSendRadiusUpdates()
    {
        return sendRadiusUpdates;
    }
    
    public int getRadiusUpdateTimeout()
    {
        return radiusUpdateTimeout;
    }
    
    public boolean isUseHttpsClientAuth()
    {	
        return useHttpsClientAuth;
    }
    
    public String getHeaderNameRemoteAddress()
    {
        // Not cached: read from SetupData on each call, with no default passed.
        return setup.get("portal.http.header.name.remote.addr");
    }
    
}
