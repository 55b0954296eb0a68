/*
 * Collects name, version and build information for installed modules from properties files inside
 * their client jars. For each installed_modules row, optionally filtered by name, it reads the
 * .jar files in client.jars/<name> when that directory exists, and otherwise reads the row's
 * client_zip blob. Each stream goes to scanStream, which walks entries recursively into nested
 * jars and turns every properties file under ru/seltevo/bgbilling/properties/ into a ModuleInfo
 * through VersionInfo. Errors are printed rather than thrown, so callers get whatever was
 * collected before or around a failure. The Connection comes from the caller and is not closed
 * here.
 */
package seltevo.billing.server.installer;

import seltevo.billing.common.VersionInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ScanUtils
{
    /**
     * packetName holds the installed_modules name the jar came from, while name comes from the
     * properties file, so the two can differ.
     */
    public static class ModuleInfo
    {
        public String name;
        public String version;
        public String build;
        public String packetName;
    }
    
    private Connection con;

    public ScanUtils(Connection con)
    {
        this.con = con;
    }

    /**
     * A null packetName scans every row; otherwise only rows whose name equals it. The returned
     * list can be empty but is never null.
     */
    public List<ModuleInfo> getModulesInfo(String packetName)
    {
        List<ModuleInfo> result = new ArrayList<ScanUtils.ModuleInfo>();
        
        try
        {
            File clientJarsDir = new File("client.jars");
            
            // The blob length is selected so that empty blobs are skipped without opening a stream
            // on them.
            String query="SELECT name, length( client_zip ), client_zip FROM installed_modules";
            if(packetName != null)
                query += " WHERE name=?";
            PreparedStatement ps = con.prepareStatement(query);
            if(packetName != null)
                ps.setString(1, packetName);
            ResultSet rs = ps.executeQuery();
            while(rs.next())
            {
                File moduleDir = new File(clientJarsDir, rs.getString(1));
                if (moduleDir.exists())
                {
                    for(String fileName : moduleDir.list())
                    {
                        if(fileName.endsWith(".jar"))
                        {
                            // Each jar has its own try, so one unreadable jar does not stop the
                            // others.
                            try
                            {
                                ZipInputStream zis = new ZipInputStream(new FileInputStream(new File(moduleDir, fileName)));
                                scanStream(rs.getString(1), result, zis);
                                zis.close();
                            }
                            catch(Exception e)
                            {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                else
                {
                    // getInt returns 0 for SQL NULL, so rows with a NULL or empty blob are
                    // skipped.
                    int clientZipLen = rs.getInt(2);
                    if(clientZipLen>0)
                    {
                        try
                        {
                            ZipInputStream zis= new ZipInputStream(rs.getBinaryStream(3));
                            scanStream(rs.getString(1), result, zis);
                            zis.close();
                        }
                        catch(Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
            }
            rs.close();
            ps.close();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        
        return result;
    }

    /**
     * Appends one ModuleInfo per matching properties file to result, so a jar holding several such
     * files adds several entries.
     */
    private void scanStream(String packetName, List<ModuleInfo> result, ZipInputStream zis) throws IOException
    {
        ZipEntry entry = null;
        while ((entry = zis.getNextEntry()) != null)
        {
            String entryName = entry.getName();
            if(entryName.endsWith(".jar"))
            {
                // nested jar: scan its entries recursively
                ZipInputStream subStream = new ZipInputStream(zis);
                // subStream reads the nested jar's bytes from zis at the current entry; it is not
                // closed, since closing it would also close zis.
                scanStream(packetName, result, subStream);
            }
            else if(entryName.startsWith("ru/seltevo/bgbilling/properties/") && entryName.endsWith(".properties") )
            {
                Properties props = new Properties();
                // zis reports end of stream at the end of the current entry, so load reads only
                // this file.
                props.load(zis);
                VersionInfo vi = new VersionInfo();
                vi.setProperties(props);
                
                ModuleInfo inf = new ModuleInfo();
                inf.name = vi.getModuleName();
                inf.version = vi.getVersion();
                inf.build = vi.getBuildNumber();
                inf.packetName = packetName;
                result.add(inf);
            }
        }
    }
}
