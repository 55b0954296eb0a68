/*
 * Configures log4j when the class is first initialised: sets the XSLT factory property, defaults
 * log.dir.path to an existing ./log directory, then loads the named or default log4j.xml file and
 * watches it for changes.
 */
package ru.seltevo.common.logging;

import java.io.File;

import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.xml.DOMConfigurator;

public class Log4j {

    static {
        System.setProperty("javax.xml.transform.TransformerFactory", "org.apache.xalan.processor.TransformerFactoryImpl");
        try {
        	String logDirPath = System.getProperty("log.dir.path", null);
        	if( logDirPath == null ) {
	        	File logDir = new File("log");
	        	if( logDir.exists() && logDir.isDirectory() ) {
	        		System.setProperty("log.dir.path", logDir.getAbsolutePath() + File.separator );
	        	}
        	}
        	String log4j  = System.getProperty("log4j.configuration", "log4j.xml");	
        	
        	if( log4j.endsWith("xml") ) {
        		DOMConfigurator.configureAndWatch( log4j, 10000 );
        	} else {
        		PropertyConfigurator.configureAndWatch( log4j, 10000 );
        	}
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
    
    /**
     * Has no body; calling it forces class initialisation, so the static setup runs on the first
     * call only.
     */
    public static void init() {
    }
}
