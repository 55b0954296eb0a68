package ru.seltevo.bgbilling.server.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import javax.sql.DataSource;

import org.apache.commons.dbcp.ConnectionFactory;
import org.apache.commons.dbcp.DriverManagerConnectionFactory;
import org.apache.commons.dbcp.PoolableConnectionFactory;
import org.apache.commons.dbcp.PoolingDataSource;
import org.apache.commons.pool.impl.GenericObjectPool;

/**
 * Переносит параметры договора типа "телефон" из таблиц contract_parameter_type_9
 * в таблицы contract_parameter_type_phone*.
 */
public class ContractParameterPhoneConvertor
{
    /**
     * Значение по умолчанию в пулле соединений БД - минимальное
     * количество незанятых соединений в пулле.
     */
    private static final int MIN_IDLE_DEFAULT = 1;
    /**
     * Значение по умолчанию в пулле соединений БД - максимальное
     * количество незанятых соединений в пулле.
     */
    private static final int MAX_IDLE_DEFAULT = 20;
    /**
     * Значение по умолчанию в пулле соединений БД - максимальное
     * количество занятых соединений в пулле.
     */
    private static final int MAX_ACTIVE_DEFAULT = 300;

    private static final String PROPERTY_USER = "user";
    private static final String PROPERTY_PASSWORD = "password";
    /**
     * Пул соединений с базами данных.
     */
    private DataSource dataSource = null;

    /**
     * Конструктор. Сразу выполняет перенос данных.
     */
    public ContractParameterPhoneConvertor()
    {
        // Получить конфигурационный параметры станции БД.
        DefaultServerSetup setup = new DefaultServerSetup( "data.data" );

        // Получить требуемый пул соединений.
        dataSource = getDataSource( setup );

        // The constructor does the whole migration, so creating an instance, as main does, changes
        // the database at once.
        convert();
    }

    public static void main( String[] args )
    {
        new ContractParameterPhoneConvertor();
    }

    private void convert()
    {
        Connection con = null;

        try
        {
            ResultSet rs = null;
            PreparedStatement selectCurrentPs = null;
            PreparedStatement insertCurrentPs = null;
            PreparedStatement insertCurrentItemPs = null;

            PreparedStatement selectHistoryPs = null;
            PreparedStatement insertHistoryPs = null;

            // A null dataSource from getDataSource would make this throw NullPointerException,
            // which the SQLException handler below does not catch.
            con = dataSource.getConnection();
            Statement st = con.createStatement();

            // The target tables are created only if absent, so rerunning the tool does not fail on
            // existing tables.
            st.executeUpdate("CREATE TABLE IF NOT EXISTS contract_parameter_type_phone (" +
                    " pid int(11) NOT NULL," +
                    " cid int(11) NOT NULL," +
                    " value varchar(255) NOT NULL," +
                    " PRIMARY KEY (`pid`,`cid`)" +
                    " )" );

            st.executeUpdate("CREATE TABLE IF NOT EXISTS contract_parameter_type_phone_item (" +
                    " `pid` int(11) NOT NULL," +
                    " `cid` int(11) NOT NULL," +
                    " `n` tinyint(4) NOT NULL," +
                    " `phone` varchar(11) DEFAULT NULL," +
                    " `format` varchar(2) DEFAULT NULL," +
                    " `comment` varchar(255) DEFAULT NULL," +
                    " PRIMARY KEY (`pid`,`cid`,`n`)," +
                    " KEY `phone` (`phone`)" +
                    " )" );

            st.executeUpdate("CREATE TABLE IF NOT EXISTS contract_parameter_type_phone_log (" +
                    " `pid` int(11) NOT NULL," +
                    " `cid` int(11) NOT NULL," +
                    " `val` varchar(255) DEFAULT NULL," +
                    " `data` text," +
                    " `dt_change` datetime NOT NULL," +
                    " `user_id` int(11) NOT NULL," +
                    " KEY `cid_pid` (`cid`,`pid`)" +
                    " )" );

            // Проверка наличия старой таблицы.
            st.executeQuery( "SELECT * FROM contract_parameter_type_9 LIMIT 1" );

            // Targets are emptied before copying, so a rerun does not hit duplicate primary keys
            // (pid, cid) or (pid, cid, n).
            st.executeUpdate("DELETE FROM contract_parameter_type_phone");
            st.executeUpdate("DELETE FROM contract_parameter_type_phone_item");
            st.executeUpdate("DELETE FROM contract_parameter_type_phone_log");


            // Both selects are prepared before anything is renamed; the old tables are renamed
            // only after all rows are copied.
            selectCurrentPs = con.prepareStatement( "SELECT * FROM contract_parameter_type_9" );
            selectHistoryPs = con.prepareStatement( "SELECT * FROM contract_parameter_type_9_log" );

            insertCurrentPs = con.prepareStatement( "INSERT INTO contract_parameter_type_phone SET pid=?, cid=?, value=?" );
            insertCurrentItemPs = con.prepareStatement( "INSERT INTO contract_parameter_type_phone_item SET pid=?, cid=?, n=?, phone=?, format=?, comment=?" );
            insertHistoryPs = con.prepareStatement( "INSERT INTO contract_parameter_type_phone_log SET pid=?, cid=?, val=?, data=?, dt_change=?, user_id=?" );

            rs = selectCurrentPs.executeQuery();
            while( rs.next() )
            {
                int pid = rs.getInt( "pid" );
                int cid = rs.getInt( "cid" );

                insertCurrentPs.setInt( 1, pid );
                insertCurrentPs.setInt( 2, cid );
                insertCurrentPs.setString( 3, rs.getString( "value" ) );
                insertCurrentPs.executeUpdate();

                insertCurrentItemPs.setInt( 1, pid );
                insertCurrentItemPs.setInt( 2, cid );
                // Slots 1..5 map to columns phone1..phone5 and item numbers n=1..5.
                for( int index = 1; index < 6; index++ )
                {
                    String phone = rs.getString( "phone" + index );
                    String format = rs.getString( "phone_format" + index );
                    String comment = rs.getString( "phone_comm" + index );

                    insertCurrentItemPs.setInt( 3, index );
                    insertCurrentItemPs.setString( 4, phone );
                    insertCurrentItemPs.setString( 5, format );
                    insertCurrentItemPs.setString( 6, comment );

                    // Empty or null phones are skipped, so n values in the item table may have
                    // gaps, e.g. only n=1 and n=3.
                    if( phone == null || phone.isEmpty() )
                        continue;

                    insertCurrentItemPs.executeUpdate();
                }
            }

            rs.close();
            selectCurrentPs.close();

            rs = selectHistoryPs.executeQuery();
            while( rs.next() )
            {
                StringBuilder data = new StringBuilder();

                // Each history row becomes five lines "phone.<index>=phone format comment", slot 1
                // as "phone.1" and slot 5 as "phone.5", as the current items are numbered.
                for( int index = 1; index < 6; index++ )
                {
                    data.append( "phone." );
                    data.append( index );
                    data.append( "=" );

                    data.append( maskNull( rs.getString( "phone" + index ) ) );
                    data.append( " " );
                    data.append( maskNull( rs.getString( "phone_format" + index ) ) );
                    data.append( " " );
                    data.append( maskNull( rs.getString( "phone_comm" + index ) ) );
                    data.append( "\n" );
                }

                insertHistoryPs.setInt( 1, rs.getInt( "pid" ) );
                insertHistoryPs.setInt( 2, rs.getInt( "cid" ) );
                insertHistoryPs.setString( 3, rs.getString( "val" ) );
                insertHistoryPs.setString( 4, data.toString() );
                insertHistoryPs.setTimestamp( 5, rs.getTimestamp( "dt_change" ) );
                insertHistoryPs.setInt( 6, rs.getInt( "user_id" ) );

                insertHistoryPs.executeUpdate();
            }

            rs.close();
            selectHistoryPs.close();

            // Renaming the old tables last means a failure during copying leaves the source tables
            // in place for another run.
            st.executeUpdate( "ALTER TABLE contract_parameter_type_9 RENAME TO contract_parameter_type_9_old" );
            st.executeUpdate( "ALTER TABLE contract_parameter_type_9_log RENAME TO contract_parameter_type_9_log_old" );

            st.close();
        }
        catch( SQLException ex )
        {
            // Errors are only printed; statements are not closed on failure and nothing is rolled
            // back, so a partial copy may remain.
            ex.printStackTrace();
        }
        finally
        {
            ServerUtils.closeConnection( con );
        }
    }

    /**
     * Null becomes an empty string and newlines become spaces, so each slot stays on one line of
     * the history text.
     */
    private String maskNull(String value)
    {
        String result = "";

        if (value != null)
        {
            result = value;
            result = result.replace('\n', ' ');
        }

        return result;
    }

    /**
     * Создаёт пул соединений с базой данных, используя параметры БД
     * из настроек станции БД.
     * @param setup настройки станции БД
     * @return пул соединений с БД, соответствующих параметрам
     * настроек
     */
    public static final DataSource getDataSource( DefaultServerSetup setup )
    {
        PoolingDataSource dataSource = null;

        // Получить настройки БД для системыв целом.
        String dbDriver = setup.get( "db.driver", null );

        // Получить настройки БД для системыв целом.
        String dbURL = setup.get( "db.url", null );

        // Получить настройки БД для системыв целом.
        String dbUser = setup.get( "db.user", null );

        // Получить настройки БД для системыв целом.
        String dbPswd = setup.get( "db.pswd", null );

        // Получить настройки БД для системыв целом.
        int minIdle = setup.getInt( "db.minIdle", MIN_IDLE_DEFAULT );

        // Получить настройки БД для системыв целом.
        int maxIdle = setup.getInt( "db.maxIdle", MAX_IDLE_DEFAULT );

        // Получить настройки БД для системыв целом.
        int maxActive = setup.getInt( "db.maxActive", MAX_ACTIVE_DEFAULT );

        // Указать свойства соединений.
        Properties properties = new Properties();

        // Задать имя пользователя БД.
        setDataSourceProperty( properties, PROPERTY_USER, dbUser );

        // Задать пароль доступа к БД.
        setDataSourceProperty( properties, PROPERTY_PASSWORD, dbPswd );

        boolean testOnBorrow = true;
        boolean testOnReturn = false;

        try
        {
            // Зарегистрировать драйвер.
            Class.forName( dbDriver ).newInstance();

            // Создать (по настроечному файлу станции БД) фабрику соединений.
            ConnectionFactory connectionFactory =
                new DriverManagerConnectionFactory( dbURL, properties );

            // Создать пул соединений требуемого класса.
            GenericObjectPool connectionPool = new GenericObjectPool( null );
            connectionPool.setMinIdle( minIdle );
            connectionPool.setMaxIdle( maxIdle );
            connectionPool.setMaxActive( maxActive );
            // Connections are checked with "SELECT 1" when borrowed but not when returned.
            connectionPool.setTestOnBorrow( testOnBorrow );
            connectionPool.setTestOnReturn( testOnReturn );

            // Создать фабрику соединений для пула (регистрируется в пуле).
            new PoolableConnectionFactory( connectionFactory, connectionPool,
                                            null, "SELECT 1", false, true );

            // Создать требуемые пул соединений.
            dataSource = new PoolingDataSource( connectionPool );
        }
        catch( Exception ex )
        {
            // Any setup failure is only printed and null is returned.
            ex.printStackTrace();
        }

        return dataSource;
    }

    /**
     * Добавить свойсво к параметрам подключаемого соединения.
     * @param properties Набор параметров соединения
     * @param key Имя параметра соединения
     * @param value Значение параметра соединения
     */
    private static final void setDataSourceProperty( Properties properties,
            String key, String value )
    {
        // Проверить правильность параметров.
        if( key != null && value != null )
            // Добавить свойство.
            properties.setProperty( key, value );
    }
}
