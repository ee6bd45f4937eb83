/*
 * Loads a movie assembly: a JSON description read from external storage plus a zip archive
 * unpacked into the app's private files directory. A single Core, created once with a Context,
 * holds the parsed Assembly. getAssembly loads it lazily, first copying bundled asset files to
 * storage if they are absent, then reading the file named in Settings. isInside checks the archive
 * path and every zip entry before anything is extracted.
 */
package com.galvadex.smartscreen.core;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.galvadex.Settings;
import com.galvadex.Utils;
import com.galvadex.smartscreen.core.model.Assembly;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;
import java.util.zip.CRC32;

import org.apache.commons.io.FileUtils;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

public class Core {

	private static Core self = null;
	private Assembly _assembly;
	private Context context;
	
	protected Core(Context context) {
		this.context=context;
	}
	
	/**
	 * Returns null, after logging, until instance(Context) has created the singleton.
	 */
	public static Core instance() {
		if(self == null) Log.d("CORE", "can't create core without context");
		return self;
	}
	
	public static Core instance(Context context) {
		if(self == null) {
			self = new Core(context);
		}
		return self;
	}
	
	public static void reset() {
		self = null;
	}
		
	public boolean loadSettingsFromFile(String filename) {
		
		//*** read assembly ***
		if(filename!=null){

			Settings.instance().setAssemblyFile(filename);
			
			BufferedReader reader;
			// The filename is appended straight to the storage root, so it must start with a
			// separator, e.g. "/assembly.json".
			String fullName = Environment.getExternalStorageDirectory()+filename;
			File f = new File(fullName);
			try {
				reader = new BufferedReader(
						new FileReader (f),
						1024);
				StringBuilder total = new StringBuilder();
		        String line = null;
				try {
					line = reader.readLine();
					while ( line != null){
					    total.append(line);
					    line = reader.readLine();
					}
				} catch (IOException e) {
					e.printStackTrace();
					return false;
				} finally {
					// An IOException from close reaches the outer catch, so the method still
					// returns false.
					reader.close();
				}
		        String settingsStr = total.toString();
				_assembly = JsonParser.parseAssembly(settingsStr);
				
				// The CRC32 of the assembly name names the unpack folder: a value of 305419896
				// gives <filesDir>/305419896/.
				CRC32 crc = new CRC32(); 
				crc.update(_assembly.getName().getBytes());
				
				String archivePath = Environment.getExternalStorageDirectory()+"/"+_assembly.getArchiveFile();
				if(!isInside(Environment.getExternalStorageDirectory(), new File(archivePath))) {
					return false;
				}
				return unpackZip(context.getFilesDir()+"/"+crc.getValue()+"/", archivePath);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
		return false;
	}
	
	public Assembly getAssembly() {
		if(_assembly==null) {
			try {
				loadAssembly();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return this._assembly;
	}
	
	private void loadAssembly() throws IOException {
		getFilesFromAssets(); 
		// an assembly whose archive did not unpack has no frames to show
		if (!loadSettingsFromFile(Settings.instance().getAssemblyFile())) {
			// loadSettingsFromFile sets _assembly before unpacking, so a failed unpack must clear
			// it here; getAssembly then returns null and retries on its next call.
			_assembly = null;
		}
	}
	
	private void getFilesFromAssets() throws IOException {
		File arc = new File(Environment.getExternalStorageDirectory()+"/tearsofsteel/assembly.zip");
		File fpt = new File(Environment.getExternalStorageDirectory()+"/tearsofsteel/assembly.bin");
		File json = new File(Environment.getExternalStorageDirectory()+"/assembly.json");
		
		// Each file is copied only when absent, so copies already on storage are never
		// overwritten.
		if(!arc.exists()){
			Utils.saveFileFromAssetsToSd(context, Utils.ARCHIVE_FILENAME, Environment
					.getExternalStorageDirectory()+"/tearsofsteel/assembly.zip");
		}
		if(!fpt.exists()){
			Utils.saveFileFromAssetsToSd(context, Utils.FINGERPRINT_FILENAME, Environment
					.getExternalStorageDirectory()+"/tearsofsteel/assembly.bin");
		}
		if(!json.exists()){

			Utils.saveTextFileFromAssetsToSd(context, Utils.JSON_FILENAME, Environment
					.getExternalStorageDirectory()+"/assembly.json");
		}
	}
	
	public boolean unpackZip(String path, String archive)
     {
		if(path==null || archive==null) return false;	    
		boolean result = false;		
		File dir = new File(path);
		// Clears any earlier unpack so files from a previous archive cannot linger beside the new
		// ones.
		FileUtils.deleteQuietly(dir);
		try {
			ZipFile zipFile = new ZipFile(archive);
		    if(zipFile.isEncrypted()) {
		       zipFile.setPassword("ZIP_PASSWORD");
		    }
		    List<?> headers = zipFile.getFileHeaders();
		    if(headers != null) {
		        // Every entry is checked before any is extracted, so a single entry such as "../x"
		        // that resolves outside dir returns false with nothing written.
		        for(Object o : headers) {
		            FileHeader header = (FileHeader) o;
		            if(!isInside(dir, new File(dir, header.getFileName()))) {
		                return false;
		            }
		        }
		    }
		    zipFile.extractAll(path);
		    result = true;
		}
		catch (ZipException e) {
		    e.printStackTrace();
		}
		catch (IOException e) {
		    e.printStackTrace();
		}
	    return result;       
     }	

	/**
	 * Canonical paths resolve ".." and symbolic links, and the separator-ended prefix keeps
	 * "/sdcard2/a" from counting as inside "/sdcard".
	 */
	private static boolean isInside(File base, File target) throws IOException {
		String basePath = base.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return targetPath.equals(basePath) || targetPath.startsWith(prefix);
	}
};
