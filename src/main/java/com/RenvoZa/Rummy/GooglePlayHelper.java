/*
 * Opens this app's store listing, first through a market link and, when nothing handles that,
 * through the web listing. Null or empty arguments are replaced by URLs built from the package
 * name of MainActivity's context.
 */
package com.RenvoZa.Rummy;

import android.content.Intent;
import android.net.Uri;

public class GooglePlayHelper {
	private static GooglePlayHelper _Instance = null;
	
	private GooglePlayHelper() {
	}
	
	public static GooglePlayHelper GetInstance() {
		if ( GooglePlayHelper._Instance == null ) {
			GooglePlayHelper._Instance = new GooglePlayHelper();
		}
		
		return GooglePlayHelper._Instance;
	}
	/**
	 * Returns 0 if the market link started, 1 if the web link started, and -1 if neither resolved
	 * or an exception occurred. For example, a device with a browser but no store app gets 1.
	 */
	public int OpenGooglePlay( String market_url, String other_url ) {
	
		int code = -1;
		TFDebugLog.d("appActivity","showWebView");
		try {
			if ( market_url == null || market_url.isEmpty() ) {
				market_url = "market://details?id=" + MainActivity.getContext().getPackageName();
			}
			if ( other_url == null || other_url.isEmpty() ) {
				other_url = "https://play.google.com/store/apps/details?id=" + MainActivity.getContext().getPackageName();
			}
			Uri uri = null;
			Intent intent = new Intent(Intent.ACTION_VIEW);
			uri = Uri.parse(market_url);
			intent.setData(uri);
			if ( intent.resolveActivity(MainActivity.getContext().getPackageManager()) != null ) {
				MainActivity.getContext().startActivity(intent);
				code = 0;
			} else {
				uri = Uri.parse(other_url);
				intent.setData(uri);
				if ( intent.resolveActivity(MainActivity.getContext().getPackageManager()) != null ) {
					MainActivity.getContext().startActivity(intent);
					code  = 1;
				}
			}
		} catch (Exception e) {
			TFDebugLog.e("OpenGooglePlay", " Exception : "+e.toString());
		}
		
		return code;
	}
}
