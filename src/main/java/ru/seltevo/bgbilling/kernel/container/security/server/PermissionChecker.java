/*
 * Loads each user's and each group's rights from the database into in-memory maps and answers
 * whether a user may run a module action on a contract or edit or read a parameter. A lazily
 * created single instance builds the maps on construction and rebuilds them whenever a
 * ModulesChangedEvent arrives. Callers first resolve a request to a ModuleAction with findAction,
 * which may rewrite the module id to the kernel id "0", and then pass that action and module id to
 * checkActionAllow. The static helpers read the shared instance directly, so getInstance must have
 * run before them.
 */
package ru.seltevo.bgbilling.kernel.container.security.server;

import seltevo.billing.server.admin.bgsecure.bean.Group;
import seltevo.billing.server.admin.bgsecure.bean.GroupManager;
import seltevo.billing.server.admin.bgsecure.bean.GroupPermitionsManager;
import seltevo.billing.server.admin.bgsecure.bean.UserGroupManager;
import seltevo.billing.server.admin.bgsecure.bean.UserPermitionsManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.xml.soap.SOAPBody;

import org.apache.log4j.Logger;
import org.w3c.dom.Node;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalAccessException;
import ru.seltevo.bgbilling.kernel.event.EventListener;
import ru.seltevo.bgbilling.kernel.event.EventListenerContext;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGSAction;
import ru.seltevo.bgbilling.kernel.module.common.bean.User;
import ru.seltevo.bgbilling.kernel.module.server.bean.UserManager;
import ru.seltevo.bgbilling.kernel.module.server.event.ModulesChangedEvent;
import ru.seltevo.bgbilling.kernel.plugin.common.BGPluginBase;
import ru.seltevo.bgbilling.kernel.plugin.server.BGPluginManagerServer;
import ru.seltevo.bgbilling.kernel.plugin.server.BGPluginServer;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

public class PermissionChecker
{
    private static final Logger logger = Logger.getLogger(PermissionChecker.class);

    /**
     * Sixteen letters 'A' to 'P'; a letter's index is a 4-bit code whose low two bits are the
     * write rule and next two bits the read rule, e.g. 'G' is index 6 = 0b0110, so write 2 and
     * read 1.
     */
    private static final char[] CODES = new char[16];
    
    static
    {
        int offset = 'A';

        for( int i = 0; i < 16; i++ )
        {
            CODES[i] = (char)(offset + i);
        }
    }

    /**
     * Created on the first getInstance call; getUserPermition and getGroupsPermissions dereference
     * it without creating it.
     */
    private static PermissionChecker instance = null;

    private Setup setup;

    /**
     * Pair taken from a user's getContractPid and getContractCid, kept only when both are
     * positive; the contract check passes them to isContractDisallow as its pid and val arguments.
     */
    public final class ParamEntry
    {
        public final int pid;
        public final int cid;
        public ParamEntry( int pid, int cid )
        {
            this.pid = pid;
            this.cid = cid;
        }
    }

    /**
     * Rights of one user or one group: actions holds "mid_actionID" markers, contractGroups is a
     * bitmask matched against a contract's gr column under contractGroupsMode, pids and opids hold
     * number-plus-letter rule strings, and pairEntry is set for users only.
     */
    public final class PermissionEntry
    {
        public final Set<String> actions;
        public final long contractGroups;
        public final int contractGroupsMode;
        public final List<String> pids;
        public final List<String> opids;
        public final ParamEntry pairEntry;
        public PermissionEntry( Set<String> actions, long contractGroups, int contractGroupsMode, List<String> pids, List<String> opids, ParamEntry pairEntry )
        {
            this.actions = actions;
            this.contractGroups = contractGroups;
            this.contractGroupsMode = contractGroupsMode;
            this.pids = pids;
            this.opids = opids;
            this.pairEntry = pairEntry;
        }
    }

    /**
     * These three maps are replaced as a whole by loadUserActions instead of being edited, so a
     * reader sees either the whole previous set or the whole new one.
     */
    private HashMap<Integer, PermissionEntry> usersPermition = new HashMap<Integer, PermissionEntry>(50);
    private HashMap<Integer, PermissionEntry> groupsPermition = new HashMap<Integer, PermissionEntry>(25);
    private HashMap<Integer, List<Integer>> usersGroups = new HashMap<Integer, List<Integer>>(25);
    /**
     * Module id to display title, used only inside refusal messages; "0" is the kernel and plugins
     * are keyed "p" plus their UID.
     */
    private HashMap<String, String> modules = new HashMap<String, String>();

    /**
     * A failed listener registration is only logged; the instance is still built and loaded once,
     * just not refreshed on module changes.
     */
    private PermissionChecker()
    {
        setup = Setup.getSetup();
        try 
        {
            EventProcessor.getInstance().addListener(new EventListener<ModulesChangedEvent>() {
                
                @Override
                public void notify(ModulesChangedEvent e, EventListenerContext ctx ) throws BGException {
                    reload();
                }
            }, ModulesChangedEvent.class);
        } 
        catch (BGException ex) 
        {
            logger.error(ex.getMessage(), ex);
        }
        reload();
    }

    /**
     * Returns the shared instance, building it and loading all rights on the first call.
     */
    public final static PermissionChecker getInstance(  )
    {
        if( instance == null )
        {
            instance = new PermissionChecker();
        }
        return instance;
    }

    /**
     * Returns null for a user id that was absent from the last load.
     */
    public final static PermissionEntry getUserPermition(int userID)
    {
        return instance.usersPermition.get(userID);
    }
    
    /**
     * Synchronized so an event-triggered reload and another reload cannot interleave; the pooled
     * connection is returned in finally even on failure.
     */
    synchronized void reload()
    {
        logger.info("Reload permissions..");
        Connection con = setup.getDBConnectionFromPool();
        try
        {
            // An exception here skips loadModules and leaves the previous rights maps in place,
            // since they are only swapped at the end of loadUserActions.
            loadUserActions(con);
            loadModules(con);
        }
        catch (Exception ex)
        {
            logger.error(ex.getMessage(), ex);
        }
        finally
        {
            ServerUtils.closeConnection(con);
        }
    }
    
    private void loadModules(Connection con)
    {
        try
        {
            // Unlike the rights maps, this map is cleared and refilled in place, so a SQL failure
            // can leave it partly filled.
            modules.clear();
            modules.put("0", "Основной модуль");
            Statement st = con.createStatement();
            ResultSet rs = st.executeQuery("SELECT id, title FROM module");
            while(rs.next())
            {
                modules.put(rs.getString(1), rs.getString(2));
            }
            rs.close();
            st.close();

            // Only BGPluginServer plugins get an entry, under "p" plus the plugin UID, so their
            // titles can appear in messages.
            for(BGPluginBase plugin : BGPluginManagerServer.getManager_2().getPluginsMap().values())
            {
                if(plugin instanceof BGPluginServer)
                    modules.put("p" + ((BGPluginServer)plugin).getPluginUID(), "Плагин " + plugin.getName());
            }
        }
        catch (SQLException ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Builds complete replacement maps in locals and assigns the fields only after both loops
     * succeed; any exception leaves the old maps untouched.
     */
    private void loadUserActions(Connection con) throws BGException
    {
        HashMap<Integer, PermissionEntry> usersPermition = new HashMap<Integer, PermissionEntry>(50);
        HashMap<Integer, PermissionEntry> groupsPermition = new HashMap<Integer, PermissionEntry>(25);
        HashMap<Integer, List<Integer>> usersGroups = new HashMap<Integer, List<Integer>>(25);
        // загрузка действий для групп пользователей
        {
            GroupManager groupManager = new GroupManager(con);
            List<Group> groupList = groupManager.getGroupList();
            GroupPermitionsManager gpm = new GroupPermitionsManager(con);
            for(Group group : groupList)
            {
                List<BGSAction> groupActions = gpm.getGroupActions(group.getId());
                Set<String> groupActionsMarkers = new HashSet<String>( groupActions.size() );
                for (BGSAction action : groupActions)
                {
                    // Marker format must match the string built in the private checkActionAllow
                    // (module id, "_", action id), e.g. mid 3 and actionID 12 give "3_12".
                    groupActionsMarkers.add( action.mid + "_" + action .actionID );
                }
                // Groups carry no contract pair, so pairEntry is null here.
                groupsPermition.put(group.getId(), new PermissionEntry(
                                                   groupActionsMarkers,
                                                   group.getContractGroups(),
                                                   group.getContractGroupsMode(),
                                                   group.getRuleAccessContractParameter(),
                                                   group.getRuleAccessObjectParameter(),
                                                   null) );
            }
        }
        // загрузка действий для пользователей
        {
            List<User> userList = new UserManager(con).list();
            UserPermitionsManager upm = new UserPermitionsManager(con);
            UserGroupManager userGroupManager = new UserGroupManager(con);
            for(User user : userList)
            {
                List<BGSAction> userActions = upm.getUserActions(user.getId());
                Set<String> userActionsMarkers = new HashSet<String>( userActions.size() );
                for (BGSAction action : userActions)
                {
                    userActionsMarkers.add( action.mid + "_" + action .actionID );
                }
                int pid = user.getContractPid();
                int cid = user.getContractCid();
                ParamEntry paramEntry = null;
                // A zero or negative value in either field means the user has no contract
                // restriction pair.
                if( pid > 0 && cid > 0 )
                {
                    paramEntry = new ParamEntry(pid, cid);
                }
                usersPermition.put(user.getId(), new PermissionEntry(
                        userActionsMarkers,
                        user.getContractGroups(),
                        user.getContractGroupsMode(),
                        user.getRuleAccessContractParameter(),
                        user.getRuleAccessObjectParameter(),
                        paramEntry) );
                // Group ids per user, later turned into group entries by getGroupsPermissions.
                usersGroups.put(user.getId(), userGroupManager.getUserGroups(user.getId()) );
            }
        }
        this.usersPermition = usersPermition;
        this.usersGroups = usersGroups;
        this.groupsPermition = groupsPermition;
    }
    
    /**
     * Returns the contract's gr bitmask, or null when no contract has that id, in which case the
     * contract checks in checkActionAllow are skipped; SQL errors become IllegalStateException.
     */
    private Long getContractGroups(Connection con, int cid)
    {
        Long result = null;
        try
        {
            Statement st = con.createStatement();
            ResultSet rs = st.executeQuery("SELECT gr FROM contract WHERE id=" + cid);
            if(rs.next())
                result = rs.getLong(1);
            rs.close();
            st.close();
        }
        catch (SQLException ex)
        {
            ex.printStackTrace();
            throw new IllegalStateException(ex);
        }
        return result;
    }
    
    /**
     * Returns false when a row with this cid, pid and val exists and true when none does; a SQL
     * error also ends with true.
     */
    private boolean isContractDisallow(Connection con, int cid, int pid, int val)
    {
        try
        {
            PreparedStatement ps = con.prepareStatement("SELECT cid FROM contract_parameter_type_8 WHERE cid=? AND pid=? AND val=?");
            ps.setInt(1, cid);
            ps.setInt(2, pid);
            ps.setInt(3, val);
            ResultSet rs = ps.executeQuery();
            if(rs.next())
            {
                rs.close();
                ps.close();
                return false;
            }
            rs.close();
            ps.close();
        }
        catch (SQLException ex)
        {
            ex.printStackTrace();
        }
        return true;
    }
    
    /**
     * Services whose edits of a contract parameter, identified by pid, are checked against the
     * write rules in pids.
     */
    private final static Set<String> parameterActionSet = new HashSet<String>();
    static
    {
        parameterActionSet.add("UpdateParameterType1");
        parameterActionSet.add("UpdateAddressInfo");
        parameterActionSet.add("UpdateEmailInfo");
        parameterActionSet.add("UpdateServiceInfo");
        parameterActionSet.add("UpdateParameterType5");
        parameterActionSet.add("UpdateParameterType6");
        parameterActionSet.add("UpdateListParam");
        parameterActionSet.add("UpdateParameterType8");
    }
    
    /**
     * Services whose edits of an object parameter, identified by opid, are checked against the
     * write rules in opids.
     */
    private final static Set<String> objectParameterActionSet = new HashSet<String>();

    static
    {
        objectParameterActionSet.add("AddressParamValueUpdate");
        objectParameterActionSet.add("DateParamValueUpdate");
        objectParameterActionSet.add("FlagParamValueUpdate");
        objectParameterActionSet.add("ListParamValueUpdate");
        objectParameterActionSet.add("TextParamValueUpdate");
    }

    /**
     * moduleId is a one-element in/out array. Lookup order: the requested module, then the kernel
     * (rewriting moduleId[0] to "0"), then every other module only to refuse with an exception if
     * one of them owns the action. Returns null when no module has it; throws when the module is
     * unknown and the kernel lacks the action.
     */
    public ModuleAction findAction(String[] moduleId, String service, String operation, SOAPBody body )
            throws BGIllegalAccessException
    {
        ModuleAction moduleAction;

        ModuleActionMap actionMap = ModuleActionMap.getInstance();

        ModuleActionMap.Module module = actionMap.getModule(moduleId[0]);

        if (module != null)
        {
            moduleAction = module.moduleInfo.findAction(service, operation, body);

            if (moduleAction == null && !"0".equals(moduleId[0]))
            {
                moduleAction = actionMap.getKernel().moduleInfo.findAction(service, operation, body);
                if (moduleAction != null)
                    moduleId[0] = "0";
                if (moduleAction == null)
                {
                    for (ModuleInfo otherModule : actionMap.getModuleInfoMap().values())
                    {
                        moduleAction = otherModule.findAction(service, operation, body);
                        if (moduleAction != null)
                        {
                            throw new BGIllegalAccessException( "Проверка действий: действие для модуля \""
                                    + modules.get(moduleId[0]) + "\" не найдено.");
                        }
                    }
                }
            }
        }
        else
        {
            // An unknown module id still resolves through the kernel, and the caller then sees "0"
            // as the module id.
            moduleAction = actionMap.getKernel().moduleInfo.findAction(service, operation, body);
            if( moduleAction == null )
            {
                throw new BGIllegalAccessException( "Проверка действий: модуль c кодом mid=" + moduleId[0]
                        + " не найден." );
            }
            moduleId[0] = "0";
        }
        return moduleAction;
    }

    /**
     * Same lookup order as the SOAP variant, driven by request parameters; the kernel id is
     * written back only when the kernel has the action.
     */
    public ModuleAction findAction(String[] moduleId, Map<String, String> requestMap) throws BGIllegalAccessException
    {
        ModuleAction moduleAction;

        ModuleActionMap actionMap = ModuleActionMap.getInstance();

        ModuleActionMap.Module module = actionMap.getModule(moduleId[0]);

        if (module != null)
        {
            moduleAction = module.moduleInfo.findAction(requestMap);

            if (moduleAction == null && !"0".equals(moduleId[0]))
            {
                // ищем в ядре
                moduleAction = actionMap.getKernel().moduleInfo.findAction(requestMap);
                if (moduleAction == null)
                {
                    for (ModuleInfo otherModule : actionMap.getModuleInfoMap().values())
                    {
                        moduleAction = otherModule.findAction(requestMap);
                        if (moduleAction != null)
                        {
                            throw new BGIllegalAccessException("Проверка действий: действие для модуля \""
                                    + modules.get(moduleId[0]) + "\" не найдено.");
                        }
                    }
                    // Nothing matched anywhere: null is returned with the module id unchanged, and
                    // checkActionAllow then lets the request through after logging.
                    return moduleAction;
                }
                moduleId[0] = "0";
            }
        }
        else
        {
            // The kernel id is expected to always be registered, so reaching this branch with "0"
            // trips the assertion when assertions are enabled.
            if( "0".equals(moduleId[0]) )
            {
                assert false;
            }

            // ищем в ядре
            moduleAction = actionMap.getKernel().moduleInfo.findAction(requestMap);
            if (moduleAction == null)
            {
                throw new BGIllegalAccessException("Проверка действий: модуль c кодом mid=" + moduleId[0]
                        + " не найден.");
            }
            moduleId[0] = "0";
        }
        return moduleAction;
    }
    
    /**
     * Multi-valued HTTP parameters are reduced to their first value by getRequestMap before the
     * lookup.
     */
    public ModuleAction findAction(String[] moduleId, HttpServletRequest request) throws BGIllegalAccessException
    {
        return findAction(moduleId, getRequestMap(request));
    }

    /**
     * A null action is logged and allowed. The pid comes from the first pid element under a child
     * of the body and is 0 when absent, which skips the contract parameter check; opid is always 0
     * here, so object parameters are never checked on this path.
     */
    public void checkActionAllow(Connection con, int userId, String moduleId, ModuleAction moduleAction, String service,
            String operation, int cid, SOAPBody body)
            throws BGIllegalAccessException
    {
        if(moduleAction == null)
        {
            logger.debug( "Action " + service + ":" + operation + " not found in dictionary for module " + moduleId);
            return;
        }
        Node node = XMLUtils.selectNode(body, "*/pid/text()");
        int pid = node != null ? Utils.parseInt(node.getNodeValue()) : 0;
        checkActionAllow(con, userId, moduleId, moduleAction, service, cid, pid, 0);
    }

    /**
     * Returns null when allowed or the refusal message when not.
     */
    public String checkActionAllow( HttpServletRequest req, Connection con, String moduleId,
            ModuleAction moduleAction, int userId, int cid)
    {
        return checkActionAllow( getRequestMap(req), con, moduleId, moduleAction, userId, cid );
    }

    /**
     * Converts the refusal exception into its message, so null means allowed; pid and param
     * default to -1 when absent, which skips both parameter checks.
     */
    public String checkActionAllow( Map<String, String> requestMap, Connection con, String moduleId,
            ModuleAction moduleAction, int userId, int cid)
    {
        if(moduleAction == null)
        {
            logger.debug( "Action " + requestMap.get("action") + " not found in dictionary for module " + moduleId);
            return null;
        }
        try
        {
            String action = requestMap.get("action");
            int pid = Utils.parseInt(requestMap.get("pid"), -1);
            int opid = Utils.parseInt(requestMap.get("param"), -1);
            checkActionAllow(con, userId, moduleId, moduleAction, action, cid, pid, opid);
        }
        catch (BGIllegalAccessException ex)
        {
            return ex.getMessage();
        }
        return null;
    }

    /**
     * Runs the checks in a fixed order and throws on the first failure: contract pair exclusion,
     * action right, contract group match, contract parameter write rule, object parameter write
     * rule.
     */
    private void checkActionAllow(Connection con, int userId, String moduleId, ModuleAction moduleAction, String service,
            int cid, int pid, int opid)
            throws BGIllegalAccessException
    {
        final String action = moduleId + "_" + moduleAction.id;
        boolean contractAllowed = false;
        boolean allow = false;
        boolean parameterAllowed = false;

        Long contractGroups;
        // A cid of zero or less means no contract is involved, so both contract checks are
        // skipped.
        if(cid > 0)
        {
            contractGroups = getContractGroups(con, cid);
        }
        else
        {
            contractGroups = null;
        }
        
        PermissionEntry userPermition = getUserPermition( userId );
        List<PermissionEntry> groupPermissions = getGroupsPermissions( userId );
        List<PermissionEntry> permissions = new ArrayList<PermissionEntry>( groupPermissions );
        // The user's own entry is appended last; for the action check any single entry holding the
        // marker is enough.
        permissions.add( userPermition );
        
        // проверка на запрещенные элементы
        if(contractGroups != null)
        {
            // Applies only when the contract exists and the user has a pid/cid pair.
            if( userPermition.pairEntry != null && isContractDisallow(con, cid, userPermition.pairEntry.pid, userPermition.pairEntry.cid) )
            {
                throw new BGIllegalAccessException("Вы не можете работать с этим договором!");
            }
        }

        // проверка на доступность действий
        for( PermissionEntry entry : permissions )
        {
            if( entry.actions.contains(action) )
            {
                allow = true;
                break;
            }
        }

        if( !allow )
            throw new BGIllegalAccessException("Действие \"" + modules.get(moduleId) + ": " + moduleAction.title + "\" запрещено!");

        // проверка на доступность действий с договором
        if(contractGroups != null)
        {
            for( PermissionEntry entry : permissions )
            {
                // Traced case by case: mask 0 with mode 0 matches any contract; mask 0 with mode
                // above 0 matches only contracts with gr 0; a nonzero mask with mode above 0 needs
                // every mask bit, e.g. mask 0b0110 and gr 0b0111 pass; a nonzero mask with mode 0
                // needs any shared bit, e.g. gr 0b0010 passes.
                if( (entry.contractGroups == 0 && entry.contractGroupsMode > 0 && contractGroups == 0)
                    || (entry.contractGroups == 0 && entry.contractGroupsMode == 0)
                    || (entry.contractGroups != 0 && entry.contractGroupsMode > 0 ? (contractGroups & entry.contractGroups) == entry.contractGroups : (contractGroups & entry.contractGroups) > 0) )
                {
                    contractAllowed = true;
                    break;
                }
            }
        
            if( !contractAllowed )
                throw new BGIllegalAccessException("Вы не можете работать с этим договором!");
        }

        // проверка на доступность действий с параметрами
        if( parameterActionSet.contains(service) && pid > 0 )
        {
            int write = 0;
            write = getWriteRule( userPermition.pids, pid );
            if( write == 0 )
                write = setup.getInt( "contract.parameter.rule.write.user", 3 );
            if( write == 1 )
                parameterAllowed = true;
            else if( write == 2 )
                parameterAllowed = false;
            else
            {
                write = 0;
                for( PermissionEntry entry : groupPermissions )
                {
                    write = getWriteRule( entry.pids, pid );
                    if( write > 0 )
                    {
                        break;
                    }
                }
                if( write == 0 )
                    write = setup.getInt( "contract.parameter.rule.write.group", 1 );
                parameterAllowed = write != 2;
            }
            if( !parameterAllowed )
                throw new BGIllegalAccessException("Вы не можете редактировать этот параметр!");
        }

        // проверка на доступность действий с параметрами объекта
        if( objectParameterActionSet.contains(service) && opid > 0 )
        {
            int write = 0;
            write = getWriteRule( userPermition.opids, opid );
            if( write == 0 )
                write = setup.getInt( "object.parameter.rule.write.user", 3 );
            if( write == 1 )
                parameterAllowed = true;
            else if( write == 2 )
                parameterAllowed = false;
            else
            {
                write = 0;
                for( PermissionEntry entry : groupPermissions )
                {
                    write = getWriteRule( entry.opids, opid );
                    if( write > 0 )
                    {
                        break;
                    }
                }
                if( write == 0 )
                    write = setup.getInt( "object.parameter.rule.write.group", 1 );
                parameterAllowed = write != 2;
            }
            if( !parameterAllowed )
                throw new BGIllegalAccessException("Вы не можете редактировать этот параметр!");
        }
    }

    /**
     * Each rule is a number followed by one letter; the first rule whose number equals pid decides
     * and returns the low two bits of the letter's CODES index, e.g. "15G" gives 6 & 3 = 2. It
     * returns 0 when no rule matches or the letter is outside 'A' to 'P'.
     */
    public static int getWriteRule( List<String> rules, int pid )
    {
        int result = 0;
        for( String rule : rules )
        {
            int rulePid = Utils.parseInt(rule.substring( 0, rule.length()-1 ));
            if( rulePid == pid )
            {
                char code = rule.charAt( rule.length()-1 );
                for( int index = 0; index < CODES.length; index++ )
                {
                    if( CODES[index] == code )
                    {
                        result = ( index ) & 0x3;
                        break;
                    }
                }
                break;
            }
        }
        return result;
    }

    /**
     * Same lookup as getWriteRule but takes bits 2 and 3 of the index, e.g. "15G" gives (6 & 0xc)
     * >> 2 = 1.
     */
    public static int getReadRule( List<String> rules, int pid )
    {
        int result = 0;
        for( String rule : rules )
        {
            int rulePid = Utils.parseInt(rule.substring( 0, rule.length()-1 ));
            if( rulePid == pid )
            {
                char code = rule.charAt( rule.length()-1 );
                for( int index = 0; index < CODES.length; index++ )
                {
                    if( CODES[index] == code )
                    {
                        result = ( index & 0xc ) >> 2;
                        break;
                    }
                }
                break;
            }
        }
        return result;
    }

    /**
     * Returns an empty list for a user with no group list, so only the user's own entry then takes
     * part in the checks.
     */
    public static List<PermissionEntry> getGroupsPermissions( int userId )
    {
        List<PermissionEntry> result = new ArrayList<PermissionEntry>();
        List<Integer> groupIds = instance.usersGroups.get(userId);
        if( groupIds != null )
        {
            for( Integer groupId : groupIds )
            {
                result.add( instance.groupsPermition.get(groupId) );
            }
        }
        return result;
    }
    
    /**
     * Calls getInstance first so the rights are loaded, then applies the user-then-group cascade
     * with read rules: 1 allows, 2 denies, otherwise the first group with a nonzero rule or the
     * group setting (default 1) decides, and only 2 hides the object parameter.
     */
    public static boolean checkReadObjectParameter( int parameterId, int userId )
    {
        boolean parameterAllowed = true;
        PermissionChecker.getInstance();
        PermissionEntry userPermition = PermissionChecker.getUserPermition( userId );
        List<PermissionEntry> groupPermissions = PermissionChecker.getGroupsPermissions( userId );
        int read = 0;
        read = PermissionChecker.getReadRule( userPermition.opids, parameterId );
        if( read == 0 )
            read = Setup.getSetup().getInt( "object.parameter.rule.read.user", 3 );
        if( read == 1 )
            parameterAllowed = true;
        else if( read == 2 )
            parameterAllowed = false;
        else
        {
            read = 0;
            for( PermissionEntry entry : groupPermissions )
            {
                read = PermissionChecker.getReadRule( entry.opids, parameterId );
                if( read > 0 )
                {
                    break;
                }
            }
            if( read == 0 )
                read = Setup.getSetup().getInt( "object.parameter.rule.read.group", 1 );
            parameterAllowed = read != 2;
        }
        return parameterAllowed;
    }
    
    /**
     * Same read cascade as checkReadObjectParameter, applied to the pids rules and the
     * contract.parameter setting keys.
     */
    public static boolean checkReadContractParameter( int parameterId, int userId )
    {
        boolean parameterAllowed = true;
        PermissionChecker.getInstance();
        PermissionEntry userPermition = PermissionChecker.getUserPermition( userId );
        List<PermissionEntry> groupPermissions = PermissionChecker.getGroupsPermissions( userId );
        int read = 0;
        read = PermissionChecker.getReadRule( userPermition.pids, parameterId );
        if( read == 0 )
            read = Setup.getSetup().getInt( "contract.parameter.rule.read.user", 3 );
        if( read == 1 )
            parameterAllowed = true;
        else if( read == 2 )
            parameterAllowed = false;
        else
        {
            read = 0;
            for( PermissionEntry entry : groupPermissions )
            {
                read = PermissionChecker.getReadRule( entry.pids, parameterId );
                if( read > 0 )
                {
                    break;
                }
            }
            if( read == 0 )
                read = Setup.getSetup().getInt( "contract.parameter.rule.read.group", 1 );
            parameterAllowed = read != 2;
        }
        return parameterAllowed;
    }

    /**
     * Keeps only the first value of each parameter, so repeated parameters lose their later
     * values.
     */
    private Map<String, String> getRequestMap( HttpServletRequest req )
    {
        Map<String, String[]> parameterMap = req.getParameterMap();
        Map<String, String> sParameterMap = new HashMap<String, String>();
        for( String s : parameterMap.keySet() )
        {
            sParameterMap.put( s, parameterMap.get( s )[0] );
        }
        return sParameterMap;
    }
}
