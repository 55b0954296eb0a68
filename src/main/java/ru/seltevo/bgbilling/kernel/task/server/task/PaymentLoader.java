/*
 * Loads payment register files from a configured input directory, one database transaction per
 * file, and mails a summary of any problems. initTask reads the report address and both
 * directories, then builds an ordered list of file types from the "filetype." settings; each type
 * ties a file-name regex to a register load pattern and can name a regex group and format for a
 * date. executeTask gives each file the first type whose regex finds a match in its name, reads
 * the file, has the load pattern build a Register, moves the file to the processed directory,
 * processes the register and then commits. initTask must have succeeded first, because executeTask
 * relies on the directories and the type list it fills.
 */
package ru.seltevo.bgbilling.kernel.task.server.task;

import seltevo.billing.server.admin.integration.bean.Register;
import seltevo.billing.server.admin.integration.bean.RegisterLoadData;
import seltevo.billing.server.admin.integration.bean.RegisterLoadPattern;
import seltevo.billing.server.admin.integration.bean.RegisterLoadPatternManager;
import seltevo.billing.server.admin.integration.bean.RegisterManager;
import seltevo.billing.server.util.MailMsg;

import java.io.File;
import java.io.FileInputStream;
import java.sql.Connection;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.seltevo.bgbilling.kernel.task.server.TaskBase;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;

public class PaymentLoader
    extends TaskBase
{
    /**
     * Address that receives the error summary; initTask refuses to start without it.
     */
    private String reportMail;
    private File loadFromDir;
    private File processedToDir;
    
    /**
     * Types in configuration order; executeTask stops at the first match, so the order decides
     * which pattern a file gets when several regexes fit its name.
     */
    private List<FileType> typeList = new ArrayList<FileType>();
    
    @Override
    public String getDescription()
    {
        // Both directories are null-checked because the description can be requested before
        // initTask has set them.
        return defaultDescription+
                "Задача загрузки реестров платежей. " +
                "Из директории: "+(loadFromDir != null ? loadFromDir.getAbsolutePath() : "")+". " +
                "В директорию: "+(processedToDir != null ? processedToDir.getAbsolutePath() : "")+".";
    }

    @Override
    protected boolean initTask()
    {
        reportMail = taskSetup.get("report.mail", null);
        if (Utils.isBlankString(reportMail))
        {
            log.error("Parameter report.mail not defined!");
            
            return false;
        }
        
        // проверка параметров
        loadFromDir = new File( taskSetup.get( "load.from.dir", "") );
        // The input directory must exist, be a directory and be readable, or the task does not
        // start.
        if (!loadFromDir.exists() || !loadFromDir.isDirectory() || !loadFromDir.canRead())
        {
            log.error("Can't read from directory '"+loadFromDir.getName()+"'");
            
            return false;
        }
        
        // проверка параметров
        processedToDir = new File( taskSetup.get( "processed.to.dir", null ) );
        // The processed directory must be writable because each loaded file is moved into it.
        if (!processedToDir.exists() || !processedToDir.isDirectory() || !processedToDir.canWrite())
        {
            log.error("Can't write to directory '"+processedToDir.getName()+"'");
            
            return false;
        }
        
        // загрузка шаблонов загрузки
        log.debug("Load file types");
        RegisterLoadPatternManager patternManager = new RegisterLoadPatternManager(setup);
        Map<Integer, RegisterLoadPattern> patternMap = patternManager.getLoadPatternMap();
        // составляем список типов файлов, поиск идёт по порядку, выбирается первый подходящий тип
        List<Map<String, String>> typeList = taskSetup.parseObjects("filetype.");
        // An entry with a bad regex, an unknown load pattern or a bad date format is logged and
        // skipped; the task still starts with the remaining types.
        for (Map<String, String> type : typeList)
        {
            FileType fileType = new FileType();
            fileType.id = type.get("id");
            try
            {
                fileType.namePattern = Pattern.compile(type.get("name_pattern"));
            }
            catch (Exception e)
            {
                log.error("Error name_pattern parse for type "+fileType.id);
                continue;
            }
            
            int loadPatternId = Utils.parseInt(type.get("load_pattern"));
            fileType.loadPattern = patternMap.get(loadPatternId);
            if (fileType.loadPattern == null)
            {
                log.error("Not found load pattern with id="+loadPatternId);
                continue;
            }
            
            // datePosition is a regex group number; 0 or less means the date is not taken from the
            // file name and date_format is not read.
            fileType.datePosition = Utils.parseInt(type.get("position_date"));
            if (fileType.datePosition > 0)
            {
                try
                {
                    fileType.dateFormat = new SimpleDateFormat(type.get("date_format"));
                }
                catch (Exception e)
                {
                    log.error("Incorrect date_format in type "+fileType.id);
                    continue;
                }
            }
            
            this.typeList.add(fileType);
        }
        log.info("Loaded "+this.typeList.size()+" file types.");
        
        return true;
    }
    
    @Override
    protected void executeTask()
    {
        Connection con = setup.getDBConnectionFromPool();
        try
        {
            // The original auto-commit mode is saved and restored after the loop; in between each
            // file ends with its own commit or rollback.
            boolean autoCommit = con.getAutoCommit();
            con.setAutoCommit(false);
            RegisterManager registerManager = new RegisterManager(con);
            
            StringBuilder errors = new StringBuilder(100);
            
            // обработка файлов
            FileType fileType;
            // Subdirectories are skipped, and the order of files depends on what listFiles
            // returns.
            for (File file : loadFromDir.listFiles())
            {
                if (!file.isDirectory())
                {
                    String name = file.getName();
                    log.info("Found file "+name);
                    
                    // поиск типа файла
                    fileType = null;
                    // The Matcher is declared outside the search so that the one that matched can
                    // be reused below to read the date group; find() lets the regex match any part
                    // of the name.
                    Matcher m = null;
                    for (FileType type : typeList)
                    {
                        m = type.namePattern.matcher(name);
                        if (m.find())
                        {
                            fileType = type;
                            
                            break;
                        }
                    }
                    if (fileType == null)
                    {
                        errors.append("Не найден тип для файла "+name+"\n");
                        log.error("Not found type for file "+name);
                        // A file with no type stays in the input directory, so it is reported
                        // again on every run until a type fits it.
                        con.commit();
                        continue;
                    }
                    
                    RegisterLoadData data = new RegisterLoadData();
                    // The file's modification time is the default date; if the date in the name
                    // cannot be parsed, the error is recorded and this default is kept.
                    data.date = new Date(file.lastModified());
                    // если дата указана в имени файла то получаем ее
                    if (fileType.datePosition > 0)
                    {
                        try
                        {
                            data.date = fileType.dateFormat.parse(m.group(fileType.datePosition));
                        }
                        catch (Exception e)
                        {
                            errors.append("Ошибка извлечения даты из мени файла "+name+"\n");
                        }
                    }
                    data.title = name;
                    // The whole file is read into memory; an exception here or in loading ends the
                    // run in the outer catch, and files already committed stay moved.
                    FileInputStream fis = new FileInputStream(file);
                    data.file = Utils.readByBlock(fis);
                    fis.close();
                    
                    // загрузка реестра платежей
                    Register register = fileType.loadPattern.loadRegister(con, data);
                    
                    // добавление накопленных ошибок
                    if (data.errorCount > 0)
                    {
                        errors.append("\nФайл "+name+" обработан с ошибками:\n");
                        errors.append(data.loadLog);
                    }
                    
                    // перемещение загруженного файла; before processing, which commits the register
                    File processedFile = new File(processedToDir.getAbsolutePath() + File.separator + file.getName());
                    // If the move fails, the rollback drops the register just loaded and the file
                    // stays in place to be tried again next run.
                    if (!file.renameTo(processedFile))
                    {
                        errors.append("Не удалось переместить файл "+name+"\n");
                        log.error("Can't move file "+name);
                        con.rollback();
                        continue;
                    }
                    
                    // A failure in processing moves the file back, and rethrowing ends the whole
                    // run, so later files wait and the summary mail is not sent.
                    try
                    {
                        registerManager.processRegister(0, register);
                    }
                    catch (Exception e)
                    {
                        // not processed: the file goes back to be loaded again
                        processedFile.renameTo(file);
                        throw e;
                    }
                    
                    // фиксируем изменения по файлу
                    con.commit();
                }
            }
            
            // Only reached when every file has been handled; a rethrown exception skips both this
            // restore and the mail.
            con.setAutoCommit(autoCommit);
            if (Utils.notBlankString(errors.toString()))
            {
                new MailMsg(setup).sendMessage(reportMail, "Ошибки загрузки реестров платежей", errors.toString());
            }
        }
        catch (Exception e)
        {
            log.error(e.getMessage(), e);
        }
        finally
        {
            ServerUtils.closeConnection(con);
        }
    }
    
    /**
     * Settings for one file type, built by initTask and read-only afterwards.
     */
    private static class FileType
    {
        public String id;
        public int datePosition;
        public Pattern namePattern;
        public DateFormat dateFormat;
        public RegisterLoadPattern loadPattern;
    }
}
