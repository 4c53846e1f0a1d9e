/*
 * Static helpers shared by the app's activities. They build list rows inside LinearLayouts, show a
 * single reusable toast, save string lists as comma-joined shared preferences, open the store page
 * or a share chooser, and show or hide banner ads on the UI thread. State lives in static fields,
 * so every caller shares one toast, one interstitial and the two domain maps that getDomain
 * consults. The interstitial must be created through getDetailViewInterstitialAd or
 * setDetailViewInterstitialAd before requestNewInterstitialForDetailView loads it.
 */
package com.calrifen.spbtamilsongs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class AppUtil {

	/**
	 * Consulted by getDomain after countryDomainMap; either map may be null, and a null map is
	 * skipped.
	 */
	public static Map<String, String> defaultDomainMap;
	public static Map<String, String> countryDomainMap;
	/**
	 * One toast for the whole app, so showToast can cancel the previous message before showing the
	 * next.
	 */
	private static Toast toast;
	/**
	 * Read once when the class loads; the view helpers use it to choose between the old and new
	 * background setters.
	 */
	public static int SDK = Build.VERSION.SDK_INT;
	public static final String CONTENT_TAG = "content_tag";
	public static final String CONTENT_NAME = "content_name";
	public static final String SUBCONTENT_TAG = "subcontent_tag";
	public static final String SUBCONTENT_NAME = "subcontent_name";
	public static final String CONTENTDETAIL_TAG = "contentdetail_tag";
	/**
	 * Created lazily and shared; null until one of the two setup methods runs.
	 */
	private static PublisherInterstitialAd interstitialAdForDetailView;	
	public static final String UNKNOWN_DOMAIN = "://unknown.domain";
	public static final String APP_RATED = "app_rated";
	public static final String DRAWABLE_RESOURCE_TYPE = "drawable";
	public static final String PLAY_BUTTON_UNICODE = "<b style=\"float: right\">" + "   &#9654;" +"</b>";
	public static final String AUDIO_LOADING_PREFIX = "   Loading.. ";
	public static final String AUDIO_PLAYING_PREFIX = "   Playing.. ";
	public static final String AUDIO_PAUSE_PREFIX = "   Paused.. ";
	public static final String AUDIO_LOADED_PREFIX = "   Loaded.. ";
	public static Random RANDOM_BOOLEAN = new Random();
	
	/**
	 * Creates the ad on the first call only; later calls return the same object and ignore both
	 * arguments, so the unit id from the first call stays in force.
	 */
	public static PublisherInterstitialAd getDetailViewInterstitialAd(Context ctx, String unitId) {
		if (interstitialAdForDetailView == null) {
				setDetailViewInterstitialAd(ctx, unitId);
		}
		return interstitialAdForDetailView;
	}
	
	public static void setDetailViewInterstitialAd(final Context ctx, String unitId){		
		// Create the interstitial.
		interstitialAdForDetailView = new PublisherInterstitialAd(ctx);		
	    interstitialAdForDetailView.setAdUnitId(unitId);
	} 
	
	/**
	 * The interstitial field must already be set by getDetailViewInterstitialAd or
	 * setDetailViewInterstitialAd, otherwise loadAd is called on null and throws
	 * NullPointerException.
	 */
	static void requestNewInterstitialForDetailView() {
	    PublisherAdRequest adRequest = new PublisherAdRequest.Builder()
	            .addTestDevice("YOUR_TEST_DEVICE_ID")     
	            .build();

	    interstitialAdForDetailView.loadAd(adRequest);
	}
	
	/**
	 * Checks countryDomainMap first and then defaultDomainMap, so a country entry overrides the
	 * default one. A code found in neither map, or two null maps, gives UNKNOWN_DOMAIN; a code
	 * present only in defaultDomainMap returns that map's value.
	 */
	public static String getDomain(String currCountryCode){
		String domain = UNKNOWN_DOMAIN;
		if(AppUtil.countryDomainMap != null){
			domain = AppUtil.countryDomainMap.get(currCountryCode);
			if(domain != null) return domain;
		}
		if(AppUtil.defaultDomainMap != null){
			domain = AppUtil.defaultDomainMap.get(currCountryCode);
			if(domain != null) return domain;		
		}
		return UNKNOWN_DOMAIN;
	}		
	/**
	 * Sets the text colour and size (in sp) and appends the text to ll. With
	 * setBackgroundAndMargin the text also gets full width, margins of 10, 25, 25, 10 pixels
	 * (left, top, right, bottom) and the background; without it the view keeps whatever layout
	 * params addView assigns.
	 */
	@SuppressLint("NewApi")
	public static void setViewProperties(Context ctx, LinearLayout ll, TextView textView,
			Drawable background, int fontColor, int fontSize, boolean setBackgroundAndMargin){	
		textView.setTextColor(fontColor);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);	
		if(setBackgroundAndMargin){
			LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
														LinearLayout.LayoutParams.MATCH_PARENT, 
														LinearLayout.LayoutParams.WRAP_CONTENT);
			llp.setMargins(10, 25, 25, 10);
			textView.setLayoutParams(llp);	
			// setBackground exists only from API 16 (Jelly Bean), so older devices need
			// setBackgroundDrawable; the SuppressLint annotation silences lint on this guarded
			// call.
			if(SDK < Build.VERSION_CODES.JELLY_BEAN){
				textView.setBackgroundDrawable(background);
			}else{
				textView.setBackground(background);
			}
		}
		ll.addView(textView);							
	}
	

	/**
	 * Row-container variant: always gives innerLayout full width, the same pixel margins and the
	 * background, then appends it to ll.
	 */
	@SuppressLint("NewApi")
	public static void setViewProperties(Context ctx, LinearLayout ll, LinearLayout innerLayout,
			Drawable background, int fontColor, int fontSize){	
			LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
				    				LinearLayout.LayoutParams.MATCH_PARENT, 
				    				LinearLayout.LayoutParams.WRAP_CONTENT);
			llp.setMargins(10, 25, 25, 10);
			innerLayout.setLayoutParams(llp);
			if(SDK < Build.VERSION_CODES.JELLY_BEAN){
				innerLayout.setBackgroundDrawable(background);
			}else{
				innerLayout.setBackground(background);
			}
			ll.addView(innerLayout);							
	}	
	
	/**
	 * The resource name is kept as the view's tag so a click handler can read it back from the
	 * view.
	 */
	public static void setThumbnailViewProperties(Context ctx, LinearLayout ll, String imageRes) {		
		// Add Thumbnail Image
		ImageView img = new ImageView(ctx);
		img.setTag(imageRes);
		img.setClickable(false);
		img.setImageResource(AppUtil.getResourceByName(imageRes,
							AppUtil.DRAWABLE_RESOURCE_TYPE, ctx));		
		ll.addView(img);
		
	}
	
	/**
	 * Applies the slide-left animation pair; call it right after finish or super.onBackPressed so
	 * it replaces that exit's transition.
	 */
	public static void slideBack(Activity ctx){
		ctx.overridePendingTransition(R.anim.slide_left_from, R.anim.slide_left_to);
	}	
	
	/**
	 * Before Honeycomb the single toast is created once, and later calls only replace its text, so
	 * it keeps its first context and duration. From Honeycomb on, a new toast is made on each
	 * call. In both cases the previous toast is cancelled first, and timeInSec goes straight to
	 * Toast.makeText as its duration.
	 */
	public static void showToast(Context ctx, String message, int timeInSec){
		if(toast != null) toast.cancel();
		boolean handCrafted = false;

		if (Build.VERSION.SDK_INT <Build.VERSION_CODES.HONEYCOMB)  {
			handCrafted = true;
		} 

		// True when old devices have no reusable toast yet, and always true on newer devices.
		if((toast == null && handCrafted) || !handCrafted)
			toast =  Toast.makeText(ctx, message, timeInSec);

		if(toast != null && handCrafted) toast.setText(message);

		// Centred, then shifted 100 pixels down.
		toast.setGravity(Gravity.CENTER, 0, 100);
		toast.show();
	}	
	
	/**
	 * Joins the list with commas and writes it synchronously with commit, so the value is on disk
	 * when this returns; getPreference reads it back.
	 */
	protected static void updatePreference(String key, List<String> prefs, Context ctx){
			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
			SharedPreferences.Editor editor = sharedPref.edit();
			String prefsStr = AppUtil.listToString(prefs);
			editor.putString(key, prefsStr);
			editor.commit();
	}
	
	/**
	 * An empty or absent value gives an empty list, not the one empty string that "".split(",")
	 * would produce. The result is a fresh, modifiable ArrayList. Items containing commas do not
	 * round-trip: ["a,b"] is read back as ["a", "b"]. split also drops trailing empty items, so
	 * ["a", ""] comes back as ["a"].
	 */
	public static List<String> getPreference(String key, Context ctx){
			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
			String prefsStr = sharedPref.getString(key, "");			
			String[] prefArr;
			
			if(prefsStr.length() > 0){
				prefArr = prefsStr.split(",");							
			}else{
				prefArr = new String[0];
			}
			
			return new ArrayList<String>(Arrays.asList(prefArr));
	}	
	
	/**
	 * Appends a comma after each item, then trims the last one, so ["x", "y"] becomes "x,y". A
	 * null or empty list yields "", and a null item becomes the text "null".
	 */
	public static String listToString(List<String> list){
		StringBuilder sb = new StringBuilder();
		if(list != null && list.size() > 0){
			for(String str: list){
				sb.append(str).append(",");
			}
			if(sb.length() > 0){
				sb.setLength(sb.length() - 1);
			}
		}	 
		return sb.toString();	 
	} 	

	/**
	 * Tries the store app's market URI first, then the web page; a toast appears only when neither
	 * can be opened. APP_RATED is written as ["true"] in every case, including when both launches
	 * fail.
	 */
	public static void rateApp(Context ctx){
		Intent rateIntent = new Intent(Intent.ACTION_VIEW);
		rateIntent.setData(Uri.parse("market://details?id=" + ctx.getPackageName()));
		if(!AppUtil.myStartActivity(ctx, rateIntent)){
			rateIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + ctx.getPackageName()));
			if(!AppUtil.myStartActivity(ctx, rateIntent)){
				AppUtil.showToast(ctx.getApplicationContext(), ctx.getString(R.string.error_no_google_play), 1);
			}
		}
		AppUtil.updatePreference(AppUtil.APP_RATED, Arrays.asList("true"), ctx.getApplicationContext());
	}
	
	/**
	 * Returns false only for ActivityNotFoundException; any other exception from startActivity
	 * propagates.
	 */
	private static boolean myStartActivity(Context ctx, Intent intent){
		try{
			ctx.startActivity(intent);
			return true;
		}catch(ActivityNotFoundException ae){
			return false;
		}
	}
	
	/**
	 * Null input gives null; "pic~Title" gives ["pic", "Title"], and a string with no tilde gives
	 * a one-element array.
	 */
	public static String[] splitUsingTilde(String inputStr){
		return inputStr != null ? inputStr.split("~") : null;
	}
	
	/**
	 * Looks the name up among this package's resources of the given type; returns 0 when none
	 * matches.
	 */
	public static int getResourceByName(String aString, String resourceType, Context ctx) {
	    return ctx.getResources().getIdentifier(aString, resourceType,
	    		ctx.getPackageName());
	}
	
	/**
	 * Offers the store link as plain text through a system chooser titled "Share via".
	 */
	public static void shareApp(Context ctx){
		Intent sendIntent = new Intent();
         sendIntent.setAction(Intent.ACTION_SEND);
         String shareSubText = ctx.getString(R.string.share);
         String shareBodyText = "https://play.google.com/store/apps/details?id=" + ctx.getPackageName();
         sendIntent.putExtra(Intent.EXTRA_SUBJECT, shareSubText);
         sendIntent.putExtra(Intent.EXTRA_TEXT, shareBodyText);
         sendIntent.setType("text/plain");
         Intent shareIntent = Intent.createChooser(sendIntent, "Share via");
         // NEW_TASK lets the chooser start even when ctx is not an Activity.
         shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
         ctx.startActivity(shareIntent);
	}

	/**
	 * Hands the download to URLMapDownloadTask with the given context; only exceptions raised
	 * while creating or starting the task are caught here and logged.
	 */
	public static void loadUrlMapping(Context ctx){
		try{
			URLMapDownloadTask urlMapTask = new URLMapDownloadTask();
			urlMapTask.setContext(ctx);
			urlMapTask.execute();
		}catch(Exception e){
			Log.i("DownloadError", e.getMessage());
		}
	}
	
	/**
	 * Looks the AdView up on the calling thread, then enables, shows and loads it on the UI
	 * thread. The id must resolve to an AdView in the activity's current layout.
	 */
	public static void loadAd(Activity act, int aAdViewId){
		final AdView  adView= (AdView ) act.findViewById(aAdViewId);
		act.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				adView.setEnabled(true);
				adView.setVisibility(View.VISIBLE);
				AdRequest adRequest = new AdRequest.Builder().build();
				adView.loadAd(adRequest);
			}
		});
	}
	
	
	/**
	 * Disables the banner and sets it GONE on the UI thread so it takes no layout space; no new
	 * request is made.
	 */
	public static void removeAd(Activity act, int aAdViewId){
		final AdView  adLayout = (AdView ) act.findViewById(aAdViewId);
		act.runOnUiThread(new Runnable(){

			@Override
			public void run() {
				adLayout.setEnabled(false);
				adLayout.setVisibility(View.GONE);	
			}});
	}
	
	/**
	 * Does nothing for a null dialog or one that is not showing.
	 */
	public static void safeDismissDialog(Dialog cDialog){
		if(cDialog != null && cDialog.isShowing()){
			cDialog.dismiss();
		}
	}			
}
