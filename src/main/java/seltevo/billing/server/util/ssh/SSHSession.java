/*
 * Opens an interactive SSH shell with JSch and wires it to the stream fields inherited from
 * AbstractTerminalSession. The shell's output goes through one pipe into inputStream, which is
 * wrapped in AnsiTerminalInputStream. Bytes written to outPutStream go through a second pipe into
 * the shell's input. setPrivateKeyFile must be called before initConnection for a key to be used.
 */
package seltevo.billing.server.util.ssh;

import seltevo.billing.server.util.terminal.AbstractTerminalSession;
import seltevo.billing.server.util.terminal.AnsiTerminalInputStream;

import com.jcraft.jsch.ChannelShell;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.Properties;

import ru.seltevo.bgbilling.common.BGException;

public class SSHSession extends AbstractTerminalSession
{
    private String login;
    private String pswd;
    private Session session;
    private ChannelShell channel;
    private String privateKeyFile = null;

    public SSHSession(String host, int port,String login,String pswd)
    {
        super(host,port);
        // "#" is the text the terminal session treats as the end of a command's output.
        endString="#";
        this.login=login;
        this.pswd=pswd;
    }

    @Override
    protected void initConnection() throws Exception
    {
        Properties pr = new Properties();
        pr.put("StrictHostKeyChecking","no");

        JSch jSch = new JSch();

        if(privateKeyFile != null) {
            byte[] emptyPassPhrase = new byte[0];
            // The key is loaded with an empty passphrase, and the password is still set below, so
            // both are offered.
            jSch.addIdentity(privateKeyFile, null, emptyPassPhrase);
        }

        session = jSch.getSession(login,host,port);
        session.setPassword(pswd);
        session.setConfig(pr);
        // The inherited timeout bounds only the session handshake; channel.connect below is called
        // without one.
        session.connect(timeout);

        channel=(ChannelShell)session.openChannel("shell");

        PipedInputStream pinput = new PipedInputStream();
        inputStream=pinput;
        // The raw pipe is replaced by the filtering wrapper, so readers only see data that has
        // passed through AnsiTerminalInputStream, while the channel writes into the pipe it feeds.
        inputStream=new AnsiTerminalInputStream(inputStream);
        PipedOutputStream outStream = new PipedOutputStream(pinput);

        channel.setOutputStream(outStream);

        PipedInputStream commandStream = new PipedInputStream();
        PipedOutputStream pipeOutInputStream = new PipedOutputStream(commandStream);
        outPutStream=pipeOutInputStream;

        channel.setInputStream(commandStream);

        // The channel is connected only after both streams are attached, so its output and input
        // go through the pipes from the start.
        channel.connect();
    }

    @Override
    public void disconnect() throws BGException
    {
        try
        {
            outPutStream.close();
            inputStream.close();
        }
        catch(IOException e)
        {
            throw new BGException(e);
        }
        session.disconnect();
    }

    public String getPrivateKeyFile() {
        return privateKeyFile;
    }

    public void setPrivateKeyFile(String privateKeyFile) {
        this.privateKeyFile = privateKeyFile;
    }
}
