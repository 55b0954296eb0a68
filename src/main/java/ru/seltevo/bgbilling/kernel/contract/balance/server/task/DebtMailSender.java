/*
 * Scheduled task that walks every limit change task, finds contracts whose current balance is
 * already below the limit they will have once that task applies, and mails them a debt notice.
 * initTask must succeed first, since it loads the contract parameter id used to find the address
 * and the mail subject. executeTask does the scan on the slave connection and hands each match to
 * sendEmail, which renders an XML document through an XSL template and sends it.
 */
package ru.seltevo.bgbilling.kernel.contract.balance.server.task;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.contract.bean.BalanceUtils;
import seltevo.billing.server.contract.bean.Contract;
import seltevo.billing.server.contract.bean.ContractEmailParamValue;
import seltevo.billing.server.contract.bean.ContractManager;
import seltevo.billing.server.contract.bean.ContractParameterManager;
import seltevo.billing.server.contract.bean.LimitChangeTask;
import seltevo.billing.server.contract.bean.LimitManager;

import java.math.BigDecimal;
import java.sql.Connection;
import java.util.List;

import javax.xml.transform.dom.DOMSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.kernel.container.web.action.XSLManager;
import ru.seltevo.bgbilling.kernel.task.server.TaskBase;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

/**
 * Задача отправки письма об ожидаемом отключении услуг связи в результате истечения срока изменения лимита задолженности
 */
public class DebtMailSender
    extends TaskBase
{

    private int pid = 0;
    private String subject = "Сообщение о задолженности";

    @Override
    public String getDescription()
    {
        return defaultDescription +
                "Задача отправки сообщений должникам.";
    }

    @Override
    protected boolean initTask()
    {
        boolean result = true;

        // A missing or non-positive email.pid makes initTask return false; the subject keeps its
        // default text unless email.subject is set.
        pid = taskSetup.getInt( "email.pid", -1 );
        if( pid <= 0 )
        {
            result = false;
            log.error( "Param pid not found!" );
        }
        subject = taskSetup.get( "email.subject", subject );
        return result;
    }


    @Override
    protected void executeTask()
    {

        Connection con = setup.getDBConnectionFromPool();
        Connection conSlave = setup.getDBSlaveConnectionFromPool();
        try
        {
            BalanceUtils bu = new BalanceUtils( conSlave );
            ContractManager cm = new ContractManager( conSlave );
            LimitManager moveTaskManager = new LimitManager( conSlave );
            ContractParameterManager cpm = new ContractParameterManager( conSlave );


            List<LimitChangeTask> tasks = moveTaskManager.getFullTaskList();
            // Any exception thrown in this loop outside sendEmail ends the whole pass, and the
            // remaining tasks wait for the next run.
            for( LimitChangeTask task : tasks )
            {
                Contract contract = cm.getContractById( task.getContractId() );
                if( contract == null )
                {
                    log.error( "Contract " + task.getContractId() + " not found!" );
                    continue;
                }
                // Example: limit -100 and sub sum 50 give -150; a balance of -200 is below it and
                // qualifies, a balance of -120 does not.
                BigDecimal limitAfterTaskDo = contract.getBalanceLimit().subtract( task.getSubSumm() );
                BigDecimal balance = bu.getBalance( getOperatingTime().getTime(), contract.getId() );
                if( balance.compareTo( limitAfterTaskDo ) < 0 )
                {
                    String email = cpm.getStringParam( contract.getId(), pid );
                    // A contract whose plain string parameter under pid is non-blank is skipped
                    // here, so only contracts without such a string reach the email-parameter
                    // lookup.
                    if( !Utils.isBlankString( email ) )
                        continue;
                    ContractEmailParamValue mail = cpm.getEmailParam( contract.getId(), pid );
                    if( mail == null )
                    {
                        log.debug( "Contract "+contract.getTitle()+" not email found" );
                        continue;
                    }
                    if( Utils.notBlankString( mail.getEmail() ) )
                    {
                        log.info( "Sending " + contract.getTitle() + " on " + mail.getEmail() );
                        sendEmail( contract, balance, task, mail );
                    }
                    else
                    {
                        log.debug( "Contract "+contract.getTitle()+" not email found" );
                    }
                }
            }

        }
        catch( Exception e )
        {
            log.error( e.getMessage(), e );
        }
        finally
        {
            // Both pooled connections are returned here whether the scan finished or failed.
            ServerUtils.closeConnection( con, conSlave );
        }
    }

    /**
     * Builds a data root with a contract element (title, formatted balance) and a task element
     * (task date), renders it through debt_mail.xsl as text/html and sends it under subject;
     * exceptions are printed and swallowed, so one failed mail does not stop the loop.
     */
    private void sendEmail( Contract contract, BigDecimal balance, LimitChangeTask task, ContractEmailParamValue email )
    {
        try
        {
            Document doc = XMLUtils.newDocument();

            Element data = doc.createElement( "data" );
            doc.appendChild( data );

            Element contractEl = XMLUtils.createElement( data, "contract" );
            contractEl.setAttribute( "title", contract.getTitle() );
            contractEl.setAttribute( "balance", Utils.formatBigDecimalSumm( balance ) );

            Element taskEl = XMLUtils.createElement( data, "task" );
            taskEl.setAttribute( "date", TimeUtils.formatDate( task.getDate() ) );

            // Newlines in the stored address list become semicolons, so several addresses on
            // separate lines are passed as one recipient string.
            XSLManager.getInstance().transformAndSend( "debt_mail.xsl", new DOMSource( doc ), null, "text/html", null, false, email.getEmail().replaceAll( "\n", ";" ), subject );
        }
        catch( Exception e )
        {
            e.printStackTrace();
        }
    }
}
