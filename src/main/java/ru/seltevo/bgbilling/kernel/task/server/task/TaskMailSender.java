/*
 * Works through a queue of pending mailings in mail_temp, each joined by id to its subject and
 * text in mail_list_message, and sends each one to the email addresses linked to it. Before
 * sending anything, it deletes message texts that no longer have a queue row. A queue row is
 * skipped while its dt stamp is under three hours old. Otherwise dt is stamped, the addresses are
 * gathered and the mail is sent, and then both the queue row and its text are deleted. The main
 * query and the address lookup read from the slave connection; every write goes through the master
 * connection. The static running flag blocks a second start while a run is in progress.
 */
package ru.seltevo.bgbilling.kernel.task.server.task;

import seltevo.billing.server.util.MailMsg;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import ru.seltevo.bgbilling.kernel.task.server.TaskBase;
import ru.seltevo.bgbilling.server.util.ServerUtils;

public class TaskMailSender
    extends TaskBase
{
    /**
     * Shared by all instances; it is 1 only while executeTask is running.
     */
    static int running = 0;
    /**
     * Filled from mail_list as list id to title on each run, and never cleared between runs.
     */
    private Map<Integer, String> listTitles = new HashMap<Integer, String>();

    public String getDescription() 
    {
        return defaultDescription + "Задача отправки электронных писем.";
    }


    protected boolean initTask() 
    {
        // Refuses to start while another run has set running to 1.
        if (running != 1)
            return true;
        return false;
    }

    protected void executeTask() 
    {
        Connection con = setup.getDBConnectionFromPool();
        Connection conSlave = setup.getDBSlaveConnectionFromPool();

        try
        {
            // Set only after both pooled connections are obtained.
            running = 1;

            PreparedStatement ps;
            String query = null;

            query = "SELECT t2.subject, t2.text, t1.eid, t1.id, t1.dt FROM mail_temp as t1,  mail_list_message as t2 WHERE t1.id = t2.id";
            ps = conSlave.prepareStatement(query);

            // Opened before the orphan purge below, so it holds the queue as it stood at this
            // point.
            ResultSet rs = ps.executeQuery();

            query = "SELECT t2.email FROM contract_parameter_type_3_mail AS t1, contract_parameter_type_3 AS t2 WHERE t1.mailid=? and t1.eid=t2.id";
            PreparedStatement psSelectEmailsForDispatch = conSlave.prepareStatement(query);

            query = "DELETE FROM mail_temp WHERE id=?";
            PreparedStatement psDeletemailTemp = con.prepareStatement(query);

            query = "SELECT count(*) FROM mail_temp WHERE id=?";
            PreparedStatement psCountMailTempByID = con.prepareStatement(query);

            query = "UPDATE mail_temp SET dt=now() WHERE id=?";
            PreparedStatement psUpdateMailTempDate = con.prepareStatement(query);

            query = "DELETE FROM mail_list_message WHERE id=?";
            PreparedStatement psDeleteFromMailListMessage = con.prepareStatement(query);


            //	Узнаем присутствующие имена list-ов.
            query = "SELECT * FROM mail_list";
            PreparedStatement ps5 = con.prepareStatement(query);
            ResultSet rs_list = ps5.executeQuery();
            while (rs_list.next())
                listTitles.put(rs_list.getInt("id"), rs_list.getString("title"));

            // Если mail_temp на id нс имеется строчки, то удаляется сам текст из mail_list_message. 
            query = " SELECT id from mail_list_message ";
            PreparedStatement ps6 = con.prepareStatement(query);
            ResultSet rs_mail = ps6.executeQuery();
            while (rs_mail.next())
            {
                psCountMailTempByID.setInt(1, rs_mail.getInt(1));
                ResultSet rs_temp = psCountMailTempByID.executeQuery();
                // count(*) always returns exactly one row, so next() needs no check.
                rs_temp.next();
                if (rs_temp.getInt(1) == 0)
                {
                    psDeleteFromMailListMessage.setInt(1, rs_mail.getInt(1));
                    psDeleteFromMailListMessage.executeUpdate();
                }

                rs_temp.close();
            }

            // Each row gives subject, text, eid (column 3), the queue id (column 4) and the last
            // attempt time dt.
            while (rs.next())
            {

                Timestamp sDate = rs.getTimestamp("dt");
                log.debug("sDate=" + sDate);

                // письмо пропускается, если с прошлой попытки прошло меньше 3 часов
                if (sDate != null)
                {
                    java.util.Date date1 = new java.util.Date(sDate.getTime());
                    // Integer division rounds down, so 2 h 59 min gives 2 and the row is skipped,
                    // while 3 h 0 min gives 3 and it is sent.
                    int hourDif = (int) ((System.currentTimeMillis() - date1.getTime()) / (60 * 60 * 1000));
                    log.debug("hourDif=" + hourDif);
                    if (hourDif < 3)
                        continue;
                }
                // The stamp is written before sending. If sending throws, the row stays queued
                // with a fresh dt and waits another three hours.
                psUpdateMailTempDate.setInt(1, rs.getInt(4));
                psUpdateMailTempDate.executeUpdate();

                StringBuilder mails = new StringBuilder();
                psSelectEmailsForDispatch.setInt(1, rs.getInt(3));
                ResultSet rs1 = psSelectEmailsForDispatch.executeQuery();
                while (rs1.next())
                {
                    // A single email parameter may hold several addresses, one per line. For
                    // example, "a@x\n b@y" yields "a@x;b@y;".
                    String[] paramEmails = rs1.getString("email").split("\\n");
                    for (int i = 0; i < paramEmails.length; i++)
                    {
                        log.debug(paramEmails[i].trim());
                        mails.append(paramEmails[i].trim());
                        mails.append(";");
                    }
                }

                MailMsg msg = new MailMsg(setup);
                msg.sendMessage(mails.toString(), rs.getString("subject"), rs.getString("text"));


                // Runs only after sendMessage returns. The message text shares the queue id, so it
                // is removed as well.
                psDeletemailTemp.setInt(1, rs.getInt(4));
                psDeletemailTemp.executeUpdate();
                psDeleteFromMailListMessage.setInt(1, rs.getInt(4));
                psDeleteFromMailListMessage.executeUpdate();
            }
        }
        catch (Exception ex)
        {
            // Any failure ends the whole run. Rows not yet reached stay in the queue.
            log.error(ex.getMessage(), ex);
        }
        finally
        {
            ServerUtils.closeConnection(con, conSlave);
        }
        // Reached after the catch as well, so the next start is not blocked after a logged
        // failure.
        running = 0;
    }
}
