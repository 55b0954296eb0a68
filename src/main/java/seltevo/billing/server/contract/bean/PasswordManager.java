/*
 * Keeps one-time passwords linked to contract titles in contract_password_once. getOncePassword
 * builds a random string, addPassword stores it with a dt time, findContractTitle resolves a
 * password back to its title, and the delete methods remove rows by password or by title. Null
 * arguments skip the database entirely. SQL errors are printed and swallowed, so a failure looks
 * like "not found" or a silent no-op. The connection comes from the caller and is not closed here.
 */
package seltevo.billing.server.contract.bean;

import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Date;

public class PasswordManager {
	/**
	 * One SecureRandom is shared by all instances and threads, and SecureRandom allows concurrent
	 * use.
	 */
	private static final SecureRandom RANDOM = new SecureRandom();

	protected Connection con;

	public PasswordManager(Connection pcon) {
		con = pcon;
	}
	
	
	public String findContractTitle(String passwordOnce) {
	  String contractTitle = null;
	  if (passwordOnce != null) {
  		try {
  			int index = 1;
  			String query = null;
  			ResultSet resultSet = null;
  			PreparedStatement ps = null;
  
  			query = "SELECT contract_title FROM contract_password_once WHERE password=?";
  			ps = con.prepareStatement(query.toString());
  			ps.setString(index++, passwordOnce);
  
  			resultSet = ps.executeQuery();
  
        // If several rows share the password, the title of the last row read wins.
        while (resultSet.next()) {
          contractTitle = resultSet.getString(1);
        }
  			resultSet.close();
        ps.close();
      } catch (Exception ex) {
        ex.printStackTrace();
      }
	  }
		return contractTitle;
	}
	
	
	public void addPassword(String contractTitle, long passwordExpireHour, String password) {
	  if (contractTitle != null && password != null) {
  		try {
  			int index = 1;
  			String query = null;
  			PreparedStatement ps = null;
  			Date now = new Date();
  			// Uses the MySQL-style INSERT ... SET form rather than a column list with VALUES.
  			query = "INSERT INTO contract_password_once SET dt=?, contract_title=?, password=?";
  			ps = con.prepareStatement(query);
  			// dt is now plus the hours in milliseconds: 24 hours gives 24 × 3,600,000 = 86,400,000
  			// ms ahead, while a negative value puts it in the past.
  			ps.setTimestamp(index++, new Timestamp(now.getTime() + passwordExpireHour * 3600000L));
  			ps.setString(index++, contractTitle);
  			ps.setString(index++, password);
  			ps.executeUpdate();
        ps.close();
      } catch (Exception ex) {
  			ex.printStackTrace();
  		}
		}
	}


  public void deleteContractTitle(String passwordOnce) {
    if (passwordOnce != null) {
      try {
        int index = 1;
        String query = null;
        PreparedStatement ps = null;
  
        query = "DELETE FROM contract_password_once WHERE password=?";
        ps = con.prepareStatement(query.toString());
        ps.setString(index++, passwordOnce);
        ps.executeUpdate();
        ps.close();
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }
  }
  
  
  public void deleteByContract(String contractTitle) {
    if (contractTitle != null) {
      try {
        int index = 1;
        String query = null;
        PreparedStatement ps = null;
  
        // Deletes every stored password for this title, not just one.
        query = "DELETE FROM contract_password_once WHERE contract_title=?";
        ps = con.prepareStatement(query.toString());
        ps.setString(index++, contractTitle);
        ps.executeUpdate();
        ps.close();
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }
  }
  
  
  public String getOncePassword(String charArray) {
  	// 32 random characters taken from the given alphabet
  	StringBuilder builder = new StringBuilder();
  	// An empty alphabet makes nextInt(0) throw IllegalArgumentException, and a null one throws
  	// NullPointerException; neither is caught. A character listed twice is picked twice as often.
  	int l = charArray.length();
  	
  	for (int i = 0; i < 32; i++) {
  		builder.append(charArray.charAt(RANDOM.nextInt(l)));
  	}
  	
  	return builder.toString();
  }	
}
