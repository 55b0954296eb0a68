/*
 * Background task that refreshes the comment of every contract built from one comment pattern.
 * executeTask takes a pooled connection and asks CommentPatternManager for the contract ids using
 * the pattern. It updates each contract's comment in turn, logs any exception, and always returns
 * the connection.
 */
package seltevo.billing.server.admin.bean;

import seltevo.billing.server.contract.bean.CommentPatternManager;
import seltevo.billing.server.task.bean.RunTask;

import java.sql.Connection;
import java.util.List;

import ru.seltevo.bgbilling.server.util.ServerUtils;

public class CommentUpdater extends RunTask {

    private int patid;
  
    public CommentUpdater(int patternid) {
        this.patid = patternid;
    }
    
    
    @Override
    public String getDescription() {
        return "Задача обновления комментариев, соответствующих измененному шаблону комментария. Код шаблона комментария: " + patid;
    }
    
    @Override
    public void executeTask() {
        Connection con = setup.getDBConnectionFromPool();
        try {                              
        	// A non-positive pattern id returns right away. The connection is already taken at
        	// this point, and the finally block still closes it.
        	if (patid <=0)
                return;               
            	CommentPatternManager manager = new CommentPatternManager(con);
            	List <Integer> cids = manager.getCidsByPatternId(patid);
            	for (Integer cid: cids)
            		manager.updateContractComment(cid);
        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);        
        } finally {
            ServerUtils.closeConnection(con);    
        }        
    }
    
}
