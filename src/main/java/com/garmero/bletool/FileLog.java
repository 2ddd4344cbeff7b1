/*
 * Appends timestamped entries to a text file in the app's external files directory while FileLogOn
 * is set. The first writeLogToFile call opens the file, named from a file timestamp plus logKind.
 * The static writer stays open until closeLogFile, after which the next write starts a new file.
 * Writes are buffered, so text reaches disk when the buffer fills or the file is closed.
 */
package com.garmero.bletool;

import android.os.Environment;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;

public class FileLog {
	public static final String TAG = "LogFile";
	
	public static boolean FileLogOn = false; // Logging 여부. 
	public static String logKind = "Null";
	
	private static File logFile = null;
	private static BufferedWriter logWriteBuffer = null;
	public static boolean isAvailable = true;
	
	private static File makeLogFile() {
		// Write Permission 확인
		// 01. 로그파일의 이름을 만들고, 
		// 파일을 만들고
		// 버퍼를 알맞은 파일과 매치.

		File fldr = null;
		if(Statics.getMainActivity() == null) return null;
		fldr = Statics.getMainActivity().getExternalFilesDir(null);
		
		if(fldr != null) {
			// Removable storage counts as usable only when it is mounted; built-in storage is
			// always treated as available.
			if(Environment.isExternalStorageRemovable(fldr)) {
				if(Environment.getExternalStorageState(fldr).equals(Environment.MEDIA_MOUNTED)) {
					isAvailable = true;
				} else isAvailable = false;
			} else isAvailable = true;
		} else {
			isAvailable = false;
			return null;
		}
		
		if(isAvailable) {
			String timeStamp = MyPopFunc.getDateStringForFile();
			String fName = fldr.getAbsolutePath() + File.separator + timeStamp + "_" + logKind;
			logFile = new File(fName + ".txt");
			
			try {
				if(logWriteBuffer != null) {
					logWriteBuffer.close();
					logWriteBuffer = null;
				}
				logWriteBuffer = new BufferedWriter(new FileWriter(logFile));
			} catch(Exception e) {
				// No file is open, so the next write tries again.
				logFile = null;
			}
		} else fldr = null;
		return fldr;
	}
	
	public static void writeLogToFile(String l_time, String l_str) {
		// 하나의 log item을 처리. 
		// 두번 비우고
		// [time]
		// Data
		boolean itsNew = false;
		
		if(!FileLogOn) return;
		// Once makeLogFile finds storage unavailable, every later write returns here without
		// trying to open a file again.
		if(!isAvailable) return;
		
		if(logFile == null) {
			makeLogFile();
			itsNew = true;
		}
		
		try {
			if(logFile != null) {
				// The first entry of a file starts at the top; later entries get two line breaks
				// first, so entries are separated by a blank line.
				if(itsNew) {
					logWriteBuffer.write("[" + l_time + "]");
					logWriteBuffer.newLine();
				} else {
					logWriteBuffer.newLine();
					logWriteBuffer.newLine();
					logWriteBuffer.write("[" + l_time + "]");
					logWriteBuffer.newLine();
				}
				logWriteBuffer.write(l_str);
			}
		} catch(Exception e) {
			// Do Nothing.
		}
	}
	
	public static void closeLogFile() {
		try {
			if(logWriteBuffer != null) {
				logWriteBuffer.flush();
				logWriteBuffer.close();
				logWriteBuffer = null;
			}
		} catch(Exception e) {
			// Nothing to do.
		}
		
		if(logFile != null) {
			logFile = null;
		}
	}
}
