/*
 * Exchanges the username and password for a bearer token at a form-encoded endpoint and saves the
 * token with its issue time. doInBackground raises GlobalValues.requestingToken and sorts the
 * response by status into getTokenSuccessful and errorString. onPostExecute then either lowers the
 * flag and, from LoginActivity, chains into RequestApps, or shows errorString and restores the
 * submit button. A 403 clears the stored token and answers with a resend dialog or an
 * invalid-credentials toast. A 500 and other statuses send a "noValidToken" broadcast from some
 * activities and wipe shared preferences from others.
 */
package com.raldevia.helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.sodexo.Sodexo.R;
import com.raldevia.codebase.GlobalValues;
import com.raldevia.codebase.LoginActivity;
import com.raldevia.codebase.MainActivity;
import com.raldevia.codebase.SplashScreen;
import com.raldevia.utilities.Utils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URLEncoder;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.json.JSONTokener;

public class RequestToken extends AsyncTask<Void, Void, Void> {

	private String address;
	private String username;
	private String password;
	/**
	 * Set only by a 200 response; onPostExecute branches on it.
	 */
	private boolean getTokenSuccessful = false;

	private Activity activity;

	private ProgressBar loginProgressBar;
	private Button submit;
	/**
	 * Default toast text for paths that set nothing else, such as an exception before any status
	 * branch. Null suppresses the toast.
	 */
	private String errorString = "There was an internal server error. Please try again";
	private SharedPreferences settings;

	public RequestToken(String thisAddress, String thisUsername, String thisPassword, ProgressBar progress, Button submitButton, Activity currentActivity) {
		this.address = thisAddress;
		this.username = thisUsername;
		this.password = thisPassword;
		this.activity = currentActivity;
		this.loginProgressBar = progress;
		this.submit = submitButton;
	}

	@Override
	protected Void doInBackground(Void... params) {
		try {
			// Shared flag raised for the whole request; onPostExecute lowers it after a successful
			// one.
			GlobalValues.requestingToken = true;
			
			HttpClient client = new DefaultHttpClient();
			HttpPost post = new HttpPost(this.address);
			Header[] headers = new Header[2];
			headers[0] = new BasicHeader("Content-type", "application/x-www-form-urlencoded");
			headers[1] = new BasicHeader("Accept", "application/json");

			post.setHeaders(headers);
			// Both values are URL-encoded so that characters such as & or = cannot split the form
			// body; e.g. a password a&b is sent as a%26b.
			String urlUsername = URLEncoder.encode(this.username);
			String urlPassword = URLEncoder.encode(this.password);
			String formBody = "username=" + urlUsername + "&" + "password=" + urlPassword + "&" + "grant_type=password";
			StringEntity credentialsPost = new StringEntity(formBody);
			post.setEntity(credentialsPost);
			HttpResponse responsePost = client.execute(post);
			
			final int mainStatusCode =  responsePost.getStatusLine().getStatusCode() ;
			
			if(mainStatusCode == HttpStatus.SC_OK){
				this.getTokenSuccessful = true;

				String tokenString = EntityUtils.toString(responsePost.getEntity()).trim();

				JSONObject tokenJson = new JSONObject(tokenString);
				// optString gives an empty string for a missing access_token or .issued field.
				tokenString = tokenJson.optString("access_token");
				// Commas are removed from the issue time, so "a, b" is saved as "a b".
				String dateString = tokenJson.optString(".issued").replace(",", "");

				this.settings = PreferenceManager.getDefaultSharedPreferences(GlobalValues.getContext());

				this.settings.edit().remove("token");
				this.settings.edit().remove("date");

				Utils.savePreferences("token", tokenString);
				Utils.savePreferences("date", dateString);
				
			} else if(mainStatusCode == HttpStatus.SC_FORBIDDEN){
				//Clear the token as this is invalid
				this.settings = PreferenceManager.getDefaultSharedPreferences(GlobalValues.getContext());
				SharedPreferences.Editor edit = this.settings.edit();
				edit.remove("token");
				edit.commit();
				
				try {
					final String message;
					int statusCode = 0;
	
					// The 403 body is read line by line and parsed as an object. A missing
					// StatusCode yields 0 and a missing Message yields an empty string.
					BufferedReader reader = new BufferedReader(new InputStreamReader(responsePost.getEntity().getContent(), "UTF-8"));
					StringBuilder builder = new StringBuilder();
					for (String line = null; (line = reader.readLine()) != null;) {
						builder.append(line).append("\n");
					}
					JSONTokener tokener = new JSONTokener(builder.toString());
					JSONObject finalResult = new JSONObject(tokener);
					statusCode = finalResult.optInt("StatusCode");
					message = finalResult.optString("Message");
					// Both answers below show their own message, so onPostExecute shows no toast.
					this.errorString = null;
	
					// StatusCode 1 gets a dialog with the server's message and a Resend button
					// that starts ResendEmailConfirmation. Any other code is shown as wrong
					// credentials.
					if (statusCode == 1) {
						this.activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								
								new AlertDialog.Builder(activity).setTitle("Login Error").setMessage(message)
										.setPositiveButton("Resend", new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int whichButton) {
												new ResendEmailConfirmation().execute();
											}
                    })
                    .setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    	public void onClick(DialogInterface dialog, int which) {
                    		dialog.cancel();
                    		loginProgressBar.setVisibility(View.GONE);
                    		submit.setVisibility(View.VISIBLE);
                    		
                      }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert).show();
							}
						});
						// getTokenSuccessful stays false, so onPostExecute restores the button.
						return null;
					} else {
						this.activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(activity, "Invalid username/password. Please try again.", Toast.LENGTH_LONG).show();
								loginProgressBar.setVisibility(View.GONE);
								submit.setVisibility(View.VISIBLE);
							}
						});
						return null;
					}
				} catch(Exception e){
					// If reading or parsing fails before errorString is cleared, onPostExecute
					// still shows the default server-error toast after the button is restored
					// here.
					e.printStackTrace();
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							loginProgressBar.setVisibility(View.GONE);
							submit.setVisibility(View.VISIBLE);
						}
					});
				}
			}
			else if(mainStatusCode == HttpStatus.SC_INTERNAL_SERVER_ERROR){
				
				// From MainActivity the failure is broadcast as "noValidToken" through the
				// application context. From any other activity all shared preferences are deleted
				// and the login screen is opened.
				if(this.activity instanceof MainActivity){
					Intent noValidTokenIntent = new Intent("noValidToken");
					this.activity.getApplicationContext().sendBroadcast(noValidTokenIntent);
				} else {
					Utils.deleteAllSharedPrefs();
					Intent i = new Intent(GlobalValues.getContext(), LoginActivity.class);
					this.activity.startActivity(i);
				}
				this.errorString = "There was an internal server error. Please try again";
				
			} else {
				
				// Here SplashScreen is also notified by broadcast. Elsewhere preferences are wiped
				// without moving to another screen.
				if (this.activity instanceof MainActivity||this.activity instanceof SplashScreen) {
					Intent noValidTokenIntent = new Intent("noValidToken");
					this.activity.getApplicationContext().sendBroadcast(noValidTokenIntent);
				} else {
					Utils.deleteAllSharedPrefs();
				}
				this.errorString = "You have entered an invalid username/password. Please try again";
			}
		} catch (Exception e) {
			// An exception leaves getTokenSuccessful false and errorString at its default, so
			// onPostExecute shows the server-error toast.
			Log.e("RequestToken", "Failed to get token");
			e.printStackTrace();
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		if(this.getTokenSuccessful){
			GlobalValues.requestingToken = false;
			//Request the list of apps the user can see
			if(this.activity instanceof LoginActivity){
				String getAppRequestString = GlobalValues.getContext().getResources().getString(R.string.wsaddress) + "/api/v1.1/access/master";
				RequestApps requestApps = new RequestApps(getAppRequestString, this.username, this.password, this.loginProgressBar, this.submit, this.activity);
				requestApps.execute();
			}
		} else {
			this.activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (errorString != null) {
						Toast.makeText(activity, errorString, Toast.LENGTH_LONG).show();
					}
					loginProgressBar.setVisibility(View.GONE);
					submit.setVisibility(View.VISIBLE);
				}
			});
		}

	}
	
  /**
   * Same request as the inner class in RequestApps. It posts the username and app scheme to the
   * resend endpoint and restores the submit button whatever the outcome.
   */
  public class ResendEmailConfirmation extends AsyncTask<Void, Void, Void> {

    @Override
    protected Void doInBackground(Void... params) {
      HttpClient client;
      try {
        client = new DefaultHttpClient();
        HttpPost post = new HttpPost(activity.getResources().getString(R.string.wsaddress) + "/api/v1.1/access/resendregistrationconfirmationemail");
        Header[] headers = new Header[2];
        headers[0] = new BasicHeader("Content-type", "application/json");
        headers[1] = new BasicHeader("Accept", "application/json");
        post.setHeaders(headers);
        StringEntity credentialsPost = new StringEntity("{email:" + JSONObject.quote(username) + ", appscheme:" + JSONObject.quote(activity.getResources().getString(R.string.appScheme)) + "}");
        post.setEntity(credentialsPost);
        HttpResponse responsePost = client.execute(post);
        if(responsePost.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
          activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	Toast.makeText(activity, "Resend successful. Please check your email for the confirmation.", Toast.LENGTH_LONG).show();
            	submit.setVisibility(View.VISIBLE);
            	loginProgressBar.setVisibility(View.GONE);
            }
          });
        } else {
          activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	Toast.makeText(activity, "There was a problem resending the email confirmation. Please try again", Toast.LENGTH_LONG).show();
              submit.setVisibility(View.VISIBLE);
              loginProgressBar.setVisibility(View.GONE);
            }
          });
        }
      }
      catch (Exception e) {
        e.printStackTrace();
        activity.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            Toast.makeText(activity, "There was a problem resending the email confirmation. Please try again", Toast.LENGTH_LONG).show();
            submit.setVisibility(View.VISIBLE);
            loginProgressBar.setVisibility(View.GONE);
          }
        });
      }

      return null;
    }
  }
}
