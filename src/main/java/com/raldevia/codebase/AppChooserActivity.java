/*
 * Parses the login response's appInfos array into LoginModel entries and lists their names;
 * choosing one stores its guid, key and iv, then starts SplashScreen. With exactly one app it
 * chooses that app and finishes without showing the list. The apps and names lists are filled in
 * the same order, so a list position indexes both.
 */
package com.raldevia.codebase;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListActivity;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.raldevia.databasemodel.LoginModel;
import com.raldevia.utilities.Utils;

import java.util.ArrayList;

/** Lists the apps of the jsonResponse extra; a tap chooses one. A single app is chosen at once. */
public class AppChooserActivity extends SherlockListActivity {
    private final ArrayList<LoginModel> apps = new ArrayList<LoginModel>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only @Expose fields are read, which are all four fields of LoginModel.
        Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
        JsonElement response = JsonParser.parseString(getIntent().getStringExtra("jsonResponse"));
        ArrayList<String> names = new ArrayList<String>();
        for (JsonElement element : response.getAsJsonObject().getAsJsonArray("appInfos")) {
            LoginModel app = gson.fromJson(element, LoginModel.class);
            apps.add(app);
            names.add(app.appName);
        }

        // Set for every response: false for zero or several apps, and zero apps leaves an empty
        // list on screen.
        GlobalValues.justOneApp = apps.size() == 1;
        if (GlobalValues.justOneApp) {
            choose(apps.get(0));
            finish();
            return;
        }
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        choose(apps.get(position));
    }

    private void choose(LoginModel app) {
        GlobalValues.appGuid = app.appGuid;
        // The key and iv are stored under names suffixed with the guid, so each chosen app keeps
        // its own pair; SplashScreen reads appGuid back from preferences when it starts.
        Utils.savePreferences("appGuid", app.appGuid);
        Utils.savePreferences("key" + app.appGuid, app.key);
        Utils.savePreferences("iv" + app.appGuid, app.iv);
        startActivity(new Intent(this, SplashScreen.class));
    }
}
