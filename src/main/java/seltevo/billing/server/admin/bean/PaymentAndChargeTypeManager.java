/*
 * Looks up payment and charge types, mostly through PaymentTypeDao and ChargeTypeDao. Both are
 * built on the constructor's connection. getPaymentOrChargeTypes and isPaymentTypeExists instead
 * query contract_payment_types or contract_charge_types directly. When a DAO call fails, the error
 * is printed and turned into an empty list or an empty title rather than thrown. The one-argument
 * list methods always request TYPE_LEAF entries and copy them into a list of IdTitle.
 */
package seltevo.billing.server.admin.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.ChargeType;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.PaymentType;
import ru.seltevo.bgbilling.kernel.contract.balance.server.bean.ChargeTypeDao;
import ru.seltevo.bgbilling.kernel.contract.balance.server.bean.PaymentTypeDao;
import ru.seltevo.common.model.IdTitle;

/**
 * Класс для получения справочника типов начислений и платежей
 * from contract_payment_types, contract_charge_types
 */
@Deprecated
public class PaymentAndChargeTypeManager {
  /**
   * The two DAOs share this connection, and none of them closes it.
   */
  private Connection con;
  PaymentTypeDao paymentTypeDao;
  ChargeTypeDao chargeTypeDao;	
	
  public static final int FLAG_EDITABLE = 0;
  public static final int FLAG_NOTEDITABLE = 1;  

  public static final int TYPE_BRANCH = 1;
  /**
   * This is the type value passed by the one-argument getChargeTypes and getPaymentTypes.
   */
  public static final int TYPE_LEAF = 0; 
	
  public PaymentAndChargeTypeManager(Connection con) {
    this.con = con;
    paymentTypeDao = new PaymentTypeDao( con );
    chargeTypeDao = new ChargeTypeDao( con );
  }
	
  /**
   * возвращает все начисления/платежи 
   * @param mode - если 0, то платежи, иначе начисления
   * @return мап id - название
   */
  protected Map<String, String> getPaymentOrChargeTypes(int mode) throws SQLException {
    Map<String, String> result = new HashMap<String, String>();

	  PreparedStatement ps;
	  // A mode of 0 selects payments and any other value selects charges, so mode 2 also reads
	  // contract_charge_types.
	  String tableName = mode == 0 ? "contract_payment_types" : "contract_charge_types";
	  
	  ps = con.prepareStatement(new StringBuilder("SELECT id, title FROM ").append(tableName).toString());
	  
	  ResultSet rs = ps.executeQuery();
	  while(rs.next())
		  result.put(rs.getString(1), rs.getString(2));
	  rs.close();
	  ps.close();  
	  
	  return result;
  }
	
  public List<IdTitle> getChargeTypes(Integer flag) throws SQLException {
	  List<IdTitle> list = new ArrayList<IdTitle>();
	  // addAll copies the ChargeType results into a new list typed as IdTitle.
	  list.addAll( getChargeTypes(flag, TYPE_LEAF) );
	  return list;
  }
  
  public List<ChargeType> getChargeTypes(Integer flag, Integer type) {
    try {
      return chargeTypeDao.list( flag, type, false );
    } catch( BGException e ) {
      // After a DAO failure the caller gets an empty list and cannot tell it from having no types.
      e.printStackTrace();
      return new ArrayList<ChargeType>();
    }
  }
	
  public List<IdTitle> getPaymentTypes(Integer flag) throws SQLException {
	  List<IdTitle> list = new ArrayList<IdTitle>();
	  list.addAll( getPaymentTypes( flag, TYPE_LEAF ));
	  return list;
  }
  
  public List<PaymentType> getPaymentTypes(Integer flag, Integer type) throws SQLException {
	  try {
      return paymentTypeDao.list( flag, type );
    } catch( BGException e ) {
      e.printStackTrace();
      return new ArrayList<PaymentType>();
    }
  }
	
  public String getChargeTitleById(int chid) {
    try {
      ChargeType chargeType = chargeTypeDao.get( chid );
      return chargeType.getTitle();
    } catch( BGException e ) {
      e.printStackTrace();
      // An empty title stands for a failed lookup.
      return "";
    }
  }
  
  @Deprecated
  public String getChargeTitleByID(int chid) throws SQLException {
	  return getChargeTitleById( chid );
  }
  
  public String getPaymentTitleById(int pid) throws SQLException {
    try {
      PaymentType paymentType = paymentTypeDao.get( pid );
      return paymentType.getTitle();
    } catch( BGException e ) {
      e.printStackTrace();
      return "";
    }
  }
  
  @Deprecated
  public String getPaymentTitleByID(int pid) throws SQLException {
	  return getPaymentTitleById( pid );
  }
  
  public boolean isPaymentTypeExists(int id) {
	  boolean result = false;

	  try {
	      // The answer is true when any row has this id; an SQL error is printed and the answer is
	      // false.
	      PreparedStatement ps = con.prepareStatement(
	      	"SELECT id FROM contract_payment_types WHERE id="+id);
	      
	      ResultSet rs = ps.executeQuery();
	      if( rs.next() )
	    	  result=true;
	      
	      rs.close();
	      ps.close();
	    } catch(SQLException e) {
	      e.printStackTrace();
	    }
	    
	    return result;
  }
  
}
