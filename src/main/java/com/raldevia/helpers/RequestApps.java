/*
 * Fetches, with the stored bearer token, the list of apps the signed-in user may open, and moves
 * the login screen on from there. doInBackground posts an empty JSON body, normalises a 200
 * response into jsonResponse, and clears wrongCreds unless the body reports an error.
 * onPostExecute then opens AppChooserActivity with that JSON or shows a "no apps" dialog. A 403
 * drops the stored token and shows either a resend-confirmation dialog or an invalid-credentials
 * toast. A 500 shows a server-error toast, and any other status hands over to RequestToken with
 * the kept username and password and cancels this task.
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

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.sodexo.Sodexo.R;
import com.raldevia.codebase.AppChooserActivity;
import com.raldevia.codebase.GlobalValues;
import com.raldevia.databasemodel.LoginModel;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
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

public class RequestApps extends AsyncTask<String, Void, Void> {

	/**
	 * Normalised body of a 200 response. onPostExecute reads it and passes it unchanged to
	 * AppChooserActivity as the "jsonResponse" extra.
	 */
	private String jsonResponse;
	private String address;
	private String username;
	private String password;
	private ProgressBar loginProgressBar;
	private Button submit;
	private Activity activity;
	/**
	 * Starts true, so onPostExecute does nothing unless a 200 body without an error marker cleared
	 * it. Every other outcome handles the UI inside doInBackground.
	 */
	private Boolean wrongCreds = true;

	/**
	 * Username and password are not used for this request: they feed the RequestToken fallback,
	 * and the username also feeds the resend email.
	 */
	public RequestApps(String thisAddress, String thisUsername, String thisPassword, ProgressBar progress, Button submitButton, Activity currentActivity) {
		this.address = thisAddress;
		this.username = thisUsername;
		this.password = thisPassword;
		this.loginProgressBar = progress;
		this.submit = submitButton;
		this.activity = currentActivity;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected Void doInBackground(String... params) {
		try {
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(GlobalValues.getContext());
			// An absent token gives the empty default, so the header is sent as "bearer " with
			// nothing after it.
			String token = settings.getString("token", "");
			HttpClient client = new DefaultHttpClient();
			HttpPost post = new HttpPost(this.address);
			Header[] headers = new Header[3];
			headers[0] = new BasicHeader("Authorization" ,"bearer " + token);
			headers[1] = new BasicHeader("Accept", "application/json");
			headers[2] = new BasicHeader("Content-type", "application/json");
			post.setHeaders(headers);

			// The request carries no parameters of its own; an empty JSON object is sent as the
			// body.
			StringEntity emptyBody = new StringEntity("{}");
			post.setEntity(emptyBody);

			HttpResponse responsePost = client.execute(post);
			HttpEntity respEntity;

			final int mainStatusCode =  responsePost.getStatusLine().getStatusCode() ;

			if(mainStatusCode == HttpStatus.SC_OK){
				try {
					respEntity = responsePost.getEntity();
					this.jsonResponse = EntityUtils.toString(respEntity).trim();

					//Fix jsonResponse
					jsonResponse = jsonResponse.startsWith("\"") ? jsonResponse.substring(1) : jsonResponse;
					jsonResponse = jsonResponse.endsWith("\"") ? jsonResponse.substring(0, jsonResponse.length() - 1) : jsonResponse;
					// The body arrives as a quoted JSON string with escaped content. After the
					// outer quotes go, doubled backslashes and then escaped quotes are collapsed.
					// For example, "{\"a\":1}" becomes {\"a\":1} and then {"a":1}.
					jsonResponse = jsonResponse.replace("\\\\", "\\");
					jsonResponse = jsonResponse.replace("\\\"", "\"");

					if (respEntity != null) {
						try {
							// A 200 body still counts as a failure if "Error" or "No HTTP
							// resource" appears anywhere in its text, including inside field
							// values.
							if (jsonResponse.contains("Error")|jsonResponse.contains("No HTTP resource")){
								// View changes are posted to the UI thread because doInBackground
								// runs on a worker thread.
								activity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										loginProgressBar.setVisibility(View.GONE);
										submit.setVisibility(View.VISIBLE);
									}
								});
							} else {
								// This is the only place the flag is cleared, which lets
								// onPostExecute go on to the app list.
								wrongCreds = false;
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {
						Log.w("LoginActivity", "responsepost is null");
						loginProgressBar.setVisibility(View.GONE);
						submit.setVisibility(View.VISIBLE);
					}
				} catch(Exception e){
					e.printStackTrace();
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							loginProgressBar.setVisibility(View.GONE);
							submit.setVisibility(View.VISIBLE);
						}
					});
				}

			} else if(mainStatusCode == HttpStatus.SC_FORBIDDEN){
				//Clear the token as this is invalid
				SharedPreferences.Editor edit = settings.edit();
				edit.remove("token");
				// commit writes synchronously, so the token is gone before any later request reads
				// it.
				edit.commit();
				
				try {
					final String message;
					int statusCode = 0;
	
					// The 403 body is read line by line into one string and parsed as an object. A
					// missing StatusCode yields 0 and a missing Message yields an empty string.
					BufferedReader reader = new BufferedReader(new InputStreamReader(responsePost.getEntity().getContent(), "UTF-8"));
					StringBuilder builder = new StringBuilder();
					for (String line = null; (line = reader.readLine()) != null;) {
						builder.append(line).append("\n");
					}
					JSONTokener tokener = new JSONTokener(builder.toString());
					JSONObject finalResult = new JSONObject(tokener);
					statusCode = finalResult.optInt("StatusCode");
					message = finalResult.optString("Message");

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
						// Returning leaves wrongCreds true, so onPostExecute adds nothing while
						// the dialog is up.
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
					e.printStackTrace();
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							loginProgressBar.setVisibility(View.GONE);
							submit.setVisibility(View.VISIBLE);
						}
					});
				}
			} else if(mainStatusCode == HttpStatus.SC_INTERNAL_SERVER_ERROR){
				final String message;
				try {
					// The 500 body is parsed the same way as the 403 body. A read or parse failure
					// skips the toast and only restores the button.
					BufferedReader reader = new BufferedReader(new InputStreamReader(responsePost.getEntity().getContent(), "UTF-8"));
					StringBuilder builder = new StringBuilder();
					for (String line = null; (line = reader.readLine()) != null;) {
						builder.append(line).append("\n");
					}

					JSONTokener tokener = new JSONTokener(builder.toString());
					JSONObject finalResult = new JSONObject(tokener);
					message = finalResult.optString("Message");

					this.activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(activity, "There was a problem with our server. Please try again", Toast.LENGTH_LONG).show();
							loginProgressBar.setVisibility(View.GONE);
							submit.setVisibility(View.VISIBLE);
						}
					});
					return null;
				} catch(Exception e){
					e.printStackTrace();
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							loginProgressBar.setVisibility(View.GONE);
							submit.setVisibility(View.VISIBLE);
						}
					});
				}
			} else {
				// Any status other than 200, 403 and 500 triggers a fresh token request with the
				// kept credentials. When started from LoginActivity, that task calls RequestApps
				// again after it succeeds.
				RequestToken requestToken = new RequestToken(GlobalValues.getContext().getResources().getString(R.string.wsaddress) + "/token", this.username, this.password, this.loginProgressBar, this.submit, this.activity);
				requestToken.execute();
				// A cancelled AsyncTask skips onPostExecute, so the UI for this attempt is left to
				// RequestToken.
				this.cancel(true);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Any exception thrown outside the inner handlers, for example from client.execute,
			// still brings the submit button back.
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					loginProgressBar.setVisibility(View.GONE);
					submit.setVisibility(View.VISIBLE);
				}
			});
		}
		return null;

	}

	@Override
	protected void onPostExecute(Void result) {
		if(!this.wrongCreds){
			// Reached only after a 200 body passed the error check. An app list with any entry, or
			// one that cannot be parsed, opens the chooser.
			if(checkIfApps(jsonResponse)){
				try{
					Intent i = new Intent(GlobalValues.getContext(), AppChooserActivity.class);
					i.putExtra("jsonResponse", this.jsonResponse);
					this.activity.startActivity(i);
					// Finishing the login activity takes it off the back stack, so Back does not
					// return to it.
					this.activity.finish();
				} catch (Exception e){
					e.printStackTrace();
				}
			} else {
				// Built directly because onPostExecute already runs on the UI thread.
				// runOnUiThread therefore shows the dialog at once.
				final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this.activity);
				alertDialogBuilder.setMessage(this.activity.getResources().getString(R.string.no_apps));
				alertDialogBuilder.setNegativeButton("OK",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								loginProgressBar.setVisibility(View.GONE);
								submit.setVisibility(View.VISIBLE);
							}
						});

				// Showing Alert Message
				final AlertDialog alert = alertDialogBuilder.create();
				this.activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						alert.show();
					}
				});
			}
		}
	}

	/**
	 * Deserialises each element of appInfos into LoginModel. It returns false only when the array
	 * parses and is empty. A missing key or bad JSON throws before hasApps changes, so the method
	 * returns true.
	 */
	private boolean checkIfApps(String jsonResponse) {
		boolean hasApps = true;
		try {
			ArrayList<LoginModel> loginModelsArray = new ArrayList<LoginModel>();
			JSONObject jobj = new JSONObject(jsonResponse);

			JsonParser parser = new JsonParser();
			// The array is read with org.json, then turned back into text and reparsed with Gson.
			// That way each element is mapped through the Gson instance that honours only @Expose
			// fields.
			JsonArray appInfosArray = parser.parse(jobj.getJSONArray("appInfos").toString()).getAsJsonArray(); 

			Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

			for( JsonElement jsonelement : appInfosArray){
				LoginModel app = gson.fromJson(jsonelement, LoginModel.class);			

				loginModelsArray.add(app);
			}
			if (loginModelsArray.size() < 1) {
				hasApps = false;
			}
			
		} catch (Exception e) {
			return hasApps;
		}
		return hasApps;
	}

	/**
	 * Posts the username and the app-scheme resource to the resend-confirmation endpoint. It
	 * reports the outcome in a toast and restores the submit button whatever the status.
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
        // The body is built by hand with quoted values and bare keys, as in {email:"name",
        // appscheme:"scheme"}. JSONObject.quote escapes quotes and backslashes inside the values.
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
