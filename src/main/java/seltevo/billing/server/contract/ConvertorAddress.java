/*
 * Links each contract address parameter to a row in address_house and makes sure a few address
 * tables have the columns and rows that this link needs. Creating the object does all the work,
 * through process(). First, process() prepares the statements and adds any missing columns through
 * addColumn. It then walks the parameter rows that have no hid yet. For each one it finds or
 * inserts the matching house, and it writes the house id back only when no other contract already
 * holds the same house and flat. Last, it makes sure address_area and address_quarter each have a
 * row with id 0.
 */
package seltevo.billing.server.contract;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import ru.seltevo.bgbilling.server.util.Setup;

public class ConvertorAddress{
    
    private PreparedStatement psShowColumn = null;
    
    private PreparedStatement psAddColumn = null; 
    
    private PreparedStatement psAddRecord = null;
    
    private PreparedStatement psUpdateRecord = null; 
    
    private PreparedStatement psSelectRecord = null;
    
    private PreparedStatement psIsUnique = null;
    
    /**
     * The Setup is built from "data.data" and supplies the pooled connection. con is set here
     * during field initialisation and set again at the start of process(), so the statements all
     * use the second connection.
     */
    private Setup setup = new Setup("data.data");

    private Connection con = setup.getDBConnectionFromPool();
    
    /**
     * The whole conversion runs inside the constructor, so main only needs to create an instance.
     */
    public ConvertorAddress(){
        process();
    }
    
    private void process(){
        try{
            con = setup.getDBConnectionFromPool();
            System.err.println( con);
            String query = "INSERT INTO address_house "
                    + " ( cityid, areaid, quarterid, streetid, house, frac, box_index) "
                    + "VALUES ( ?, ?, ?, ?, ?, ?, ?)";
            psAddRecord = con.prepareStatement(query);
            
            // Writes the found house id into one parameter row, chosen by contract (cid) and
            // parameter (pid).
            query = "UPDATE contract_parameter_type_2 "
                    + " SET hid=? "
                    + "WHERE cid=? AND pid =?";
            psUpdateRecord = con.prepareStatement( query);
            
            // frac is compared with the MySQL null-safe operator <=>, so a parameter with a null
            // frac matches a house whose frac is null. With a plain = it would never match, and a
            // new house would be inserted on every run.
            query = "SELECT id FROM address_house "
                    + " WHERE cityid=? AND areaid=? "
                    + "AND quarterid=? AND streetid=? AND house=? "
                    + " AND frac<=>? ";
            psSelectRecord = con.prepareStatement( query);
            
            // Counts parameter rows of other contracts (cid differs) that already point to this
            // house with the same flat. The hid is written only when this count is zero.
            query = "SELECT count(*) FROM contract_parameter_type_2"
                    + " WHERE  cid!=? "
                    + " AND hid=? AND flat=?";
            psIsUnique = con.prepareStatement(query);

            // The selection below filters on hid, and the house insert writes areaid, quarterid
            // and box_index. These columns must exist before either one runs.
            addColumn( "hid", "contract_parameter_type_2");
            addColumn( "areaid", "address_house");
            addColumn( "quarterid", "address_house");
            addColumn( "box_index", "address_house");
            
            // Takes only rows not yet converted (hid is null) that have a non-zero city and street
            // and a non-null area, quarter and house. Rows linked in earlier runs are skipped.
            // Rows refused by the uniqueness check keep a null hid and are tried again on the next
            // run.
            query = "SELECT cityid, areaid, quarterid, streetid, frac, box_index, "
                    + "house, cid, pid, flat FROM contract_parameter_type_2 "
                    + " WHERE isnull(hid) AND !isnull(cityid) AND cityid!=0 "
                    + "AND !isnull(areaid) "
                    + " AND !isnull(quarterid) AND !isnull(streetid) AND streetid!=0 "
                    + "AND !isnull(house)";
            
            ResultSet rs = con.prepareStatement( query).executeQuery();
            while( rs.next()){
                
                int cityid = rs.getInt( "cityid");
                int areaid = rs.getInt( "areaid");
                int quarterid = rs.getInt( "quarterid");
                int streetid = rs.getInt( "streetid");
                int house = rs.getInt( "house");
                int cid = rs.getInt( "cid");
                int pid = rs.getInt("pid");
                int flat = rs.getInt( "flat");
                String frac = rs.getString("frac");

                psSelectRecord.setInt( 1, cityid);
                psSelectRecord.setInt( 2, areaid);
                psSelectRecord.setInt( 3, quarterid);
                psSelectRecord.setInt( 4, streetid);
                psSelectRecord.setInt( 5, house);
                psSelectRecord.setString( 6, frac);
                
                ResultSet rs1 = psSelectRecord.executeQuery();
                
                int hid = 0;
                // When no house matches, a new one is inserted and then found again with the same
                // lookup to get its id. If that second lookup finds nothing, hid stays 0.
                if(!rs1.next()){
                    // box_index is used only when inserting. The lookup ignores it, so an existing
                    // house keeps its own box_index.
                    psAddRecord.setInt( 1, rs.getInt( "cityid")); 
                    psAddRecord.setInt( 2, rs.getInt( "areaid"));
                    psAddRecord.setInt( 3, rs.getInt( "quarterid"));
                    psAddRecord.setInt( 4, rs.getInt(  "streetid")); 
                    psAddRecord.setInt( 5, rs.getInt( "house"));
                    psAddRecord.setString( 6, rs.getString( "frac"));
                    psAddRecord.setString( 7, rs.getString("box_index"));
                    psAddRecord.executeUpdate();
                    
                    psSelectRecord.setInt( 1, cityid);
                    psSelectRecord.setInt( 2, areaid);
                    psSelectRecord.setInt( 3, quarterid);
                    psSelectRecord.setInt( 4, streetid);
                    psSelectRecord.setInt( 5, house);
                    psSelectRecord.setString( 6, frac);
                    
                    ResultSet rs2 = psSelectRecord.executeQuery();
                    if( rs2.next()){
                       hid = rs2.getInt( "id");
                    }
                    rs2.close();
                 } else {
                    // If several houses match, the id of the first row the query returns is used.
                    hid = rs1.getInt( "id");
                }
                
                // For example, contract 5, flat 12, house 7: if another contract already has hid 7
                // and flat 12, the count is 1 and contract 5's row keeps a null hid.
                psIsUnique.setInt( 1, cid);
                psIsUnique.setInt( 2, hid);
                psIsUnique.setInt( 3, flat);
                rs1 = psIsUnique.executeQuery();
                if( rs1.next()){
                    int count = rs1.getInt(1);
                    if( count==0){
                        psUpdateRecord.setInt( 1, hid);
                        psUpdateRecord.setInt( 2, cid);
                        psUpdateRecord.setInt( 3, pid);
                        psUpdateRecord.executeUpdate();
                    }
                }
                 rs1.close();
            }   
            
            // Makes sure an area row with id 0 exists. If the id column generates a new value when
            // given 0, as MySQL AUTO_INCREMENT does by default, the update by title sets it back
            // to 0. That update changes every row with this title.
            rs = con.prepareStatement("Select id FROM address_area WHERE id=0 ").executeQuery();
            if(!rs.next()){
                con.prepareStatement("INSERT INTO address_area (id, title) VALUES (0,'Не указан') ").executeUpdate();
                con.prepareStatement("Update address_area SET id=0 WHERE title='Не указан'").executeUpdate();
            }                    
            
            rs = con.prepareStatement("SELECT id FROM address_quarter WHERE id=0 ").executeQuery();
            
            if(!rs.next()){
                con.prepareStatement("INSERT INTO address_quarter (id, title) VALUES (0,'Не указан') ").executeUpdate();
                con.prepareStatement("Update address_quarter SET id=0 WHERE title='Не указан'").executeUpdate();
            }
            rs.close();
        } catch( Exception ex){
            ex.printStackTrace();
        }
        
    }
    
    public static void main( String[] args){
        new ConvertorAddress();
    }
    
    /**
     * Lists the table's columns with SHOW COLUMNS and compares each "field" value to the name
     * using case-sensitive equals. If the name is missing, the column is added as int(11). The
     * table and column names are joined straight into the SQL. Errors are printed and swallowed,
     * so process() goes on.
     */
    private void addColumn( String column, String table){
        try{
            String query = new StringBuilder("SHOW COLUMNS from ").append( table).toString();
            psShowColumn = con.prepareStatement( query);
            
            ResultSet rs = psShowColumn.executeQuery();
            
            boolean isColumn = false;
            
            while( rs.next()){
                if(column.equals( rs.getString( "field"))){
                    isColumn  = true;
                    break;
                }
            }
            
            if(!isColumn){
                query = new StringBuilder("ALTER TABLE ").append( table)
                        .append(" ADD COLUMN ").append( column).append( "  int(11)").toString();
                psAddColumn = con.prepareStatement( query);
                psAddColumn.executeUpdate();
            }
        } catch( Exception ex){
            ex.printStackTrace();
        }
    }
}
