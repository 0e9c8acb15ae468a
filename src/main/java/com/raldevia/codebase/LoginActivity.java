/*
 * Shows the login layout and, on submit, swaps the button for the progress bar and hands the
 * entered username and password, the token url built from the wsaddress string, both views and
 * this activity to a RequestToken task. What happens after the request is left to RequestToken.
 */
package com.raldevia.codebase;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.actionbarsherlock.app.SherlockActivity;
import com.raldevia.helpers.RequestToken;
import com.sodexo.Sodexo.R;

/** Asks for the account's username and password, and logs in through RequestToken. */
public class LoginActivity extends SherlockActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);

        final EditText username = (EditText) findViewById(R.id.username);
        final EditText password = (EditText) findViewById(R.id.password);
        final ProgressBar progress = (ProgressBar) findViewById(R.id.progress);
        final Button submit = (Button) findViewById(R.id.submit);

        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hiding the button before the request starts keeps a second tap from starting a
                // second request while one runs.
                submit.setVisibility(View.GONE);
                progress.setVisibility(View.VISIBLE);
                new RequestToken(getString(R.string.wsaddress) + "/token", username.getText().toString(),
                        password.getText().toString(), progress, submit, LoginActivity.this).execute();
            }
        });
    }
}
