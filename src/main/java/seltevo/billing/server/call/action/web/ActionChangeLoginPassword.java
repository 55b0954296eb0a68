/*
 * Changes the password of one of the contract's logins from a web form. It checks the new password
 * pair, confirms that the login belongs to the session contract and that the old password matches
 * the stored value, then writes the new password and adds a row to a log table. Status and errors
 * go both to the XML root node and to dataMap. setData runs at the end and fills the login list
 * through setDataForXslt or setDataToRequest. The login_id field carries the requested login from
 * changeLoginPassword into those two callbacks.
 */
package seltevo.billing.server.call.action.web;

import seltevo.billing.server.call.action.base.ActionBase;
import seltevo.billing.server.call.bean.Login;
import seltevo.billing.server.call.bean.LoginManager;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.servlet.http.HttpSession;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.common.Utils;

public class ActionChangeLoginPassword
	extends ActionBase
{
	/**
	 * Raw "login" request parameter, defaulting to the empty string; it is bound as a string in
	 * both SQL statements and echoed in the output.
	 */
	private String	login_id	= null;

	public void doAction()
		throws SQLException, BGException
	{
		changeLoginPassword();
	}

	private void changeLoginPassword()
		throws BGException
	{
		HttpSession ses = request.getSession( true );
		Document doc = rootNode.getOwnerDocument();
		// A negative mid ends the action before setData, so no status or login list is produced.
		if( mid < 0 )
			return;
		login_id = getParameter( "login", "" );
		String old_pswd = getParameter( "old_pswd", null );
		String pswd1 = getParameter( "pswd1", null );
		String pswd2 = getParameter( "pswd2", null );
		// A change is tried only when all three password fields were submitted; a plain page load
		// skips straight to setData to show the form data.
		if( old_pswd != null && pswd1 != null && pswd2 != null )
		{
			// A non-null result from checkPassword is an error message, and in that case nothing
			// is written to the database.
			String error = checkPassword( moduleSetup, pswd1, pswd2 );
			if( error != null )
			{
				dataMap.put( "error", error );
				setWebErrorMessage( error );
			}
			else
				try
				{
					boolean is_pswd_valid = false;
					Login login = LoginManager.getLoginManager( module, con, mid ).getLoginById( getIntParameter( "login", -1 ) );
					// The login must exist and belong to the session contract cid. If it doesn't,
					// is_pswd_valid stays false, and the request is reported as a wrong old
					// password.
					boolean is_own_login = login != null && login.getCid() == cid;
					// The table name carries the module id, so mid 3 reads user_login_3.
					String query = new StringBuilder().append( "SELECT pswd FROM user_login_" ).append( mid )
							.append( " WHERE id=?" ).toString();
					PreparedStatement psSelectPswd = con.prepareStatement( query );
					psSelectPswd.setString( 1, login_id );
					ResultSet rs = psSelectPswd.executeQuery();
					// The select runs even for a foreign login, but its row is read only when
					// is_own_login holds.
					if( is_own_login && rs.next() )
					{
						String pswd = rs.getString( 1 );
						// the stored password may be either a digest or plain text
						if( Utils.getDigest( old_pswd, "cp1251" ).equals( pswd ) )
							is_pswd_valid = true;
						else if( old_pswd.equals( pswd ) )
							is_pswd_valid = true;
					}
					rs.close();
					psSelectPswd.close();
					if( !is_pswd_valid )
					{
						// Both the ownership failure and a password mismatch end here with the
						// same message.
						dataMap.put( "error", "Неверно введен старый пароль!" );
						rootNode.setAttribute( "status", "error" );
						rootNode.appendChild( doc.createTextNode( "Неверно введен старый пароль!" ) );
					}
					else if( con != null )
					{
						PreparedStatement ps = con.prepareStatement( new StringBuilder()
								.append( "UPDATE user_login_" ).append( mid )
								.append( " SET pswd=? WHERE id=?" ).toString() );
						// The new password is stored trimmed, so " abc " is saved as "abc", while
						// old_pswd was compared untrimmed.
						ps.setString( 1, pswd1.trim() );
						ps.setString( 2, login_id );
						ps.executeUpdate();
						ps.close();
						rootNode.setAttribute( "status", "ok" );
						dataMap.put( "status", "ok" );
						// The log entry gets user id 0 when the session has an "admin" attribute,
						// and -1 otherwise.
						boolean is_admin = ses.getAttribute( "admin" ) != null;
						logPswdChange( Integer.parseInt( login_id ), (is_admin) ? 0 : -1 );
					}
				}
				catch( SQLException e )
				{
					rootNode.setAttribute( "status", "error" );
					rootNode.appendChild( doc.createTextNode( e.getLocalizedMessage() ) );
					// dataMap receives the DOM Text node itself here, not the message string.
					dataMap.put( "error", doc.createTextNode( e.getLocalizedMessage() ) );
				}
		}
		setData();
	}

	/**
	 * Inserts the current time, userId, mid and lid into log_login_pswd by column position. Any
	 * exception is printed and not rethrown, so the caller goes on to report the change as ok.
	 */
	public void logPswdChange(
			int lid, int userId )
	{
		try
		{
			String query = "INSERT INTO log_login_pswd VALUES ( now(), ?, ?, ? )";
			PreparedStatement ps = con.prepareStatement( query );
			ps.setInt( 1, userId );
			ps.setInt( 2, mid );
			ps.setInt( 3, lid );
			ps.executeUpdate();
			ps.close();
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
	}

	/**
	 * Appends a "logins" element listing the contract's logins and marks it with the requested
	 * login id.
	 */
	protected void setDataForXslt()
	{
		Element logins = createElement( rootNode, "logins" );
		getLoginManager().loginsList( logins, cid );
		logins.setAttribute( "id", login_id );
	}

	/**
	 * Puts the same login data into dataMap for the request-based view, including the contract's
	 * login list.
	 */
	protected void setDataToRequest()
	{
		dataMap.put( "id", login_id );
		dataMap.put( "module", module );
		dataMap.put( "mid", mid );
		dataMap.put( "loginList", getLoginManager().getContractLogins( cid ) );
	}
}
