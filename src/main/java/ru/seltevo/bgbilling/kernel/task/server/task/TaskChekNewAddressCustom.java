/*
 * Mails a report of address-type contract parameters that have entries in a map of parameter id to
 * count returned by ContractParameterManager.getAddressCustomParam. executeTask builds a fixed
 * header, adds one line per matching parameter with its title and count, and sends the mail only
 * if at least one line was added and mail.to is set.
 */
package ru.seltevo.bgbilling.kernel.task.server.task;

import seltevo.billing.server.admin.bean.ContractParameterPref;
import seltevo.billing.server.admin.bean.ContractParameterPrefManager;
import seltevo.billing.server.contract.bean.ContractParameterManager;
import seltevo.billing.server.util.MailMsg;

import java.sql.Connection;
import java.util.List;
import java.util.Map;

import ru.seltevo.bgbilling.kernel.task.server.TaskBase;
import ru.seltevo.bgbilling.server.util.ServerUtils;

public class TaskChekNewAddressCustom extends TaskBase
{

    /**
     * Nothing is read here; mail.to and mail.subject are read again on every run.
     */
    @Override
    protected boolean initTask()
    {
        return true;
    }

    @Override
    protected void executeTask()
    {
        Connection con = setup.getDBConnectionFromPool();
        
        try
        {            
            StringBuilder report = new StringBuilder();
            // The header alone does not count as content; a mail is sent only when lines follow it.
            report.append("Имеются новые необработанные адреса. \n");
            int headerLength = report.length();
            ContractParameterManager contractParameterManager = new ContractParameterManager(con);
            ContractParameterPrefManager manager = new ContractParameterPrefManager(con);
            Map<Integer, Integer> addressCustomMap = contractParameterManager.getAddressCustomParam();            
            
            // An empty map leaves only the header, so the length check below prevents any mail.
            if (addressCustomMap.size() > 0)
            {
                // 2 - тип параметра "адрес"
                List<ContractParameterPref> list = manager.getContractParameterPrefList(2);
                for (ContractParameterPref p : list)
                {
                    // Only parameters that are both of the address type and present in the map get
                    // a line; ids found only in the map are not reported.
                    if (addressCustomMap.get(p.getId()) != null)
                    {
                        report.append("Параметр \"");
                        report.append(p.getTitle());
                        report.append("\" имеет пользовательских записей ");
                        report.append("- ");
                        report.append(addressCustomMap.get(p.getId()));
                        report.append("\n");
                    }
                }
                
            }
            // Without mail.to nothing is sent, even when there are findings.
            String email = taskSetup.get("mail.to", null);
            if (email != null && !email.isEmpty() && report.length() > headerLength)
            {
                MailMsg msg = new MailMsg(setup);
                String mailSubject = taskSetup.get("mail.subject", "Имеются новые необработанные адреса");
                msg.sendMessage(email, mailSubject, report.toString());
            }
        }
        catch (Exception e)
        {
            // Errors go to standard error rather than the task log, and no mail is sent for that
            // run.
            e.printStackTrace();
        }
        finally
        {
            ServerUtils.closeConnection(con);
        }
    }

    @Override
    public String getDescription()
    {
        // This task returns null as its description.
        return null;
    }
}
