/*
 * Builds a message box and a Send button in code. Each click posts the box's text as the JSON
 * object {"message": text} to the app's Feedback url on a background task, then toasts the
 * server's Message field, or a fixed retry text on any failure.
 */
package com.raldevia.fragments;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.raldevia.codebase.GlobalValues;
import com.raldevia.utilities.HTTPUtils;
import com.sodexo.Sodexo.R;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/** A text box and Send: sends the message to the server and shows its answer. */
public class FeedbackFragment extends SectionFragment implements View.OnClickListener {
    private EditText message;

    @Override
    protected View createView(Context context) {
        message = new EditText(context);
        message.setHint("Your message");
        Button send = new Button(context);
        send.setText("Send");
        send.setOnClickListener(this);
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        column.addView(message);
        column.addView(send);
        return column;
    }

    @Override
    public void onClick(View v) {
        // The url and the text are read on the UI thread at the click and passed as parameters, so
        // the task never touches the view. Each click starts a new task, so repeated taps send
        // repeated posts.
        new SendFeedback().execute(getString(R.string.wsaddress) + "/api/tabu/Feedback/" + GlobalValues.appGuid,
                message.getText().toString());
    }

    /**
     * Static, so the running task holds no reference to the fragment; the toast uses the
     * application context, which still works after the fragment is gone.
     */
    private static class SendFeedback extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            try {
                HttpPost post = new HttpPost(params[0]);
                post.setEntity(new StringEntity(new JSONObject().put("message", params[1]).toString(), "UTF-8"));
                post.setHeader("Content-type", "application/json");
                // optString gives "" when the answer has no Message, so the toast is then empty; a
                // body that isn't JSON throws and shows the failure text.
                return new JSONObject(EntityUtils.toString(HTTPUtils.execute(post).getEntity())).optString("Message");
            } catch (Exception e) {
                return "The feedback could not be sent. Please try again";
            }
        }

        @Override
        protected void onPostExecute(String answer) {
            Toast.makeText(GlobalValues.getContext(), answer, Toast.LENGTH_LONG).show();
        }
    }
}
