/*
 * Shows the top-scores list fetched from the game's server. onCreate inflates the layout, keeps
 * its TextView and starts GetTop with Game.server() plus "/football_clubs/top.php". GetTop's
 * background step does the GET, and onPostExecute, back on the main thread, writes either the
 * rendered body or a fallback message into that view.
 */
package com.torledor;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.widget.TextView;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

public class Top extends Activity {

	private TextView _top;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.top);
		_top = (TextView)findViewById(R.id.top);
		new GetTop().execute(Game.server() + "/football_clubs/top.php");
	}

	private class GetTop extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... url_array) {
			HttpClient httpclient = Game.getNewHttpClient();
			try {
				HttpResponse response = httpclient.execute(new HttpGet(url_array[0]));
				// Any status other than 200 gives null, which onPostExecute shows as "Top list not
				// loaded" rather than the server's error body.
				if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
					Log.d("TEST","Error " + response.getStatusLine().getStatusCode() + " for URL " + url_array[0]);
					return null;
				}
				return Game.convertStreamToString(response.getEntity().getContent());
			}
			catch (Exception e) {
				Log.d("TEST","Top: " + e);
				return null;
			}
			finally {
				// Runs on the success, non-200 and exception paths alike, so each task's client
				// closes its connections.
				httpclient.getConnectionManager().shutdown();
			}
		}

		@Override
		protected void onPostExecute(String result) {
			// Html.fromHtml renders the body's markup, such as line breaks, instead of showing the
			// tags as text.
			_top.setText(result == null ? "Top list not loaded" : Html.fromHtml(result));
		}
	}
}
