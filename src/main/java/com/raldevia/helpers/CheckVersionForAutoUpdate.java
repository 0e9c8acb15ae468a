/*
 * Asks the web service which version it holds for the app in GlobalValues.appGuid and decides
 * whether an automatic update is needed. The network call runs in doInBackground, which fills
 * versionModel and GlobalValues.serverVersionNumber; onPostExecute reads both on the main thread.
 * With a receiver supplied, a needed update broadcasts "Auto_Update_Required", and otherwise the
 * receiver is registered for "Version_Changed" and the version-check service is started. With no
 * receiver, the result becomes a "performUpdate" or "goToMainActivity" broadcast.
 */
package com.raldevia.helpers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.sodexo.Sodexo.R;
import com.raldevia.codebase.GlobalValues;
import com.raldevia.codebase.SplashScreen;
import com.raldevia.databasemodel.AppEncryptVersionModel;
import com.raldevia.utilities.HTTPUtils;

public class CheckVersionForAutoUpdate extends AsyncTask<Void, Void, Boolean> {
	private BroadcastReceiver versionChangedReceiver = null;
	private Context context;
	
	/**
	 * Set only when the response parses. onPostExecute reads it only when autoUpdate is true, and
	 * doInBackground returns true only after that parse has succeeded.
	 */
	private AppEncryptVersionModel versionModel = null;
	
	public CheckVersionForAutoUpdate(BroadcastReceiver versionChangedReceiver, Context context){
		this.context = context;
		// A null receiver leaves the field null, which selects the splash-screen branch in
		// onPostExecute.
		if(versionChangedReceiver != null){
			this.versionChangedReceiver = versionChangedReceiver;
		}
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		try {
			if(GlobalValues.appGuid != null) {
				String versionUrlString = GlobalValues.getContext().getResources().getString(R.string.wsaddress) + "/api/tabu/AppVersion/" + GlobalValues.appGuid;
				String appVersionJson = HTTPUtils.doHTTPGetRequest(versionUrlString);
	            //Fix json response
	            if(appVersionJson.startsWith("\""))
	            	appVersionJson = appVersionJson.substring(1);
	            if(appVersionJson.endsWith("\""))
	            	appVersionJson = appVersionJson.substring(0, appVersionJson.length() - 1);

				try {
					JsonParser versionParser = new JsonParser();
					JsonElement versionElement = versionParser.parse(appVersionJson);
					Gson versionGson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
					versionModel = versionGson.fromJson(versionElement, AppEncryptVersionModel.class);
					GlobalValues.serverVersionNumber = versionModel.appVersion;
				} catch(Exception e) {
					// Copying the current version into the server version means later comparisons
					// see no change, and no update is reported.
					GlobalValues.serverVersionNumber = GlobalValues.currentVersionNumber;
					return false;
				}

				// Either difference triggers an update; e.g. current version 3 against server
				// version 4 returns true even when both encryption versions match.
				return (GlobalValues.currentEncryptionVersionNumber != versionModel.encryptVersion || GlobalValues.serverVersionNumber != GlobalValues.currentVersionNumber);

			}
		} catch(Exception e){
			e.printStackTrace();
			return false;
		}
		return false;
	}
	
	@Override
	protected void onPostExecute(Boolean autoUpdate){
		super.onPostExecute(autoUpdate);

		if(this.versionChangedReceiver != null){
			if(autoUpdate){
				// Only an encryption-version change clears this app's stored media, and the new
				// encryption version is recorded before the wipe.
				if(GlobalValues.currentEncryptionVersionNumber != versionModel.encryptVersion) {
					GlobalValues.currentEncryptionVersionNumber = versionModel.encryptVersion;
					GlobalValues.getMediaLoader().deleteAllAppData(GlobalValues.appGuid);
				}

				Intent intent = new Intent("Auto_Update_Required");
				this.context.sendBroadcast(intent);
			} else {
				// The shared flag stops the receiver from being registered, and the service from
				// being started, again once a check is running.
				if(!GlobalValues.versionCheckServiceRunning){
					try {
						this.context.registerReceiver(this.versionChangedReceiver, new IntentFilter("Version_Changed"), GlobalValues.BROADCAST_PERMISSION, null);
					} catch(Exception e){
						Log.e("CheckVersionForAutoUpdate", "Exception registering receiver - " + e.toString());
						e.printStackTrace();
					}
					this.context.startService(GlobalValues.versionCheckService);
					GlobalValues.versionCheckServiceRunning = true;
				}
			}
		} else {
			if (autoUpdate) {
				SplashScreen.isUpdate = true;
					Intent performUpdateIntent = new Intent();
					performUpdateIntent.setAction("performUpdate");
					this.context.sendBroadcast(performUpdateIntent);
			} else {
				Intent intent = new Intent("goToMainActivity");
				this.context.sendBroadcast(intent);
			}
		}
	}
}
