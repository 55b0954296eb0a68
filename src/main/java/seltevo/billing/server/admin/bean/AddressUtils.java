/*
 * Rebuilds the formatted address strings stored in contract_parameter_type_2 whenever a city,
 * street, area, quarter or house record changes, and renders an AddressStruct through a
 * configurable pattern. Each onUpdate* method queues an anonymous UpdateAddressInfoThread on the
 * shared static executor and returns at once. The task takes a pooled connection in init(), reads
 * the changed record and then every parameter row that depends on it. It fills one AddressStruct
 * per row using cached title lookups, renders it with getAddress and writes it back through
 * updatePS. Afterwards it closes its statements and connection, then invokes the optional
 * callable. getHouse and getHouseFrac split a house number into its leading digits and the
 * remainder.
 */
package seltevo.billing.server.admin.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.PatternStringGenerator;
import ru.seltevo.common.Preferences;
import ru.seltevo.common.worker.WorkerTask;

/**
 * Утилитные методы работы с адресной базой
 */
public class AddressUtils
{

    private static final Logger logger = Logger.getLogger(AddressUtils.class);

    /**
     * Default pattern used when no configured key matches. Each parenthesized group wraps one
     * ${name} placeholder together with its separator text, such as ", кв. " before flat. The
     * names are the ones getAddress passes to insertPatternPart. There is no ${comment} here, so
     * the comment value appears only in configured patterns that contain it.
     */
    public static final String ADDRESS_FORMAT = "(${index})(, ${city})(, ${area})(, ${quarter})(, ${street})(, д. ${house})(${frac})(, кв. ${flat})( ${room})(, ${pod} под.)(, ${floor} эт.)";

    /**
     * Worker pool named "AddressUpdater" that runs every update task queued by the onUpdate*
     * methods.
     */
    private static final Executor executor = WorkerTask.newFixedThreadPool(
            "AddressUpdater", null, null, 1, 30, new RejectedExecutionHandler()
            {
                @Override
                public void rejectedExecution(Runnable r, ThreadPoolExecutor executor)
                {
                    try
                    {
                        // Instead of dropping a rejected task, the handler puts it straight into
                        // the executor's queue. put blocks the submitting thread until the queue
                        // accepts it, so an onUpdate* caller may wait here rather than lose the
                        // update.
                        executor.getQueue().put(r);
                    }
                    catch(InterruptedException e)
                    {
                        // Thread.interrupted() clears the interrupt status, and the task that
                        // could not be queued is only logged.
                        Thread.interrupted();
                        logger.error(e.getMessage(), e);
                    }
                }
            });

    /**
     * Base for the single-use update tasks: a new instance is built per onUpdate* call, so the
     * title caches and prepared statements belong to that one run. init() must be called before
     * any getter or statement is used, and closePrepareStatements() after the work is done.
     */
    private static abstract class UpdateAddressInfoThread implements Runnable
    {
        /**
         * Caches map a record id to its title. An id with no row is never stored, so looking it up
         * again queries the database again and yields null again.
         */
        private final HashMap<Integer, String> cities = new HashMap<Integer, String>();
        private final HashMap<Integer, String> streets = new HashMap<Integer, String>();
        private final HashMap<Integer, String> quarters = new HashMap<Integer, String>();
        private final HashMap<Integer, String> areas = new HashMap<Integer, String>();

        protected final Setup setup;
        /**
         * Set by init() from the setup's pool; each run() hands it back through
         * ServerUtils.closeConnection in its finally block.
         */
        protected Connection con;

        protected PreparedStatement streetPS;
        protected PreparedStatement quarterPS;
        protected PreparedStatement areaPS;
        protected PreparedStatement cityPS;

        protected PreparedStatement updatePS;

        public UpdateAddressInfoThread(Setup setup)
        {
            this.setup = setup;
        }

        /**
         * Obtains the connection and prepares four title lookups plus the address update. If
         * preparing fails, the SQLException is only printed, and any statement not yet prepared
         * stays null.
         */
        protected void init()
        {
            con = setup.getDBConnectionFromPool();

            try
            {
                streetPS = con.prepareStatement("SELECT title from address_street WHERE id=?");
                quarterPS = con.prepareStatement("SELECT title from address_quarter WHERE id=?");
                areaPS = con.prepareStatement("SELECT title from address_area WHERE id=?");
                cityPS = con.prepareStatement("SELECT title from address_city WHERE id=?");
                
                // Parameters are the rendered address, the contract id (cid) and the parameter id
                // (pid) of the row to rewrite.
                updatePS = con.prepareStatement("UPDATE contract_parameter_type_2 SET address=? WHERE cid=? AND pid=?");
            }
            catch(SQLException e)
            {
                e.printStackTrace();
            }
        }

        /**
         * Returns the street title from the cache, or queries address_street and caches a found
         * title. For example, a first getStreet(5) runs the query and stores the result, and a
         * second getStreet(5) in the same task reads the map. Ids read with ResultSet.getInt come
         * through as 0 for SQL NULL, and 0 is queried like any other id.
         */
        protected final String getStreet(int id) throws SQLException
        {
            String result = streets.get(id);
            if(result == null)
            {
                streetPS.setInt(1, id);
                
                ResultSet rs = streetPS.executeQuery();
                if(rs.next())
                {
                    result = rs.getString(1);
                    streets.put(id, result);
                }
                rs.close();
            }
            return result;
        }

        /**
         * Same cache-then-query lookup as getStreet, against address_city.
         */
        protected final String getCity(int id) throws SQLException
        {
            String result = cities.get(id);
            if(result == null)
            {
                cityPS.setInt(1, id);
                
                ResultSet rs = cityPS.executeQuery();
                if(rs.next())
                {
                    result = rs.getString(1);
                    cities.put(id, result);
                }
                rs.close();
            }
            return result;
        }

        /**
         * Same cache-then-query lookup as getStreet, against address_quarter.
         */
        protected final String getQuarter(int id) throws SQLException
        {
            String result = quarters.get(id);
            if(result == null)
            {
                quarterPS.setInt(1, id);

                ResultSet rs = quarterPS.executeQuery();
                if(rs.next())
                {
                    result = rs.getString(1);
                    quarters.put(id, result);
                }
                rs.close();
            }
            return result;
        }

        /**
         * Same cache-then-query lookup as getStreet, against address_area.
         */
        protected final String getArea(int id) throws SQLException
        {
            String result = areas.get(id);
            if(result == null)
            {
                areaPS.setInt(1, id);

                ResultSet rs = areaPS.executeQuery();
                if(rs.next())
                {
                    result = rs.getString(1);
                    areas.put(id, result);
                }
                rs.close();
            }
            return result;
        
        }

        /**
         * Picks the pattern for one parameter by trying three keys in turn, then the built-in
         * default. For keyPrefix "default" and parameterId 12 it tries
         * "addrs.format.pattern.default12", then "addrs.format.default12", then "addrs.format",
         * then ADDRESS_FORMAT. All fallback arguments are evaluated before the outer get. A null
         * keyPrefix becomes the text "null" in the key, as in "addrs.format.null12".
         */
        protected final String getAddressFormat(String keyPrefix, int parameterId)
        {
            return setup.get("addrs.format.pattern." + keyPrefix + parameterId,
                    setup.get("addrs.format." + keyPrefix + parameterId,
                            setup.get("addrs.format", ADDRESS_FORMAT)));
        }        

        /**
         * Closes the five statements in order; if one close throws, the ones after it are not
         * reached.
         */
        protected void closePrepareStatements() throws SQLException
        {
            streetPS.close();
            quarterPS.close();
            areaPS.close();
            cityPS.close();

            updatePS.close();
        }
    }

    /**
     * Queues the city update without a completion callback.
     */
    public static void onUpdateAddressCity(final Setup setup, final int cityId)
    {
        onUpdateAddressCity(setup, cityId, null);
    }

    /**
     * Queues a rewrite of every address whose house lies on a street of the given city. The method
     * returns before the work runs, so callable is the only signal that the task has finished.
     */
    public static void onUpdateAddressCity(final Setup setup, final int cityId, final Callable<?> callable)
    {
        executor.execute(new UpdateAddressInfoThread(setup)
        {
            @Override
            public void run()
            {
                try
                {
                    // The statements used below exist only after init().
                    init();

                    cityPS.setInt(1, cityId);
                    ResultSet rs = cityPS.executeQuery();

                    // If the city id has no row, no address is touched, but the statements are
                    // still closed.
                    if(rs.next())
                    {
                        // One struct is reused for all rows. The city is set once, and every other
                        // field is overwritten on each row, so no value carries over from a
                        // previous contract.
                        AddressStruct addressStruct = new AddressStruct();
                        addressStruct.setCity(rs.getString(1));
                        rs.close();

                        // The WHERE on street.cityid drops rows whose house or street join found
                        // nothing, despite the LEFT JOINs. Only parameters whose house is on a
                        // street of this city are selected.
                        String query = "SELECT house.*, param.cid, param.pid, param.flat, param.room, param.pod, param.floor, " +
                        		"param.comment as param_comment, param.format_key " +
                        		"FROM contract_parameter_type_2 as param " +
                        		"LEFT JOIN address_house as house ON house.id=param.hid " +
                        		"LEFT JOIN address_street as street ON street.id=house.streetid " +
                        		"WHERE street.cityid=?";

                        PreparedStatement ps = con.prepareStatement(query);
                        ps.setInt(1, cityId);
                        rs = ps.executeQuery();

                        while (rs.next())
                        {
                            int pid = rs.getInt("pid");
                            // getInt returns 0 for SQL NULL, so a missing or zero entrance or
                            // floor is turned into null below and left out of the address.
                            int podInt = rs.getInt("pod");
                            int floorInt = rs.getInt("floor");

                            // quarterid, streetid and areaid come from house.*, and their titles
                            // go through the per-task caches.
                            addressStruct.setQuarter(getQuarter(rs.getInt("quarterid")));
                            addressStruct.setStreet(getStreet(rs.getInt("streetid")));
                            addressStruct.setArea(getArea(rs.getInt("areaid")));

                            addressStruct.setIndex(rs.getString("box_index"));

                            // The house number is read as an int, so NULL becomes "0", which
                            // getAddress clears before rendering.
                            addressStruct.setHouse(String.valueOf(rs.getInt("house")));
                            addressStruct.setFrac(rs.getString("frac"));
                            addressStruct.setFlat(rs.getString("flat"));
                            addressStruct.setRoom(rs.getString("room"));

                            addressStruct.setPod(podInt > 0 ? String.valueOf(podInt) : null);
                            addressStruct.setFloor(floorInt > 0 ? String.valueOf(floorInt) : null);

                            addressStruct.setComment(rs.getString("param_comment"));

                            // The pattern is chosen from the row's format_key plus its pid. The
                            // update targets exactly the (cid, pid) parameter this row came from.
                            updatePS.setString(1, AddressUtils.getAddress(
                                    getAddressFormat(rs.getString("format_key"), pid), addressStruct));
                            updatePS.setInt(2, rs.getInt("cid"));
                            updatePS.setInt(3, pid);
                            updatePS.executeUpdate();
                        }

                        rs.close();
                        ps.close();
                    }

                    // This is inside the try, so it is reached only when no SQLException was
                    // thrown above.
                    closePrepareStatements();
                }
                catch(SQLException e)
                {
                    e.printStackTrace();
                }
                finally
                {
                    // The connection goes back in every case, including after an exception.
                    ServerUtils.closeConnection(con);
                }

                // The callback runs after the connection is released, whether or not the update
                // succeeded. Anything it throws is only printed.
                try
                {
                    if(callable != null)
                    {
                        callable.call();
                    }
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Queues the street update without a completion callback.
     */
    public static void onUpdateAddressStreet(final Setup setup, final int streetId)
    {
        onUpdateAddressStreet(setup, streetId, null);
    }

    /**
     * Queues a rewrite of every address whose house is on the given street. The street title is
     * read once, and city, area and quarter are resolved per row.
     */
    public static void onUpdateAddressStreet(final Setup setup, final int streetId, final Callable<?> callable)
    {
        executor.execute(new UpdateAddressInfoThread(setup)
        {
            @Override
            public void run()
            {
                try
                {
                    init();

                    streetPS.setInt(1, streetId);
                    ResultSet rs = streetPS.executeQuery();

                    // A street id with no row leaves all addresses unchanged.
                    if(rs.next())
                    {
                        AddressStruct addressStruct = new AddressStruct();
                        addressStruct.setStreet(rs.getString(1));
                        rs.close();

                        // street.cityid is selected so the city title can be resolved for each
                        // house on this street.
                        String query = "SELECT house.*, param.cid, param.pid, param.flat, param.room, param.pod, param.floor, " +
                        		"param.comment as param_comment, street.cityid, param.format_key  " +
                        		"FROM contract_parameter_type_2 as param " +
                        		"LEFT JOIN address_house as house ON house.id=param.hid " +
                        		"LEFT JOIN address_street AS street ON house.streetid = street.id " +
                        		"WHERE house.streetid=?";

                        PreparedStatement ps = con.prepareStatement(query);
                        ps.setInt(1, streetId);
                        rs = ps.executeQuery();

                        while (rs.next())
                        {
                            int pid = rs.getInt("pid");
                            int podInt = rs.getInt("pod");
                            int floorInt = rs.getInt("floor");

                            addressStruct.setQuarter(getQuarter(rs.getInt("quarterid")));
                            // The city is looked up from the street joined to the house, so all
                            // rows normally share one cached title.
                            addressStruct.setCity(getCity(rs.getInt("street.cityid")));
                            addressStruct.setArea(getArea(rs.getInt("areaid")));

                            addressStruct.setIndex(rs.getString("box_index"));

                            addressStruct.setHouse(String.valueOf(rs.getInt("house")));
                            addressStruct.setFrac(rs.getString("frac"));
                            addressStruct.setFlat(rs.getString("flat"));
                            addressStruct.setRoom(rs.getString("room"));

                            addressStruct.setPod(podInt > 0 ? String.valueOf(podInt) : null);
                            addressStruct.setFloor(floorInt > 0 ? String.valueOf(floorInt) : null);

                            addressStruct.setComment(rs.getString("param_comment"));

                            // Same per-row render and write as the city update.
                            updatePS.setString(1, AddressUtils.getAddress(
                                    getAddressFormat(rs.getString("format_key"), pid), addressStruct));
                            updatePS.setInt(2, rs.getInt("cid"));
                            updatePS.setInt(3, pid);
                            updatePS.executeUpdate();
                        }

                        rs.close();
                        ps.close();
                    }

                    closePrepareStatements();
                }
                catch(SQLException e)
                {
                    e.printStackTrace();
                }
                finally
                {
                    ServerUtils.closeConnection(con);
                }

                try
                {
                    if(callable != null)
                    {
                        callable.call();
                    }
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Queues the area update without a completion callback.
     */
    public static void onUpdateAddressArea(final Setup setup, final int areaId)
    {
        onUpdateAddressArea(setup, areaId, null);
    }

    /**
     * Queues a rewrite of every address whose house belongs to the given area. The area title is
     * fixed from the first lookup, and street, city and quarter come per row.
     */
    public static void onUpdateAddressArea(final Setup setup, final int areaId, final Callable<?> callable)
    {
        executor.execute(new UpdateAddressInfoThread(setup)
        {
            @Override
            public void run()
            {
                try
                {
                    init();

                    areaPS.setInt(1, areaId);
                    ResultSet rs = areaPS.executeQuery();

                    // An area id with no row leaves all addresses unchanged.
                    if(rs.next())
                    {
                        AddressStruct addressStruct = new AddressStruct();
                        addressStruct.setArea(rs.getString(1));
                        rs.close();

                        // The filter is on house.areaid; the street join is kept only to supply
                        // cityid.
                        String query = "SELECT house.*, param.cid, param.pid, param.flat, param.room, param.pod, param.floor, " +
                        		"param.comment as param_comment, street.cityid, param.format_key  " +
                        		"FROM contract_parameter_type_2 as param " +
                        		"LEFT JOIN address_house as house ON house.id=param.hid " +
                        		"LEFT JOIN address_street AS street ON house.streetid = street.id " +
                        		"WHERE house.areaid=?";

                        PreparedStatement ps = con.prepareStatement(query);
                        ps.setInt(1, areaId);
                        rs = ps.executeQuery();

                        while (rs.next())
                        {
                            int pid = rs.getInt("pid");
                            int podInt = rs.getInt("pod");
                            int floorInt = rs.getInt("floor");

                            addressStruct.setQuarter(getQuarter(rs.getInt("quarterid")));
                            addressStruct.setCity(getCity(rs.getInt("street.cityid")));
                            addressStruct.setStreet(getStreet(rs.getInt("streetid")));

                            addressStruct.setIndex(rs.getString("box_index"));

                            addressStruct.setHouse(String.valueOf(rs.getInt("house")));
                            addressStruct.setFrac(rs.getString("frac"));
                            addressStruct.setFlat(rs.getString("flat"));
                            addressStruct.setRoom(rs.getString("room"));

                            addressStruct.setPod(podInt > 0 ? String.valueOf(podInt) : null);
                            addressStruct.setFloor(floorInt > 0 ? String.valueOf(floorInt) : null);

                            addressStruct.setComment(rs.getString("param_comment"));

                            updatePS.setString(1, AddressUtils.getAddress(
                                    getAddressFormat(rs.getString("format_key"), pid), addressStruct));
                            updatePS.setInt(2, rs.getInt("cid"));
                            updatePS.setInt(3, pid);
                            updatePS.executeUpdate();
                        }

                        rs.close();
                        ps.close();
                    }

                    closePrepareStatements();
                }
                catch(SQLException e)
                {
                    e.printStackTrace();
                }
                finally
                {
                    ServerUtils.closeConnection(con);
                }

                try
                {
                    if(callable != null)
                    {
                        callable.call();
                    }
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
        });
    }    

    /**
     * Queues the quarter update without a completion callback.
     */
    public static void onUpdateAddressQuarter(final Setup setup, final int quarterId)
    {
        onUpdateAddressQuarter(setup, quarterId, null);
    }

    /**
     * Unlike the other three-argument overloads this one is protected, so it is only reachable
     * from this package or a subclass.
     */
    protected static void onUpdateAddressQuarter(final Setup setup, final int quarterId, final Callable<?> callable)
    {
        executor.execute(new UpdateAddressInfoThread(setup)
        {
            @Override
            public void run()
            {
                try
                {
                    init();

                    quarterPS.setInt(1, quarterId);
                    ResultSet rs = quarterPS.executeQuery();

                    // A quarter id with no row leaves all addresses unchanged.
                    if(rs.next())
                    {
                        AddressStruct addressStruct = new AddressStruct();
                        addressStruct.setQuarter(rs.getString(1));
                        rs.close();

                        // The filter is on house.quarterid; the street join is kept only to supply
                        // cityid.
                        String query = "SELECT house.*, param.cid, param.pid, param.flat, param.room, param.pod, param.floor, " +
                        		"param.comment as param_comment,street.cityid, param.format_key " +
                        		"FROM contract_parameter_type_2 as param " +
                        		"LEFT JOIN address_house as house ON house.id=param.hid " +
                        		"LEFT JOIN address_street AS street ON house.streetid = street.id " +
                        		"WHERE house.quarterid=? ";

                        PreparedStatement ps = con.prepareStatement(query);
                        ps.setInt(1, quarterId);
                        rs = ps.executeQuery();

                        while (rs.next())
                        {
                            int pid = rs.getInt("pid");
                            int podInt = rs.getInt("pod");
                            int floorInt = rs.getInt("floor");

                            addressStruct.setCity(getCity(rs.getInt("street.cityid")));
                            addressStruct.setArea(getArea(rs.getInt("areaid")));
                            addressStruct.setStreet(getStreet(rs.getInt("streetid")));

                            addressStruct.setIndex(rs.getString("box_index"));

                            addressStruct.setHouse(String.valueOf(rs.getInt("house")));
                            addressStruct.setFrac(rs.getString("frac"));
                            addressStruct.setFlat(rs.getString("flat"));
                            addressStruct.setRoom(rs.getString("room"));

                            addressStruct.setPod(podInt > 0 ? String.valueOf(podInt) : null);
                            addressStruct.setFloor(floorInt > 0 ? String.valueOf(floorInt) : null);

                            addressStruct.setComment(rs.getString("param_comment"));

                            updatePS.setString(1, AddressUtils.getAddress(
                                    getAddressFormat(rs.getString("format_key"), pid), addressStruct));
                            updatePS.setInt(2, rs.getInt("cid"));
                            updatePS.setInt(3, pid);
                            updatePS.executeUpdate();
                        }

                        rs.close();
                        ps.close();
                    }

                    closePrepareStatements();
                }
                catch(SQLException e)
                {
                    e.printStackTrace();
                }
                finally
                {
                    ServerUtils.closeConnection(con);
                }

                try
                {
                    if(callable != null)
                    {
                        callable.call();
                    }
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
        });
    }
    
    public static void onUpdateHouse(final Setup setup, final int hid)
    {
        onUpdateHouse(setup, hid, null);
    }    

    /**
     * Queues a rewrite of every address that points at one house. The house-level fields are
     * resolved once, and only the flat-level fields change per parameter row.
     */
    public static void onUpdateHouse(final Setup setup, final int hid, final Callable<?> callable)
    {
        executor.execute(new UpdateAddressInfoThread(setup)
        {
            @Override
            public void run()
            {
                try
                {
                    init();

                    // hid is an int, so appending it adds only digits and a possible minus sign to
                    // the SQL text.
                    StringBuilder query = new StringBuilder(
                            "SELECT house.*, street.cityid FROM address_house as house " +
                            " LEFT JOIN address_street AS street ON house.streetid = street.id WHERE house.id=").append(hid);

                    // Stays null when the house id has no row, which skips the parameter update
                    // entirely.
                    AddressStruct addressStruct = null;

                    Statement st = con.createStatement();
                    ResultSet rs = st.executeQuery(query.toString());

                    if(rs.next())
                    {
                        addressStruct = new AddressStruct();

                        // City, area, quarter and street are all resolved once here, because they
                        // are the same for every flat in the house.
                        addressStruct.setCity(getCity(rs.getInt("street.cityid")));
                        addressStruct.setArea(getArea(rs.getInt("areaid")));
                        addressStruct.setQuarter(getQuarter(rs.getInt("quarterid")));
                        addressStruct.setStreet(getStreet(rs.getInt("streetid")));

                        addressStruct.setIndex(rs.getString("box_index"));

                        addressStruct.setHouse(String.valueOf(rs.getInt("house")));
                        addressStruct.setFrac(rs.getString("frac"));
                    }

                    rs.close();
                    st.close();

                    if(addressStruct != null)
                    {
                        // The builder is cleared and reused for the second query.
                        query.setLength(0);
                        query.append("SELECT param.cid, param.pid, param.flat, param.room, param.pod, param.floor, " +
                        		"param.comment AS param_comment, param.format_key " +
                        		"FROM contract_parameter_type_2 AS param " +
                        		"WHERE param.hid=").append(hid);

                        st = con.createStatement();
                        rs = st.executeQuery(query.toString());

                        while (rs.next())
                        {
                            int pid = rs.getInt("pid");
                            int podInt = rs.getInt("pod");
                            int floorInt = rs.getInt("floor");

                            // Only flat, room, entrance, floor and comment vary per row.
                            // getAddress may null out area, quarter or house on the first row, and
                            // since those fields are not reset inside the loop they stay null,
                            // which renders the same as the cleared values.
                            addressStruct.setFlat(rs.getString("flat"));
                            addressStruct.setRoom(rs.getString("room"));

                            addressStruct.setPod(podInt > 0 ? String.valueOf(podInt) : null);
                            addressStruct.setFloor(floorInt > 0 ? String.valueOf(floorInt) : null);

                            addressStruct.setComment(rs.getString("param_comment"));

                            updatePS.setString(1, AddressUtils.getAddress(
                                    getAddressFormat(rs.getString("format_key"), pid), addressStruct));
                            updatePS.setInt(2, rs.getInt("cid"));
                            updatePS.setInt(3, pid);
                            updatePS.executeUpdate();
                        }

                        // closePrepareStatements below closes updatePS again; JDBC defines closing
                        // an already closed statement as having no effect.
                        updatePS.close();
                        rs.close();
                        st.close();
                    }

                    closePrepareStatements();
                }
                catch(SQLException e)
                {
                    e.printStackTrace();
                }
                finally
                {
                    ServerUtils.closeConnection(con);
                }

                try
                {
                    if(callable != null)
                    {
                        callable.call();
                    }
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Uses the format key "default".
     */
    @Deprecated
    public static final String getAddress(Preferences setup, AddressStruct addressStruct)
    {
        return getAddress(setup, addressStruct, "default");
    }

    /**
     * Chooses the pattern by format key alone, without a parameter id. For formatKey "x" it tries
     * "addrs.format.pattern.x", then "addrs.format.x", then "addrs.format", then ADDRESS_FORMAT.
     */
    public static final String getAddress(Preferences setup, AddressStruct addressStruct, String formatKey)
    {
        String addressFormat = setup.get("addrs.format.pattern." + formatKey,
                setup.get("addrs.format." + formatKey,
                        setup.get("addrs.format", AddressUtils.ADDRESS_FORMAT)));
        return getAddress(addressFormat, addressStruct);
    }

    /**
     * Renders the struct into the pattern and modifies the passed struct itself. The placeholder
     * titles "Не указано" and "Не указан" for area and quarter, and house "0", are replaced by
     * null before substitution.
     */
    private static final String getAddress(String format, AddressStruct addressStruct)
    {
        String address = format;

        if ("Не указано".equals(addressStruct.getArea()) || "Не указан".equals(addressStruct.getArea()))
            addressStruct.setArea(null);
        if ("Не указано".equals(addressStruct.getQuarter()) || "Не указан".equals(addressStruct.getQuarter()))
            addressStruct.setQuarter(null);
        if ("0".equals(addressStruct.getHouse()))
            addressStruct.setHouse(null);

        // Each call fills one named placeholder, in the same order as the fields of
        // ADDRESS_FORMAT. Names absent from the pattern, such as comment in the default, have
        // nothing to fill.
        address = PatternStringGenerator.insertPatternPart(address, "index", addressStruct.getIndex());
        address = PatternStringGenerator.insertPatternPart(address, "city", addressStruct.getCity());
        address = PatternStringGenerator.insertPatternPart(address, "area", addressStruct.getArea());
        address = PatternStringGenerator.insertPatternPart(address, "quarter", addressStruct.getQuarter());
        address = PatternStringGenerator.insertPatternPart(address, "street", addressStruct.getStreet());
        address = PatternStringGenerator.insertPatternPart(address, "house", addressStruct.getHouse());
        address = PatternStringGenerator.insertPatternPart(address, "frac", addressStruct.getFrac());
        address = PatternStringGenerator.insertPatternPart(address, "flat", addressStruct.getFlat());
        address = PatternStringGenerator.insertPatternPart(address, "room", addressStruct.getRoom());
        address = PatternStringGenerator.insertPatternPart(address, "pod", addressStruct.getPod());
        address = PatternStringGenerator.insertPatternPart(address, "floor", addressStruct.getFloor());
        address = PatternStringGenerator.insertPatternPart(address, "comment", addressStruct.getComment());

        return address;
    }

    /**
     * определяет дополнение к номеру дома, напр. : 10/1 возвратит "/1" :
     * 10-выхлоп возвратит "-выхлоп"
     * 
     * @param value
     *            номер дома
     * @return дополнение к номеру дома или пустая строка
     */
    public static String getHouseFrac(String value)
    {
        // Returns the part of the house number from its first non-digit to the end. For "10/1" the
        // scan passes '1' and '0', stops at '/' and returns "/1". An all-digit "12" returns "",
        // and "A5" returns "A5" whole. Character.isDigit also accepts non-ASCII Unicode digits.
        String result = "";

        if(value == null || value.isEmpty())
            return result;

        for(int index = 0; index < value.length(); index++)
        {
            if(!Character.isDigit(value.charAt(index)))
            {
                result = value.substring(index);
                break;
            }
        }

        return result;
    }

    /**
     * определяет номер дома без дополнения
     * 
     * @param value
     *            номер дома
     * @return начальные цифры номера дома или пустая строка
     */
    public static String getHouse(String value)
    {
        // Collects characters up to the first non-digit, so "10/1" gives "10" and "A5" gives "".
        // getHouse(v) followed by getHouseFrac(v) always rebuilds v, because both split at the
        // same first non-digit.
        StringBuilder buf = new StringBuilder("");
        if(value == null || value.isEmpty())
            return buf.toString();

        for(int index = 0; index < value.length(); index++)
        {
            char ch = value.charAt(index);
            if(!Character.isDigit(ch))
                break;

            buf.append(ch);
        }

        return buf.toString();
    }
    
}
