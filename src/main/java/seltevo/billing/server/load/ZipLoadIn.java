/*
 * Base for loaders whose input is a zip archive: the constructor opens the file, moves to its
 * first entry and exposes that entry's text through reader with a buffer of about one megabyte,
 * and finishLoad closes it.
 */
package seltevo.billing.server.load;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.zip.ZipInputStream;

public abstract class ZipLoadIn extends LoadIn{
	private File file;
	
	private long sourceSize;
	private long sourceTime;
	
	protected BufferedReader reader;
	
	public ZipLoadIn(BaseLoader loader, File file) {
		super(loader);
		this.file = file;
		try {
			ZipInputStream zis = new ZipInputStream(new FileInputStream(file));
			zis.getNextEntry();
			reader =  new BufferedReader(new InputStreamReader(zis),1000000);
		} catch (Exception  e) {
			e.printStackTrace();
		}
	}
	public long getSourceSize() {
		return sourceSize;
	}
	public void setSourceSize(long sourceSize) {
		this.sourceSize = sourceSize;
	}
	public long getSourceTime() {
		return sourceTime;
	}
	public void setSourceTime(long sourceTime) {
		this.sourceTime = sourceTime;
	}
	public void finishLoad(){
		try {
			reader.close();
		} catch (Exception e){
			e.printStackTrace();
		}
	}
}
