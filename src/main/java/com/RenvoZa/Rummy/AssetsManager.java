/*
 * Reads files bundled in the APK assets through the Activity given to Init, so Init must run
 * before any load. LoadFileFromSa returns the whole contents as bytes. LoadObjectFromSa returns
 * the open stream itself, leaving reading and closing to the caller, or null if opening failed.
 */
package com.RenvoZa.Rummy;

import android.app.Activity;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class AssetsManager {
	
	private static final String TAG = "AssetsManager";
	private static AssetsManager _Instance = null;
	private Activity m_activity = null;
	
	
	public AssetsManager() {
		
	}
	public static AssetsManager GetInstance() {
		if ( AssetsManager._Instance == null ) {
			AssetsManager._Instance = new AssetsManager();
		}
		return AssetsManager._Instance;
	}
	
	public void Init( Activity activity ) {
		this.m_activity = activity;
	}
	/**
	 * Returns null if the asset cannot be opened; otherwise the whole file.
	 */
	public byte[] LoadFileFromSa( String file_name ) {
		InputStream is = null;
		try {
			is  = this.m_activity.getAssets().open(file_name);
		} catch (IOException e) {
			Log.v( TAG, e.getMessage() );
		}
		return is == null ? null : this.InStreamToBytes( is );
	}
	
	public Object LoadObjectFromSa( String file_name ) {
		
		InputStream is = null;

		try {
			is  = this.m_activity.getAssets().open(file_name);
		} catch (IOException e) {
			TFDebugLog.d( TAG, e.getMessage() );
		}
		return is;
			
		
	}
	
	/**
	 * Copies in 4 KB chunks until read returns -1. If an I/O error occurs mid-read, the bytes
	 * gathered so far are still returned, so the result may be partial.
	 */
	private byte[] InStreamToBytes(InputStream is) {
		  ByteArrayOutputStream bytestream = new ByteArrayOutputStream();
		  try {
			  byte[] buf = new byte[1024*4];
			  int l ;

			  while( ( l = is.read( buf ) ) != -1 ) {
				   bytestream.write( buf, 0, l );
			  }
			  
			   bytestream.close();
			   is.close( );
		} catch (IOException e) {
			TFDebugLog.e( TAG, e.getMessage() );
		}
		  
		  byte imgdata[] = bytestream.toByteArray();
		  
		  return imgdata;
	}

}
