/*
 * Finds the contract behind a login for module authentication. In mode 1 the login is matched
 * against the contract title. In mode 2 it is matched against the value of a text parameter set in
 * the configuration. The result is a ModuleUser that holds the contract id and stored password, or
 * null when nothing matches or the input is refused.
 */
package seltevo.billing.server.contract;

import seltevo.billing.server.ModuleUser;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import ru.seltevo.bgbilling.server.util.Setup;

public class ModuleAuth implements seltevo.billing.server.ModuleAuth 
{

    @Override
    public ModuleUser findModuleUserByLogin(String login, int moduleId, int authMode, Connection con) 
    {
        ModuleUser moduleUser = null;

        // A blank login or a negative moduleId returns null without touching the database. Beyond
        // this check, moduleId is not used.
        if (login != null && login.trim().length() > 0 && moduleId > -1)
        {
            try
            {
                String query = null; 
                // 1 - поиск по номеру договора, 2 - по текстовому параметру договора
                if (authMode == 1)
                {
                    query = "SELECT id, pswd FROM contract WHERE title=? LIMIT 1";
                }
                else if (authMode == 2)
                {
                    // Mode 2 needs web.auth.contract.text.parameter set above 0. Otherwise query
                    // stays null and the method returns null, as it does for any other authMode.
                    Integer pid = Setup.getSetup().getInt("web.auth.contract.text.parameter", 0);
                    if(pid>0){
                        // Although the join is a LEFT JOIN, the WHERE on param.val drops contracts
                        // that have no matching parameter row.
                        query = new StringBuilder( "SELECT id, pswd FROM contract ")
                            .append( " LEFT JOIN contract_parameter_type_1 as param ")
                            .append( " ON param.cid = contract.id ")
                            .append( " AND param.pid = ").append(pid)
                            .append( " WHERE param.val=? LIMIT 1 ")
                            .toString();
                    }
                }
                
                if( query != null){
                    
                    ResultSet rs = null;
                    PreparedStatement ps = null;
                    ps = con.prepareStatement(query);
                    ps.setString(1, login);

                    rs = ps.executeQuery();
                    // LIMIT 1 gives at most one row, so this loop builds at most one user.
                    while (rs.next()) 
                    {
                        moduleUser = new ModuleUser();
                        moduleUser.setLogin(login);
                        moduleUser.setPassword(rs.getString(2));
                        moduleUser.setContractId(rs.getInt(1));
                        // In mode 2 the contract title is set to the login, which is the parameter
                        // value, not the contract's real title.
                        moduleUser.setContractTitle(login);
                    }
                    rs.close();
                    ps.close();
                }
            }
            catch(Exception e)
            {
                // Errors are printed and not passed on, so the caller gets the same null as for an
                // unknown login.
                e.printStackTrace();
            }
        }

        return moduleUser;
    }
}
