/*
 * Lists the user groups that may be chosen as children of group gid and marks its current direct
 * children with selected="1". Direct children come from user_group_entry rows whose parent is gid.
 * Group gid itself and all of its ancestors, gathered recursively by getParents, are left out, so
 * picking a listed group cannot make a group its own descendant. Nothing is written unless gid is
 * positive.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.server.admin.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;

public class ActionGetChildGroups extends ActionBase 
{
    @Override
    public void doAction() throws SQLException, BGException 
    {
        int gid = getIntParameter("gid", -1);
        if (gid > 0) 
        {
            PreparedStatement ps = con.prepareStatement("SELECT gr_code FROM user_group_entry WHERE parent_gr_code=?");
            ps.setInt(1, gid);
            
            
            // все прямые дочерние группы данной группы
            Set<Integer> childs = new HashSet<Integer>();  
            ResultSet rs = ps.executeQuery();
            while(rs.next()) 
            {
                childs.add(new Integer(rs.getInt(1)));
            }
            rs.close();
            ps.close();
            
            
            // множество групп, в которые нельзя включить данную группу - прямые родители данной группы, 
            // родители родителей данной группы и т.д.
            Set<Integer> inadmChilds = new HashSet<Integer>();  
            // Seeding gid first excludes the group itself and stops getParents if a cycle leads
            // back to it.
            inadmChilds.add(new Integer(gid));
            inadmChilds = getParents(inadmChilds, gid);
            
            
            Element groups = createElement(rootNode, "groups");
            ps = con.prepareStatement("SELECT gr_code, gr_name FROM user_group");
            rs = ps.executeQuery();
            while(rs.next()) 
            {
                int code = rs.getInt(1);
                Integer icode = new Integer(code);
                String title = rs.getString(2);
                
                // With entries 1→2 and 2→3 (parent→child) and gid 2, the excluded set is {2, 1}
                // and the child set is {3}, so group 3 is listed as selected while groups 1 and 2
                // are omitted.
                if (! inadmChilds.contains(icode)) 
                {
                    Element item = createElement(groups, "item");
                    item.setAttribute("id", String.valueOf(code));
                    item.setAttribute("title", title);
                    if (childs.contains(icode)) {
                        item.setAttribute("selected", "1");
                    }
                }
            }
            rs.close();
            ps.close();
        }
        
            
    }

    /**
     * Adds every ancestor of gid to parents, following every parent of each group; a code already in the
     * set stops the walk, which prevents endless loops on cycles.
     */
    protected Set<Integer> getParents(Set<Integer> parents, int gid) throws SQLException
    {
        String query = "SELECT parent_gr_code FROM user_group_entry WHERE gr_code=?";
        PreparedStatement ps = con.prepareStatement(query);
        ps.setInt(1, gid);
        ResultSet rs = ps.executeQuery();
        while(rs.next()) 
        {
            int parent_code = rs.getInt(1);
            // getInt turns NULL into 0, so zero or negative parent codes count as no parent.
            if (parent_code > 0)
            {
                Integer pcode = new Integer(parent_code);
                if (! parents.contains(pcode))
                {
                    parents.add(pcode);
                    
                    // получение родителей родителя данной группы
                    parents = getParents(parents, parent_code);
                }
            }
        }
        rs.close();
        ps.close();
        
        return parents;
    }
    
    
}
