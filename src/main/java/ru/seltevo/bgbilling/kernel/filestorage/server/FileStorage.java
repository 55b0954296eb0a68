/*
 * Stores file contents on disk under a root directory and keeps each file's metadata in a
 * per-storage table named filestorage_files_list_ plus the storage id. The constructor hands that
 * table's CREATE statement to ServerUtils.checkTable on the given connection. A file id is turned
 * into a disk path by splitting its decimal digits into two-character directories. Saving or
 * loading contents and writing metadata are separate calls linked only by this id: updateFile
 * assigns a new id on insert, and save or saveStream write the bytes for an id. deleteFile and
 * deleteByOwner remove both the disk file and the rows.
 */
package ru.seltevo.bgbilling.kernel.filestorage.server;

import seltevo.billing.common.TimeUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.activation.DataSource;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.filestorage.common.bean.BGServerFile;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;

public class FileStorage
{
    public static final String FILE_STORAGE_ROOT_PATH = "file.storage.root.path";

    private String rootPath;
    private String storageId;
    
    private Connection con = null;

    public FileStorage( String rootPath, String storageId, Connection con )
        throws BGException
    {
        // A missing root path fails at once with a hint naming the configuration key, rather than
        // producing paths that begin with "null".
        if( rootPath == null )
            throw new NullPointerException( "FileStorage rootPath is null (check "+FILE_STORAGE_ROOT_PATH+" value?)" );

        this.rootPath = rootPath;
        this.storageId = storageId;
        this.con = con;

        try
        {
            // The table check runs at construction, so every later query can assume the table
            // exists.
            makeTable();
        }
        catch( SQLException ex )
        {
            throw new BGException ( ex );
        }
    }

    /**
     * Starts a new directory level before every even digit index. For example, id 12345 gives
     * rootPath + "/12/34/5.dat" (with the platform separator), and id 7 gives rootPath + "/7.dat".
     */
    private String getFileName( int fileId )
    {
        String sfid = String.valueOf( fileId );
        StringBuffer fname = new StringBuffer( 64 );
        for( int index = 0; index < sfid.length(); index++ )
        {
            if( index % 2 == 0 )
                fname.append( File.separatorChar );
            fname.append( sfid.charAt( index ) );
        }
        return rootPath + fname.toString() + ".dat";
    }

    private void makeTable()
        throws SQLException
    {
        // The storage id is concatenated into the table name. The statement uses MySQL syntax
        // (AUTO_INCREMENT), which matches the INSERT ... SET used in updateFile.
        String query = "CREATE TABLE filestorage_files_list_" + storageId + " ( " +
                       "id INTEGER NOT NULL AUTO_INCREMENT, id_owner INTEGER NOT NULL, " +
                       "title VARCHAR(255) NOT NULL, size INTEGER NOT NULL, " +
                       "date TIMESTAMP NOT NULL, user INTEGER NOT NULL, " +
                       "comment TEXT, PRIMARY KEY (id) )";

        ServerUtils.checkTable( con, "filestorage_files_list_" + storageId, query );
    }

    public FileOutputStream save( int fileId )
        throws IOException
    {
        File file = new File( getFileName( fileId ) );
        // Parent directories are created first because the digit-based path can point into
        // directories that do not exist yet.
        File filedir = new File( file.getParent() );
        filedir.mkdirs();
        // createNewFile returning false for an existing file is ignored; the FileOutputStream
        // below then truncates it, so saving overwrites earlier contents. The caller owns and must
        // close the returned stream.
        file.createNewFile();

        return new FileOutputStream( file );
    }

    public void saveStream( int fileId, InputStream is )
        throws IOException
    {
        FileOutputStream out = save( fileId );
        Utils.flush( is, out );

        // Only the output stream opened here is closed; the input stream stays open for its
        // caller.
        out.close();
    }

    public FileInputStream load( int fileId )
        throws FileNotFoundException
    {
        // Throws FileNotFoundException when no contents were ever saved for the id; the metadata
        // row is not consulted.
        return new FileInputStream( new File( getFileName( fileId ) ) );
    }

    public void loadStream( int fileId, OutputStream out )
        throws FileNotFoundException, IOException
    {
        FileInputStream is = load( fileId );
        Utils.flush( is, out );
        is.close();
    }

    public DataSource getDataSource( final int fileId )
        throws FileNotFoundException
    {
        // No file is opened when the data source is created, so a missing file only shows up when
        // getInputStream is called. Each such call opens a new stream through load.
        DataSource ds = new DataSource()
        {
            @Override
            public String getContentType()
            {
                return "application/octet-stream";
            }

            @Override
            public InputStream getInputStream()
                throws IOException
            {
                return load( fileId );
            }

            @Override
            public String getName()
            {
                return "TEST";
            }

            @Override
            public OutputStream getOutputStream()
                throws IOException
            {
                // Writing through this data source is not supported; callers get null rather than
                // a stream.
                return null;
            }

        };

        return ds;
    }

    public void deleteFile( int fileId )
        throws BGException
    {
        File file = new File( getFileName( fileId ) );
        // The result of delete is ignored, so the metadata row below is removed even if the disk
        // file was already missing.
        file.delete();

        try
        {
            String query = "DELETE FROM filestorage_files_list_" + storageId + " WHERE id=?";
            PreparedStatement ps = con.prepareStatement( query );

            ps.setInt( 1, fileId );
            ps.executeUpdate();

            ps.close();
        }
        catch( SQLException ex )
        {
            throw new BGException( ex );
        }
    }

    public void deleteByOwner( int ownerId )
        throws SQLException
    {
        // The ids are read first because the disk paths are derived from them. The rows can be
        // deleted only after every matching file has been handled.
        String query = "SELECT id FROM filestorage_files_list_" + storageId + " WHERE id_owner=?";
        PreparedStatement ps = con.prepareStatement( query );
        ps.setInt( 1, ownerId );
        ResultSet rs = ps.executeQuery();
        while( rs.next() )
        {
            try
            {
                File file = new File( getFileName( rs.getInt( 1 ) ) );
                file.delete();
            }
            catch( Exception e )
            {
                // A failure on one file is printed and skipped, so the remaining files and the row
                // deletion still go ahead.
                e.printStackTrace();
            }
        }

        rs.close();
        ps.close();

        // Unlike the other methods, this one lets SQLException through unwrapped.
        query = "DELETE FROM filestorage_files_list_" + storageId + " WHERE id_owner=?";
        ps = con.prepareStatement( query );
        ps.setInt( 1, ownerId );
        ps.executeUpdate();
        ps.close();
    }

    public List<BGServerFile> getFilesListByOwner( int ownerId )
        throws BGException
    {
        try
        {
            List<BGServerFile> result = new ArrayList<BGServerFile>();
            StringBuilder query = new StringBuilder();

            query.append( "SELECT df.*  FROM filestorage_files_list_" ).append( storageId ).append( " AS df " );
            // The owner id is an int, so it is appended to the SQL text directly. Rows come newest
            // first by date.
            query.append( " WHERE df.id_owner=" ).append( ownerId ).append( " ORDER BY df.date DESC " );

            PreparedStatement ps = con.prepareStatement( query.toString() );

            ResultSet rs = ps.executeQuery();

            while( rs.next() )
            {
                BGServerFile documentFile = new BGServerFile();
                // The "df." prefix matches the table alias used in this query; getFileById passes
                // an empty prefix because its query has no alias.
                loadFilesFromRS( documentFile, rs, "df." );
                result.add( documentFile );
            }

            rs.close();
            ps.close();

            return result;
        }
        catch( SQLException ex )
        {
            throw new BGException( ex );
        }
    }

    public boolean hasFilesByOwner( int ownerId )
        throws BGException
    {
        try
        {
            boolean result = false;
            StringBuilder query = new StringBuilder();

            query.append( "SELECT df.* FROM filestorage_files_list_" ).append( storageId ).append( " AS df " );
            query.append( "WHERE df.id_owner=" ).append( ownerId );

            PreparedStatement ps = con.prepareStatement( query.toString() );

            ResultSet rs = ps.executeQuery();

            // Only the presence of a first row matters; its columns are never read.
            if( rs.next() )
            {
                result = true;
            }

            rs.close();
            ps.close();

            return result;
        }
        catch( SQLException ex )
        {
            throw new BGException( ex );
        }
    }

    private static void loadFilesFromRS( BGServerFile file, ResultSet rs, String tableDocumentFile )
        throws SQLException
    {
        file.setId( rs.getInt( tableDocumentFile + "id" ) );
        file.setOwnerId( rs.getInt( tableDocumentFile + "id_owner" ) );
        file.setTitle( rs.getString( tableDocumentFile + "title" ) );
        file.setSize( rs.getLong( tableDocumentFile + "size" ) );
        file.setDate( rs.getTimestamp( tableDocumentFile + "date" ) );
        file.setUserId( rs.getInt( tableDocumentFile + "user" ) );
        file.setComment( rs.getString( tableDocumentFile + "comment" ) );
    }

    public void updateFile( BGServerFile file )
        throws BGException
    {
        try
        {
            String query = null;
            // An id above zero means the row exists and is updated. Zero or a negative id means a
            // new row is inserted with MySQL's INSERT ... SET form.
            if( file.getId() > 0 )
            {
                query = "UPDATE filestorage_files_list_" + storageId + " SET id_owner=?, title=?, size=?, date=?, user=?, comment=? " + " WHERE id=?";
            }
            else
            {
                query = "INSERT INTO filestorage_files_list_" + storageId + " SET id_owner=?, title=?, size=?, date=?, user=?, comment=?";
            }
            // Generated keys are requested for both statements, but they are read only after an
            // insert.
            PreparedStatement ps = con.prepareStatement( query, Statement.RETURN_GENERATED_KEYS );
            ps.setInt( 1, file.getOwnerId() );
            ps.setString( 2, file.getTitle() );
            ps.setLong( 3, file.getSize() );
            ps.setTimestamp( 4, TimeUtils.convertDateToTimestamp( file.getDate() ) );
            ps.setInt( 5, file.getUserId() );
            ps.setString( 6, file.getComment() );
            if( file.getId() > 0 )
            {
                // Only the UPDATE statement has a seventh placeholder, the WHERE id.
                ps.setInt( 7, file.getId() );
            }
            ps.executeUpdate();
            if( file.getId() <= 0 )
            {
                // The auto-increment id is written back into the bean, so the caller can then save
                // the contents under that id.
                file.setId( ServerUtils.lastInsertId( ps ) );
            }
            ps.close();
        }
        catch( SQLException ex )
        {
            throw new BGException( ex );
        }
    }

    public BGServerFile getFileById( int fileId )
        throws BGException
    {
        try
        {
            BGServerFile documentFile = null;
            String query = "SELECT * FROM filestorage_files_list_" + storageId + " WHERE id=?";
            PreparedStatement ps = con.prepareStatement( query.toString() );
            ps.setInt( 1, fileId );
            ResultSet rs = ps.executeQuery();
            // Returns null when no row has this id.
            if( rs.next() )
            {
                documentFile = new BGServerFile();
                loadFilesFromRS( documentFile, rs, "" );
            }
            rs.close();
            ps.close();
            return documentFile;
        }
        catch( SQLException ex )
        {
            throw new BGException( ex );
        }
    }
}
