/*
 * Stores dynamic script classes: compiled bytes and a timestamp in script_classes, the interfaces
 * each class implements in script_classes_ifaces, and Java sources as files under the scripts
 * directory named by Setup. Every database method uses the one Connection passed to the
 * constructor and prepares a new statement for each query; the shown code never commits. File
 * methods map a dotted class name to a path under getScriptsDir. Before a source is overwritten or
 * deleted, a .bak copy is written, which restoreSourcesFromBackup and deleteSourcesBackup use
 * later. getDynamicClasses compares each file's modification time with the last_mod stored by
 * updateClassData to flag classes that need recompiling.
 */
package ru.seltevo.bgbilling.kernel.dynamic.server.bean;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Scanner;
import java.util.Set;

import javax.activation.DataHandler;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.dynamic.common.bean.DynamicClass;
import ru.seltevo.bgbilling.server.util.Setup;

public class DynamicCodeDao {

    /**
     * Reads dynamic.src.dir, falls back to dyn.src.dir, and then to "dyn"; a relative value
     * resolves against the working directory, and the setting is read again on every call.
     */
    public static final String getScriptsDir() {
        final Setup setup = Setup.getSetup();
        return setup.get("dynamic.src.dir", setup.get("dyn.src.dir", "dyn"));
    }

    /**
     * Borrowed connection shared by every query in this instance; nothing here closes it.
     */
    private Connection con;

    /**
     * @param con соединение с БД для получения из неё данных
     */
    public DynamicCodeDao(Connection con) {
        this.con = con;
    }

    /**
     * @param className - имя класса
     * @return массив байт с откомпилированным классом или null, если класс не найден в БД
     * @throws BGException ошибка при обращении к БД
     */
    public byte[] getClassData(String className) throws BGException {
        // Stays null when no row matches, which tells callers the class is not stored.
        byte data[] = null;

        try {
            String queryString = "SELECT data FROM script_classes WHERE name=?";

            PreparedStatement stmt = con.prepareStatement(queryString);
            stmt.setString(1, className);

            final ResultSet rs = stmt.executeQuery();
            if (rs.next()) {
                data = rs.getBytes(1);
            }

            rs.close();
            stmt.close();
            return data;
        } catch (SQLException e) {
            throw new BGException(e);
        }
    }

    public String getClassSource(String className) throws BGException {

        final StringBuilder result = new StringBuilder();
        // Unlike getClassFile, a '$' is not cut off: "a.b.C" reads <dir>/a/b/C.java; a missing
        // file raises an IOException, which comes back as BGException.
        final String path = className.replace('.', File.separatorChar);
        final File src = new File(getScriptsDir(), path + ".java");
        readFile(result, src);
        return result.toString();
    }

    private void readFile(final StringBuilder result, final File src) throws BGException {
        Scanner scanner = null;
        try {
            final Setup setup = Setup.getSetup();
            // Uses the same encoding key as writeDataToFile, so a backup and its restore read and
            // write with one charset.
            final String encoding = setup.get("dynamic.src.encoding", "UTF-8");
            scanner = new Scanner(new FileInputStream(src), encoding);

            while (scanner.hasNextLine()) {
                // Every line is ended with "\n", so CRLF files come back with LF endings, and a
                // file without a final newline gains one.
                result.append(scanner.nextLine() + "\n");
            }
        } catch (IOException e) {
            throw new BGException(e);
        } finally {
            if (scanner != null) {
                scanner.close();
            }
        }
    }

    /**
     * Обновление класса в БД.
     *
     * @param className     имя класса, которое будет использоваться для идентификации
     * @param data          массив байт, скомпилированный класс
     * @param lastModified  время последней модификации
     */
    public synchronized void updateClassData(String className, byte data[],
            long lastModified) throws BGException {
        // Update then insert: the UPDATE runs first, and only when it touches zero rows is a new
        // row inserted; synchronized guards only calls made on this same instance.
        try {
            String queryString = "UPDATE script_classes SET data=?, last_mod=? WHERE name=?";

            PreparedStatement stmt = con.prepareStatement(queryString);
            stmt.setBytes(1, data);
            stmt.setLong(2, lastModified);
            stmt.setString(3, className);

            if (stmt.executeUpdate() == 0) {
                // Запись не существует, добавляем новую
                stmt.close();

                queryString = "INSERT INTO script_classes(data,last_mod,name) VALUES(?,?,?)";

                stmt = con.prepareStatement(queryString);
                stmt.setBytes(1, data);
                stmt.setLong(2, lastModified);
                stmt.setString(3, className);

                stmt.executeUpdate();
            }
            stmt.close();
        } catch (SQLException e) {
            throw new BGException(e);
        }
    }

    /**
     * Производит обновление исходного кода класса.
     * Перед сохранением данных в файл сохраняет предыдущие данные в бекап.
     *
     * @param data данные, которые будут записаны в файл
     */
    public void updateClassSource(String className, final DataHandler data) throws BGException {
        // getClassFile cuts off any "$" part, so an inner class name writes its outer class's
        // file; an existing file is first copied to .bak, while a new one gets its parent
        // directories created.
        final File src = getClassFile(className);
        try {
            if (src.exists()) {
                backup(className);
            } else {
                src.getParentFile().mkdirs();
                src.createNewFile();
            }
            try (FileOutputStream out = new FileOutputStream(src)) {
                // The handler's bytes are written as they are, with no encoding conversion.
                data.writeTo(out);
            }
        } catch (IOException e) {
            throw new BGException(e);
        }
    }

    /**
     * Reads the current source through getClassSource and writes it to the .bak file in the
     * configured encoding, replacing any earlier backup.
     */
    private void backup(String className) throws IOException, BGException {
        final File bak = getClassBakFile(className);
        bak.createNewFile();
        writeDataToFile(bak, getClassSource(className));
    }

    /**
     * Производит восстановление файла с классом из .bak файла.
     * Если восстановление произведено успешно, удаляет .bak файл.
     */
    public void restoreSourcesFromBackup(String className) throws BGException {
        // Does nothing when no backup exists; the .bak file is deleted only after the source has
        // been written back, and the result of that delete is ignored.
        final File bak = getClassBakFile(className);
        if (bak.exists()) {
            final File src = getClassFile(className);
            try {
                StringBuilder sb = new StringBuilder();
                readFile(sb, bak);
                writeDataToFile(src, sb.toString());
                bak.delete();
            } catch (IOException e) {
                throw new BGException(e);
            }
        }
    }

    public void deleteSourcesBackup(String className) {
        final File bak = getClassBakFile(className);
        if (bak.exists()) {
            bak.delete();
        }
    }

    /**
     * Функция сканирует директорию DYN на предмет наличия .java классов.
     *
     * @return Список найденных классов
     */
    public List<DynamicClass> getDynamicClasses() throws BGException {
        // Runs one SELECT per found file to set its recompile flag.
        List<DynamicClass> result = new ArrayList<DynamicClass>();
        final File scripts = new File(getScriptsDir());
        traverse(result, scripts, "");
        for (DynamicClass clazz : result) {
            markIfUpdated(clazz);
        }
        return result;
    }

    private void markIfUpdated(DynamicClass clazz) throws BGException {
        try {
            String queryString = "SELECT last_mod FROM script_classes WHERE name=?";
            PreparedStatement stmt = con.prepareStatement(queryString);
            stmt.setString(1, clazz.getClassName());
            final ResultSet rs = stmt.executeQuery();
            if (rs.next()) {
                // A class needs recompiling when the stored last_mod differs from the file time in
                // either direction, or when it has no row yet.
                clazz.setNeedsRecompile(rs.getLong(1) != clazz.getLastModified());
            } else {
                clazz.setNeedsRecompile(true);
            }

            rs.close();
            stmt.close();
        } catch (SQLException e) {
            throw new BGException(e);
        }
    }

    /**
     * Builds dotted names from the directory path: <dir>/a/b/C.java gives "a.b.C"; directories
     * starting with "." are skipped, and the 5 removed characters are ".java".
     */
    private void traverse(List<DynamicClass> classes, File directory, String prefix) {
        for (File file : directory.listFiles()) {
            if (file.isDirectory() && !file.getName().startsWith(".")) {
                traverse(classes, file, prefix + file.getName() + ".");
            } else {
                if (file.getName().endsWith(".java")) {
                    classes.add(new DynamicClass(prefix
                            + file.getName().substring(0, file.getName().length() - 5),
                            file.lastModified()));
                }
            }
        }
    }

    /**
     * Only the part before the first '$' counts: "a.b.C$Inner" maps to <dir>/a/b/C.java.
     */
    public static File getClassFile(String className) {
        int innerClassDelim = className.indexOf('$');
        String path;
        if (innerClassDelim >= 0) {
            path = className.substring(0, innerClassDelim);
        } else {
            path = className;
        }
        path = path.replace('.', File.separatorChar);
        return new File(getScriptsDir(), path + ".java");
    }

    /**
     * The whole name is used, '$' included, so each class name has its own .bak path.
     */
    private static File getClassBakFile(String className) {
        final String path = className.replace('.', File.separatorChar);
        return new File(getScriptsDir(), path + ".bak");
    }

    /**
     * createNewFile does nothing if the file exists, and FileOutputStream then truncates it, so
     * the file holds exactly the given text.
     */
    private static void writeDataToFile(final File file, final String data)
            throws IOException {
        file.createNewFile();
        final Setup setup = Setup.getSetup();
        final String encoding = setup.get("dynamic.src.encoding", "UTF-8");
        final OutputStreamWriter writer = new OutputStreamWriter(
                new FileOutputStream(file), encoding);
        writer.write(data);
        writer.flush();
        writer.close();
    }

    /**
     * Replaces the class's interface rows: old rows are deleted, then one row is inserted per
     * collected interface.
     */
    public void updateClassInterfaces(Class<?> clazz) throws BGException {
        Set<Class<?>> interfaces = new HashSet<Class<?>>();
        traverseClasses(interfaces, clazz);

        try {
            String queryString = "DELETE FROM script_classes_ifaces WHERE name=?";
            PreparedStatement stmt = con.prepareStatement(queryString);
            stmt.setString(1, clazz.getName());

            stmt.executeUpdate();
            stmt.close();

            queryString = "INSERT INTO script_classes_ifaces(name,iface) VALUES(?,?)";
            stmt = con.prepareStatement(queryString);

            // One prepared INSERT is reused for every interface, with both parameters set again
            // each time.
            for (Class<?> iface : interfaces) {
                stmt.setString(1, clazz.getName());
                stmt.setString(2, iface.getName());

                stmt.executeUpdate();
            }
            stmt.close();
        } catch (SQLException ex) {
            throw new BGException(ex);
        }
    }

    /**
     * Gathers the interfaces each class in the superclass chain declares directly; interfaces
     * extended by those interfaces are not added, so for A extends B implements X, where B
     * implements Y and Y extends Z, the set is {X, Y}.
     */
    private void traverseClasses(Set<Class<?>> interfaces, Class<?> clazz) {
        for (Class<?> iface : clazz.getInterfaces()) {
            interfaces.add(iface);
        }
        if (clazz.getSuperclass() != null) {
            traverseClasses(interfaces, clazz.getSuperclass());
        }
    }

    public List<String> getActualClassesByInterface(String interfaceName) throws BGException {
        List<String> result = new ArrayList<String>();
        try {
            // Names containing '$', which are nested classes, are filtered out so only top-level
            // classes are returned.
            String queryString = "SELECT name FROM script_classes_ifaces WHERE iface=? AND name NOT LIKE '%$%'";

            PreparedStatement stmt = con.prepareStatement(queryString);
            stmt.setString(1, interfaceName);

            final ResultSet rs = stmt.executeQuery();
            while (rs.next()) {
                result.add(rs.getString(1));
            }
            rs.close();
            stmt.close();
        } catch (SQLException e) {
            throw new BGException(e);
        }
        return result;
    }

    /**
     * The backup is written before the delete, so restoreSourcesFromBackup can bring the file
     * back; if the delete fails, a BGException with the path is thrown and the backup stays.
     */
    public void backupAndDelete(String className) throws BGException {
        try {
            backup(className);
        } catch (IOException e) {
            throw new BGException(e);
        }
        File srcFile = getClassFile(className);
        if (!srcFile.delete()) {
            throw new BGException("Cannot delete " + srcFile.getAbsolutePath());
        }
    }

    /**
     * Deletes the class and every nested "Name$..." class from both tables, interface rows before
     * class rows each time.
     */
    public void deleteClassFromDb(String className) throws BGException {
        String queryString;
        PreparedStatement stmt;
        try {
            queryString = "DELETE FROM script_classes_ifaces WHERE name=?";
            stmt = con.prepareStatement(queryString);
            stmt.setString(1, className);
            stmt.executeUpdate();
            stmt.close();

            queryString = "DELETE FROM script_classes WHERE name=?";
            stmt = con.prepareStatement(queryString);
            stmt.setString(1, className);
            stmt.executeUpdate();
            stmt.close();

            queryString = "DELETE FROM script_classes_ifaces WHERE name LIKE ?";
            stmt = con.prepareStatement(queryString);
            stmt.setString(1, className + "$%");
            stmt.executeUpdate();
            stmt.close();

            queryString = "DELETE FROM script_classes WHERE name LIKE ?";
            stmt = con.prepareStatement(queryString);
            stmt.setString(1, className + "$%");
            stmt.executeUpdate();
            stmt.close();
        } catch (SQLException e) {
            throw new BGException(e);
        }
    }

    /**
     * Empties both tables, interface rows first, then class rows.
     */
    public void clearTables() throws BGException {
        try {
            String queryString = "DELETE FROM script_classes_ifaces";
            PreparedStatement stmt = con.prepareStatement(queryString);
            stmt.executeUpdate();
            stmt.close();
            queryString = "DELETE FROM script_classes";
            stmt = con.prepareStatement(queryString);
            stmt.executeUpdate();
            stmt.close();
        } catch (SQLException e) {
            throw new BGException(e);
        }
    }
}
