/*
 * Builds a store web link from this app's title id, read through AppHelper, and the given
 * referrer, which is appended without encoding.
 */
package com.dorvavo.magclonerreader.links;

import android.content.Context;

import com.dorvavo.magclonerreader.utils.AppHelper;

public class TitleLinkUrls {
	
	public static String getTitleLink(Context context, String referrer){
		
		return "https://www.magazine-store.example/titlelink.aspx?titleid="+AppHelper.getTitleId(context)+"&referrer="+referrer;
 
	}

}
