/*
 * Deprecated telnet client working directly on a socket. connect wraps the socket streams in
 * TelnetNVTChannel and TelnetInputStreamConsumer, then reads until the prompt sequence appears.
 * Each doCommand variant writes the command with CRLF and reads through that shared consumer: up
 * to a given end string, up to the prompt sequence, or until a criterion is met. doCommandAsync
 * only writes. The timeout is read only in connect, so setTimeout must be called before it.
 */
package seltevo.billing.server.util.telnet.old;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.Socket;

/**
 * Класс создания телнет сессий
 */
@Deprecated
public class TelnetSessionOld
{
    private int port;
    /**
     * Zero leaves socket reads without a time limit.
     */
    private int timeout=0;
    private String host;
    private Socket socket=null;
    private TelnetInputStreamConsumer is=null;
    /**
     * The default ">" marks both the end of the login output and the end of replies for the
     * one-argument doCommand.
     */
    private String loginPromptSequence=">";

    public TelnetSessionOld(String host,int port)
    {
        this.host=host;
        this.port=port;
    }

    /**
     * Создание подключения с сервером
     * @throws IOException ошибка сокет подключения
     * @throws OperationTimedoutException таум аут подключения
     */
    public void connect() throws IOException, OperationTimedoutException
    {
        socket= new Socket(host,port);
        // The timeout is set after the socket is created, so it covers reads only, not the TCP
        // connect.
        socket.setSoTimeout(timeout);
        InputStream input=socket.getInputStream();

        OutputStream out=socket.getOutputStream();

        is = new TelnetInputStreamConsumer(new TelnetNVTChannel(new BufferedInputStream(input),new PrintStream(out,true))
        );
        is.setConsumptionOperationsTimeout(timeout);

        // The text read up to the prompt is discarded; connect returns only once the prompt is
        // seen or the consumer fails.
        is.consumeInputUntilStringFound(loginPromptSequence);
    }

    /**
     * выполнение команды
     * @param command текст команды
     * @param endString символ завершения вывода
     * @return ответ сервера
     * @throws IOException ошибка сокет соединения
     * @throws OperationTimedoutException таум аут подключения
     */
    public String doCommand(String command, String endString) throws IOException, OperationTimedoutException
    {
       // Each call wraps the raw socket stream in a new writer, so commands bypass the PrintStream
       // held by the NVT channel.
       PrintWriter pw = new PrintWriter(new OutputStreamWriter(socket.getOutputStream()), true);

       // print with an explicit "\r\n" gives a CRLF ending on any platform. Autoflush does not
       // fire on print, hence the explicit flush.
       pw.print(command+"\r\n");
       pw.flush();

       return is.consumeInputUntilStringFound(endString);
    }

    /**
     * Выполнение команды
     * @param command команда
     * @return ответ сервера
     * @throws IOException ошибка сокет соединения
     * @throws OperationTimedoutException таум аут подключения
     */
    public String doCommand(String command) throws IOException, OperationTimedoutException
    {
        // This picks up the current prompt sequence, so changing it after connect still affects
        // this method.
        return doCommand(command,loginPromptSequence);
    }

    public String doCommand(String command,TelnetInputStreamConsumer.Criterium criterium) throws IOException, OperationTimedoutException
    {
       PrintWriter pw = new PrintWriter(new OutputStreamWriter(socket.getOutputStream()), true);

       pw.print(command+"\r\n");
       pw.flush();

       return is.consumeByCriteria(criterium);
    }

    public void doCommandAsync(String command) throws IOException, OperationTimedoutException
    {
       PrintWriter pw = new PrintWriter(new OutputStreamWriter(socket.getOutputStream()), true);

       // No reply is read here, so the command's output is left for the next read on the shared
       // consumer.
       pw.print(command+"\r\n");
       pw.flush();
    }

    public String getLoginPromptSequence() {
        return loginPromptSequence;
    }

    public void setLoginPromptSequence(String loginPromptSequence) {
        this.loginPromptSequence = loginPromptSequence;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    /**
     * Закрыть соединение
     */
    public void disconnect()
    {
        try
        {
            // Only the consumer is closed. Any exception is printed and swallowed, so disconnect
            // never throws.
            is.close();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }


}
