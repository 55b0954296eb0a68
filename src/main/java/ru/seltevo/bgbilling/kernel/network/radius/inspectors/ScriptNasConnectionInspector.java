/*
 * Checks and kills sessions by running external commands taken from the NAS parameters
 * nas.inspector.check.command and nas.inspector.kill.command. The constructor turns each command
 * into one template for the whole string, used only for the log line, and one template per
 * whitespace-separated word, used to build the argument array. Both templates are filled from the
 * same map built by getParams. The check blocks until the process exits and maps exit code 0 to
 * working and any other code to suspended. The kill starts the process without waiting and ignores
 * its result.
 */
package ru.seltevo.bgbilling.kernel.network.radius.inspectors;

import seltevo.billing.common.MacrosProcessor;
import seltevo.billing.server.processor.NASSession;
import seltevo.billing.server.radius.RadiusSetup;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import ru.seltevo.bgbilling.kernel.network.radius.nas.NasConnection;
import ru.seltevo.bgbilling.kernel.network.radius.nas.NasConnectionInspector;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.Utils;

public class ScriptNasConnectionInspector extends NasConnectionInspector {

	/**
	 * Null when the check command parameter is blank; sendCheckRequest then logs an error and
	 * returns without running anything.
	 */
	private MacrosProcessor checkMacros;

	private MacrosProcessor killMacros;

	/**
	 * One template per word of the check command, in order; expanded into the argument array
	 * passed to exec.
	 */
	private MacrosProcessor[] checkArgMacros;

	private MacrosProcessor[] killArgMacros;

	public ScriptNasConnectionInspector( RadiusSetup setup, InetAddress nasIPAddress, byte[] secret,
			Map<String, ? extends NasConnection<?>> connections, ParameterMap params, NasConnectionInspector old ) {
		super( setup, nasIPAddress, secret, connections, params, old );

		// A blank or missing parameter leaves both check fields null.
		final String checkCommand = params.get( "nas.inspector.check.command", "" );
		if( Utils.notBlankString( checkCommand ) ) {
			this.checkMacros = new MacrosProcessor( checkCommand );
			// Splitting happens before substitution, so a substituted value containing spaces
			// stays a single argument. Quotes in the template are not honoured: a three-word
			// command always yields three arguments.
			this.checkArgMacros = this.newArgMacros( checkCommand );
		}

		final String killCommand = params.get( "nas.inspector.kill.command", "" );
		if( Utils.notBlankString( killCommand ) ) {
			this.killMacros = new MacrosProcessor( killCommand );
			this.killArgMacros = this.newArgMacros( killCommand );
		}
	}

	@Override
	protected void sendCheckRequest( final NasConnection<?> con ) {
		final NASSession session = ( NASSession )con.getSession();
		if( this.checkMacros == null ) {
			session.addLogError( "Can't run check script" );
			session.addLogError( "Param nas.inspector.check.command is empty for ScriptNASConnectionInspector" );
			return;
		}
		final Map<String, String> params = this.getParams( con );
		final String checkCommand = this.checkMacros.getProcessedString( params );
		session.addLogDebug( "Execute check script " + checkCommand );
		// Uses the array form of exec, so no shell interprets the expanded arguments.
		final Process process = this.runProcess( this.processArgs( this.checkArgMacros, params ), con );
		// the start error is already logged by runProcess
		if( process == null ) {
			return;
		}
		try {
			// Blocks the calling thread until the script ends; there is no timeout.
			process.waitFor();
		}
		catch( final InterruptedException e ) {
			session.addLogError( e.getMessage() );
			e.printStackTrace();
		}
		final int exitValue = process.exitValue();
		session.addLogDebug( "Return value: " + exitValue );
		// Exit code 0 means the session is alive; any other code, e.g. 1, marks it suspended.
		if( exitValue == 0 ) {
			con.setStatus( NasConnection.Status.working );
		}
		else {
			con.setStatus( NasConnection.Status.suspended );
		}
	}

	@Override
	protected long sendKillRequest( final NasConnection<?> con ) {
		final NASSession session = ( NASSession )con.getSession();
		// With no kill command configured, the method only logs and still returns 0.
		if( this.killMacros == null ) {
			session.addLogError( "Can't run kill script" );
			session.addLogError( "Param nas.inspector.kill.command is empty for ScriptNASConnectionInspector" );
		}
		else {
			final Map<String, String> params = this.getParams( con );
			final String killCommand = this.killMacros.getProcessedString( params );
			session.addLogInfo( "Execute kill script " + killCommand );
			// The returned process is not kept or waited on, so the script's exit code is never
			// seen.
			this.runProcess( this.processArgs( this.killArgMacros, params ), con );
		}
		return 0;
	}

	private Process runProcess( final String command, final NasConnection<?> connection ) {
		Process result = null;
		final NASSession session = ( NASSession )connection.getSession();
		try {
			result = Runtime.getRuntime().exec( command );
		}
		catch( final Exception e ) {
			session.addLogError( e.getMessage() );
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Returns null when exec fails, after logging the message to the session log.
	 */
	private Process runProcess( final String[] command, final NasConnection<?> connection ) {
		Process result = null;
		final NASSession session = ( NASSession )connection.getSession();
		try {
			result = Runtime.getRuntime().exec( command );
		}
		catch( final Exception e ) {
			session.addLogError( e.getMessage() );
			e.printStackTrace();
		}
		return result;
	}

	private MacrosProcessor[] newArgMacros( final String command ) {
		final StringTokenizer st = new StringTokenizer( command );
		// Counts the tokens first so the array fits exactly; the loop then fills it in the same
		// order.
		final MacrosProcessor[] result = new MacrosProcessor[st.countTokens()];
		for( int i = 0; st.hasMoreTokens(); i++ ) {
			result[i] = new MacrosProcessor( st.nextToken() );
		}
		return result;
	}

	private String[] processArgs( final MacrosProcessor[] argMacros, final Map<String, String> params ) {
		final String[] result = new String[argMacros.length];
		for( int i = 0; i < argMacros.length; i++ ) {
			result[i] = argMacros[i].getProcessedString( params );
		}
		return result;
	}

	/**
	 * Builds the macro values NAS_IP, NAS_ID, USER_LOGIN, USER_SESSION and USER_PORT from this NAS
	 * and the connection's session.
	 */
	private Map<String, String> getParams( final NasConnection<?> connection ) {
		final Map<String, String> result = new HashMap<String, String>( 20 );
		final NASSession session = ( NASSession )connection.getSession();
		result.put( "NAS_IP", this.nas.getNasIPAddress().getHostAddress() );
		result.put( "NAS_ID", this.nas.getNasIdentifier() );
		result.put( "USER_LOGIN", session.getLoginName() );
		result.put( "USER_SESSION", session.getAcctSessionId() );
		result.put( "USER_PORT", session.getNasPort() );
		return result;
	}
}
