/*
 * Copies bytes written by two producers, labelled parser and library, into one downstream stream,
 * and logs them as hex text to a timestamped file on external storage and to logcat. The two
 * wrapper streams share one lock, one line buffer and one frame counter, so their bytes interleave
 * into the same lines. A caller must fetch a wrapper through its getter to mark it open. The file
 * writer is closed only after both close methods have run, or when one wrapper is closed and the
 * other was never fetched.
 */
package com.brimedex.medisplay.debug;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;

public class OutputLogger{

	private static final String LOG_TAG = "OUTPUT_LOGGER";
	OutputStream mOutputInFromParser;
	OutputStream mOutputInFromLib;
	OutputStream mOutputToME;
	FileWriter fw;
	Object lock = new Object();
	StringBuffer buffer = null;
	int counter = 0;
	boolean isLibraryClosed = true, isParserClosed = true;
	
	public OutputLogger(OutputStream out){
		mOutputToME = out;
		File dir = new File(Environment.getExternalStorageDirectory() + "/Brimedex_Ouput_Log");
		if(!dir.exists()){
			dir.mkdir();
		}
		Calendar c = Calendar.getInstance();
		// The name uses Calendar.MONTH, which is zero-based, and has one-second resolution. If a
		// file of that name already exists, fw stays null and output goes only to logcat.
		File f = new File(dir + "/Log_at_" + c.get(Calendar.HOUR_OF_DAY) + "_" + c.get(Calendar.MINUTE) + "_" + c.get(Calendar.SECOND) + 
				"_on_" + c.get(Calendar.DAY_OF_MONTH) + "_" + c.get(Calendar.MONTH) + "_" + c.get(Calendar.YEAR) + ".log");
		if(!f.exists()){
			try {
				f.createNewFile();
				fw = new FileWriter(f, true);
			} catch (IOException e) {
				fw = null;
				Log.e(LOG_TAG, "Cannt create log file, instead of log file see tghe logcat output with tag - OUTPUT_LOGGER with i");
			}		
		}
		
		mOutputInFromParser = new OutputStream() {

			@Override
			public void write(int byteTemp) throws IOException {
				synchronized (lock) {
					if(buffer == null){
						buffer = new StringBuffer();
						buffer.append("Data to send from Parser: ");
					}
					// 0x7E ('~') delimits frames
					if(byteTemp == 126){
						counter++;
					}
					// counter is shared by both streams and counts 0x7E bytes; an even count ends
					// the line. For example, 7E 01 02 7E logs "Data to send from Parser: 7e 1 2
					// 7e" with no zero padding, while each byte seen before the first 7E, when
					// counter is still even, gets a line of its own.
					if(counter%2 == 0){
						buffer.append(String.format("%x", byteTemp&0xff));
						buffer.append('\0').append('\r').append('\n');
						try {
							if(fw != null){
								fw.append(buffer);
								fw.flush();
							}
						} catch (IOException e) {
							Log.e(LOG_TAG, "Cannot write the log file: " + e.getMessage());
						}
						Log.i(LOG_TAG, "Output from parser: "+buffer);
						buffer = new StringBuffer();
						buffer.append("Data to send from Parser: ");
					}else{
						buffer.append(String.format("%x ", byteTemp&0xff));
					}
					// The byte is forwarded inside the lock, after it is logged, so the downstream
					// order matches the order in which writes took the lock.
					mOutputToME.write(byteTemp);	
				}
			}
		};
		
		mOutputInFromLib = new OutputStream() {
			
			@Override
			public void write(int byteTemp) throws IOException {
				synchronized (lock) {
					if(buffer == null){
						buffer = new StringBuffer();
						buffer.append("Data to send from Library: ");
					}
					// 0x7E ('~') delimits frames
					if(byteTemp == 126){
						counter++;
					}
					if(counter%2 == 0){
						buffer.append(String.format("%x", byteTemp&0xff));
						buffer.append('\0').append('\r').append('\n');
						try {
							if(fw != null){
								fw.append(buffer);
							}
						} catch (IOException e) {
							Log.e(LOG_TAG, "Cannot write the log file: " + e.getMessage());
						}
						Log.i(LOG_TAG, "Output from library: "+buffer);
						buffer = new StringBuffer();
						buffer.append("Data to send from Library: ");
					}else{
						buffer.append(String.format("%x ", byteTemp&0xff));					
					}
					mOutputToME.write(byteTemp);					
				}
			}
		};
		

	}
	
	/**
	 * The wrapper's close is the OutputStream default, which does nothing, so mOutputToME stays
	 * open; the field is nulled, so a later getLibraryOutputStream returns null.
	 */
	public void closeLibOutput(){
		try{
			mOutputInFromLib.close();
		}catch(IOException e){
			Log.e(LOG_TAG, "Cann't close the output from Library: "+e.getMessage());
		}finally{
			mOutputInFromLib = null;
			isLibraryClosed = true;
			closeLogger();
		}
		
	}
	
	public void closeParserOutput(){
		try{
			mOutputInFromParser.close();
		}catch(IOException e){
			Log.e(LOG_TAG, "Cann't close the output from Parser: "+e.getMessage());
		}finally{
			mOutputInFromParser = null;
			isParserClosed = true;
			closeLogger();
		}
	}
	
	/**
	 * Runs after either close method but acts only once both flags are true; nulling fw makes a
	 * repeat call skip the writer.
	 */
	private void closeLogger(){
		if(isLibraryClosed && isParserClosed){
			if(fw != null){
				try{
					fw.flush();
					fw.close();
				}catch(IOException e){
					Log.e(LOG_TAG, "Can not clsoe the FileWriter: "+e.getMessage());
				}finally{
					fw = null;	
				}
			}
			Log.i(LOG_TAG, "Logger is closed");
			
		}
		
		
	}
	
	/**
	 * Clearing the flag here is what holds closeLogger back until this stream is closed as well.
	 */
	public OutputStream getParserOutputStream(){
		isParserClosed = false;
		return mOutputInFromParser;
	}
	
	public OutputStream getLibraryOutputStream(){
		isLibraryClosed = false;
		return mOutputInFromLib;
	}
}
