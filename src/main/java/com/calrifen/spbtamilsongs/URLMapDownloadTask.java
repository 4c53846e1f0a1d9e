/*
 * Runs as an AsyncTask that fetches a region-based URL mapping while a blocking progress dialog is
 * shown. doInBackground downloads the mapping text, and only when it is non-empty does it resolve
 * a country code: first from a geo-IP service, then from the telephony network, then from the
 * device locale. onPostExecute runs after that on the UI thread. It decrypts the text, parses it
 * as JSON mapping keys to string maps, and stores the entry for the country and the "DEFAULT"
 * entry in AppUtil's static fields. When nothing was downloaded, it shows an alert instead.
 * setContext must be called before execute, because onPreExecute and the background work both use
 * the context.
 */
package com.calrifen.spbtamilsongs;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.telephony.TelephonyManager;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Log;

import com.google.gson.Gson;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class URLMapDownloadTask extends AsyncTask<String, Void, String> {
	
	private ProgressDialog pDialog;
	private Context ctx;
	/**
	 * Written in doInBackground and read in onPostExecute, which AsyncTask runs afterwards on the
	 * UI thread.
	 */
	private String countryCode;

	public void setContext(Context ctx){
		this.ctx = ctx;
	}
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        String message = "Loading...";
        pDialog = new ProgressDialog(ctx);
        pDialog.setMessage(message);
        SpannableString ss = new SpannableString(message);
        // Shows the message at twice the normal size in black, spanning the whole string.
        ss.setSpan(new RelativeSizeSpan(2f), 0, ss.length(), 0);
        ss.setSpan(new ForegroundColorSpan(Color.BLACK), 0, ss.length(), 0);
        pDialog.setMessage(ss);
        // The dialog cannot be cancelled, so it blocks the screen until onPostExecute dismisses
        // it.
        pDialog.setCancelable(false);
        pDialog.show();
    }

	@Override
	protected String doInBackground(String... params) {
		String urlMapping = getUrlMapping();
		// An empty download skips the country lookup, since onPostExecute will only show the
		// alert.
		if(urlMapping!=null && urlMapping.length()>0){
			loadCountryCode();
		}
		return urlMapping;
	}

	private void loadCountryCode() {
		countryCode = getCountryByGeoIp();
		// A null or empty geo-IP result falls back to the device's own country sources.
		if (countryCode == null || countryCode.length() == 0) {
			countryCode = getDefaultCountryCode();
		}
	}

	private String getDefaultCountryCode() {
		String defaultCountryCodeValue = null;
		TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
		if(tm!=null){
			defaultCountryCodeValue = tm.getNetworkCountryIso();
	        if(defaultCountryCodeValue!=null){
	        	// The network country code is upper-cased, so "in" becomes "IN".
	        	defaultCountryCodeValue = defaultCountryCodeValue.toUpperCase();
	        }
		}
        if(defaultCountryCodeValue==null ||  defaultCountryCodeValue.length()==0){
        	// Falls back to the locale's country when there is no telephony service or the network
        	// code is empty.
        	defaultCountryCodeValue = ctx.getResources().getConfiguration().locale.getCountry();
        }
		return defaultCountryCodeValue;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		// getUrlMapping returns an empty string on any failure, which lands in the alert branch.
		if (result != null && result.length()!=0){
			String decrypted = "";
			try {
				// If decryption throws, the empty default is what gets parsed; when Gson yields
				// null, the AppUtil maps keep their previous values.
				decrypted = SecurityUtil.decrypt(result);
			} catch (Exception e) {
				Log.i("DownloadError", "Failed to decrypt urlmapping");
			}
			Gson gson = new Gson();

			// The decrypted JSON maps a country code, or "DEFAULT", to an inner map of string
			// pairs.
			Map<String, Map<String, String>> domainRegionMap = gson.fromJson(
					decrypted, Map.class);
			if (domainRegionMap != null) {
				AppUtil.countryDomainMap = domainRegionMap.get(countryCode);
				AppUtil.defaultDomainMap = domainRegionMap.get("DEFAULT");
			}
			AppUtil.safeDismissDialog(pDialog);
		}else{
			AppUtil.safeDismissDialog(pDialog);
			showAlertDialog();
		}
	}
	
	/**
	 * Any exception, including a timeout, is logged and leaves the empty default as the result.
	 */
	private String getUrlMapping(){
		String response = "";
		String url = ctx.getString(R.string.url_map_download_url);
		try {
			HttpGet httpget = new HttpGet(url);
			HttpClient client = new DefaultHttpClient(getTimeoutParams());
			ResponseHandler<String> responseHandler = new BasicResponseHandler();
			response = client.execute(httpget, responseHandler);
		} catch (Exception e) {
			Log.i("DownloadError", "Failed to get urlmapping");
		}
		return response;
	}
	
	/**
	 * Expects a JSON object from the service and reads its "country_code" field; any network or
	 * parse failure returns an empty string.
	 */
	private String getCountryByGeoIp(){
		String countryCode = "";
		
		//get country based on IP address
		String url = ctx.getString(R.string.geo_ip_url);
		try {
			HttpGet httpget = new HttpGet(url);
			HttpClient client = new DefaultHttpClient(getTimeoutParams());
			ResponseHandler<String> responseHandler = new BasicResponseHandler();
			String response = client.execute(httpget, responseHandler);
			
			Gson gson = new Gson();
			Map<String, String> geoIpFields = gson.fromJson(
					response, Map.class);
			countryCode = geoIpFields.get("country_code");
			
		} catch (Exception e) {
			Log.i("DownloadError", "Failed to get country code");
		}
		return countryCode;
	}
	
	/**
	 * The Close button does nothing else, so pressing it only dismisses the dialog and the app
	 * continues without the mapping.
	 */
	private void showAlertDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setMessage("Unable to connect to the internet. Audio player will not work.")
		       .setCancelable(false)
		       .setPositiveButton("Close", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		           }
		       });
		AlertDialog alert = builder.create();
		alert.show();
	}
	    
	/**
	 * Gives both the connection and each socket read a 10 second limit, so a stalled request ends
	 * the background work instead of holding the dialog open.
	 */
	private HttpParams getTimeoutParams(){
		HttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
		HttpConnectionParams.setSoTimeout(httpParams, 10000);
	    return httpParams;
	}
	
	private boolean isInternetConnected(){
		boolean connected = false;
		try {
	        URL url = new URL("http://google.com");
	        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
	        if(conn.getResponseCode() == 200){
	            connected = true;
	        }
	    } catch (Exception e) {
	        connected = false;
	    }
		return connected;
	}
	
	public void testDecryptAndEncrypt()throws Exception{
		String stringToEncrypt = "";
		String encryptedStr = SecurityUtil.encrypt(stringToEncrypt);
		Log.i("ENCRYPTIONTEST", "encryptedStr: "+ encryptedStr);
		String decryptedStr = SecurityUtil.decrypt(encryptedStr);
		Log.i("ENCRYPTIONTEST", "decryptedStr: "+ decryptedStr);
		if(stringToEncrypt.equals(decryptedStr)){
			Log.i("ENCRYPTIONTEST", "success");
		}else{
			Log.i("ENCRYPTIONTEST", "failure");
		}
	}
}
