/*
 * Runs a twenty-question quiz in which a club logo from the app's assets is shown and the player
 * picks its name from three radio buttons. onCreate fills the club list, draws the first question
 * through odpowiedzi, then attaches the radio listener. That listener scores each pick and either
 * draws the next question or costs a life through yourscore. After twenty correct answers, or when
 * lives run out, win asks for a name and hands a score URL to the PutResult task, which posts it
 * and opens the Top activity. Score, counter, lives, answer history and timing are activity fields
 * shared by all these steps.
 */
package com.torledor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.method.NumberKeyListener;
import android.util.Log;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

public class Game extends Activity{

	 public static GoogleAnalytics analytics;
	 public static Tracker tracker;
	private TextView _licznik;
	private TextView _lives;
	private TextView _wynik;
    ImageView logo;
	private Button _next;
	Context ctx;
	private ArrayList<String> clubs = new ArrayList<String>();
	/**
	 * Every submitted answer, right or wrong, is recorded with the index of the club shown, so
	 * odpowiedzi can avoid showing that logo again.
	 */
	private ArrayList<Odpowiedz> odpowiedzi = new ArrayList<Odpowiedz>();
	/**
	 * a, b and c are indexes into clubs for the three options; b is always the logo shown and so
	 * the right answer. licznik is the current question number, starting at 1 and raised only by a
	 * correct answer.
	 */
	int a = 0, b = 0, c = 0, licznik = 1;
	long wynik = 0;
	/**
	 * start is set when a question is drawn and stop when it is answered correctly; their
	 * difference in milliseconds feeds time_point.
	 */
	long start = 0;
	long stop = 0;
	/**
	 * Lowered by one on each wrong pick; at zero the game ends, and whatever remains is worth 1000
	 * points each in win.
	 */
	int lives = 3;
	
	private AsyncTask<String, Void, String> _putResult;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.game);
		logo = (ImageView)findViewById(R.id.WebView1);
		_licznik = (TextView)findViewById(R.id.licznik);
		_wynik = (TextView)findViewById(R.id.wynik);
		_lives = (TextView)findViewById(R.id.lives);
		_lives.setText("Lives: 3");
		ctx = getApplicationContext();
		AdView adView = (AdView)this.findViewById(R.id.ad);
		AdRequest adRequest = new AdRequest.Builder().build();
		// Load ads into Banner Views
		adView.loadAd(adRequest);
		get_club_list();
		odpowiedzi();
		przyciski();
		// Set up the analytics tracker.
		analytics = GoogleAnalytics.getInstance(this);
		// Hits are sent in batches every 1800 seconds.
		analytics.setLocalDispatchPeriod(1800);
		tracker = analytics.newTracker("UA-XXXXXXXX-X");
		
		tracker.enableExceptionReporting(true);
		tracker.enableAdvertisingIdCollection(true);
		tracker.enableAutoActivityTracking(true);

	}

	/**
	 * Fills clubs with exactly 20 asset file names; odpowiedzi draws indexes with nextInt(20), so
	 * this size and max there must stay equal.
	 */
	private void get_club_list() {
		clubs.add("Bayern_Munchen.png");
		clubs.add("Borussia_Dortmund.png");
		clubs.add("FC_Porto.png");
		clubs.add("Feyenoord_Rotterdam.png");
		clubs.add("Hamburger_SV.png");
		clubs.add("Inter_Mediolan.png");
    	clubs.add("Juventus_F.C..png");
    	clubs.add("Legia_Warszawa.png");
    	clubs.add("PSV_Eindhoven.png");
    	clubs.add("Real_Madryt.png");
    	clubs.add("Schalke_04.png");
    	clubs.add("SL_Benfica.png");
    	clubs.add("AS_Roma.png");
    	clubs.add("Liverpool_FC.png");
    	clubs.add("Manchester_City.png");
    	clubs.add("Olympique_Lyonnais.png");
    	clubs.add("Chelsea_London.png"); 
    	clubs.add("Valencia_CF.png"); 
    	clubs.add("Ajax_Amsterdam.png");
    	clubs.add("Celtic_FC.png");
	}
	/**
	 * One recorded answer: club is the index of the logo that was shown and odpowiedz the label
	 * picked; only club is read back, in odpowiedzi.
	 */
	class Odpowiedz {
		int club;
		String odpowiedz;
	Odpowiedz ( int _club, String _odpowiedz	)	{
		club = _club;
		odpowiedz = _odpowiedz;
	}
		
	}
	/**
	 * The three branches below run the same check for different buttons, so keep them in step when
	 * changing scoring.
	 */
	private void przyciski() {
		RadioGroup rg = (RadioGroup) findViewById(R.id.radioGroup1);
		rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Check which of the three answers is selected
				RadioButton rb0 = (RadioButton) findViewById(R.id.radio0);
				RadioButton rb1 = (RadioButton) findViewById(R.id.radio1);
				RadioButton rb2 = (RadioButton) findViewById(R.id.radio2);
				// odpowiedzi calls clearCheck, which can fire this listener with no button
				// checked; then no branch runs and nothing is scored.
				if (rb0.isChecked()) {
					String x = rb0.getText().toString();
					x= x.replaceAll("_"," ");
					// replaceAll takes a regex, so the dot matches any character; for
					// "Juventus_F.C..png" the two calls give "Juventus F.C.". Button labels are
					// already cleaned this way, so here both calls leave them unchanged.
					x= x.replaceAll(".png", "");
					// The answer is recorded before it is checked, so even a wrong pick marks logo
					// b as used.
					odpowiedzi.add(new Odpowiedz(b , x));
					if(clubs.get(b).replaceAll("_"," ").replaceAll(".png", "").equals(x)) {
						licznik++;
						stop = System.currentTimeMillis();
						// A correct answer is worth 100 plus a speed bonus; answering 2500 ms
						// after start adds 300, so 400 in all.
						wynik = wynik + 100 + time_point(start, stop);
						_wynik.setText(Long.toString(wynik));
						// Draws the next question, or ends the game through win once licznik
						// passes 20.
						odpowiedzi();
					}
					else {
						// A wrong pick leaves the same question on screen; only a life is taken.
						yourscore();
					}
				} else if (rb1.isChecked()) {
					String x = rb1.getText().toString();
					x= x.replaceAll("_"," ");
					x= x.replaceAll(".png", "");
					odpowiedzi.add(new Odpowiedz(b , x));
					if(clubs.get(b).replaceAll("_"," ").replaceAll(".png", "").equals(x)) {
						licznik++;
						stop = System.currentTimeMillis();
						wynik = wynik + 100 + time_point(start, stop);
						
						_wynik.setText(Long.toString(wynik));
						odpowiedzi();
					}
					else {
						yourscore();
					}
					
				} else if (rb2.isChecked()){
					String x = rb2.getText().toString();
					x= x.replaceAll("_"," ");
					x= x.replaceAll(".png", "");
					odpowiedzi.add(new Odpowiedz(b , x));
					if(clubs.get(b).replaceAll("_"," ").replaceAll(".png", "").equals(x)) {
						licznik++;
						stop = System.currentTimeMillis();
						wynik = wynik + 100 + time_point(start, stop);
						_wynik.setText(Long.toString(wynik));
						odpowiedzi();
					}
					else {
						yourscore();
					}
					
				}
				
			}
		});
	}

	/**
	 * Speed bonus is 7000 ms minus the elapsed time, divided by 15 with integer truncation, never
	 * below zero. At 2500 ms it gives 4500/15 = 300; at 6990 ms, 10/15 = 0; past 7000 ms the
	 * negative value is clamped to 0.
	 */
	private long time_point(long start, long stop) {
		long wyn = (7000-(stop-start)) / 15;
		Log.d("LANGUAGE","wyn: " + wyn + "  stop: " + stop+ " start: " +start);
		if (wyn < 0) wyn=0;
		return wyn;
	}
	
	/**
	 * Takes one life and shows a non-cancelable dialog. At zero lives the player can send the
	 * score through win or close the activity; otherwise OK only dismisses, leaving the current
	 * question open for another pick.
	 */
	private void yourscore() {
		lives--;
		_lives.setText("Lives: " + lives);
		if (lives <= 0) {
			AlertDialog alertDialog = new AlertDialog.Builder(Game.this).create(); 

			alertDialog.setTitle("Wrong Answer");  

			alertDialog.setMessage("Your score is: " + wynik);  
			alertDialog.setButton("Public score", new DialogInterface.OnClickListener() {  
				public void onClick(DialogInterface dialog, int which) {  

					win();

				}
			});  
			alertDialog.setButton2("Finish", new DialogInterface.OnClickListener() {  
				public void onClick(DialogInterface dialog, int which) {  

					finish();

				}
			});  
			alertDialog.show();
			alertDialog.setCancelable(false);
		}
		else {
			AlertDialog alertDialog = new AlertDialog.Builder(Game.this).create(); 

			alertDialog.setTitle("Wrong Answer");  
			// With 2 lives left it reads "You have: 2 chances"; with 1 it reads "You have last
			// chance".
			if (lives >= 2) {
				alertDialog.setMessage("You have: " + lives + " chances");
			}
			else {
				alertDialog.setMessage("You have last chance");
			}
			alertDialog.setButton("OK", new DialogInterface.OnClickListener() {  
				public void onClick(DialogInterface dialog, int which) {  
					
				}
			});   
			alertDialog.show();
			alertDialog.setCancelable(false);
		}
	
		
	}
	private void win() {
		// Adds 1000 per remaining life. Reached from yourscore, lives is 0 so nothing is added;
		// after twenty correct answers with 2 lives left the bonus is 2000.
		wynik = wynik + (lives * 1000);
		AlertDialog alertDialog = new AlertDialog.Builder(Game.this).create(); 

		alertDialog.setTitle("Congratulations !");  

		alertDialog.setMessage("Your score is: " + wynik);  
		
		 /* Player name input */
		final EditText input = new EditText(Game.this);
		 
		input.setMaxLines(1);
		
		// Limits the name to ASCII letters, digits, underscore and hyphen; the text is still
		// passed through Uri.encode below.
		input.setKeyListener(new NumberKeyListener() {
			@Override
			protected char[] getAcceptedChars() {
				return "1234567890_qwertyuiopasdfghjklzxcvbnm-_QWERTYUIOPASDFGHJKLZXCVBNM".toCharArray();
			}

			@Override
			public int getInputType() {
				return android.text.InputType.TYPE_CLASS_TEXT;
			}
		});

		/* Add EditText to AlertDialog */
		alertDialog.setView(input);
		
		alertDialog.setButton("OK", new DialogInterface.OnClickListener() {  
			public void onClick(DialogInterface dialog, int which) {  
				
		        		// The query carries the name, the final score and the correct answers as
		        		// licznik-1 over 20, since licznik runs one ahead; licznik 21 sends
		        		// "20/20".
		        		final String url = server() + "/football_clubs/add.php?name="+Uri.encode(input.getText().toString())+"&punkty="+wynik + "&odpowiedzi="+(licznik-1)+"/20";
		        		Log.d("LANGUAGE",url);
						putResult(url);
			
			}
		});  
		
		alertDialog.setButton2("Anulu", new DialogInterface.OnClickListener() {  
			public void onClick(DialogInterface dialog, int which) {  
				
				finish();

			}
		});  
		
		alertDialog.show();
		alertDialog.setCancelable(false);

	}

	
	/**
	 * Once licznik exceeds 20 it calls win; otherwise it updates the counter, clears the old
	 * choice, shows a logo and labels the three buttons.
	 */
	private void odpowiedzi() {
		final int max=20;
		if (licznik > max) {
			win();
		}
		else {
		_licznik.setText(licznik+"/"+max);
		RadioGroup gr = (RadioGroup)findViewById(R.id.radioGroup1);
		gr.clearCheck();
		
		RadioButton _0 = (RadioButton) findViewById(R.id.radio0);
		RadioButton _1 = (RadioButton) findViewById(R.id.radio1);
		RadioButton _2 = (RadioButton) findViewById(R.id.radio2);
		Random r = new Random();
		a = r.nextInt(max);
		b = r.nextInt(max);
		c = r.nextInt(max);
		boolean boo = true;
		// Pick three distinct clubs; the shown one (b) must not have been asked before
		while(boo) {
			Random r1 = new Random();
			a = r1.nextInt(max);
			b = r1.nextInt(max);
			c = r1.nextInt(max);
			if (a!=b && a!=c && b!=c) {
				boolean boo2 = false;
				for (Odpowiedz i : odpowiedzi) {
					
					if (b == i.club ) {
						boo2 = true;
						break;
					}
				}
				
				if (boo2 == false) {
					boo = false;
				}
			}
		}
		Log.d("test", "test: a:"+a+" b:"+b+ " c:"+c);
		
		
		String x = clubs.get(a);
		String y = clubs.get(b);
		String z = clubs.get(c);
		
		// Only the shown club b has its logo drawn, using the raw file name before the labels are
		// cleaned; a and c are decoys.
		logo.setImageBitmap(getBitmapFromAssets(y));
		x= x.replaceAll("_"," ");
		x= x.replaceAll(".png", "");
		y= y.replaceAll("_"," ");
		y= y.replaceAll(".png", "");
		z= z.replaceAll("_"," ");
		z= z.replaceAll(".png", "");
		Log.d("test", "test: x:"+x+" y:"+y+ " z:"+z);
		// Button order follows the relative size of a, b and c. With a=7, b=2, c=4, a<b<c fails
		// but b<c<a holds, so the buttons read y, z, x (clubs 2, 4, 7). Any other arrangement uses
		// z, x, y.
		boolean nr_gr = a<b & b<c;
		
			if (nr_gr) {
				_0.setText(x);
				_1.setText(y);
				_2.setText(z);
			}
			else {
				if (a>b & b<c & c<a) {
					_0.setText(y);
					_1.setText(z);
					_2.setText(x);
					
					
				}
				else {
					_0.setText(z);
					_1.setText(x);
					_2.setText(y);
					
				}
			}
			// The timer starts only after the buttons are labelled, so drawing time is not charged
			// to the player.
			start = System.currentTimeMillis();
			
		}
	}
	
	
	  /**
	   * Returns null when the asset cannot be opened; decodeStream also returns null for
	   * undecodable data.
	   */
	  public Bitmap getBitmapFromAssets(String fileName)  {

	      AssetManager assetManager = getAssets();

		     Bitmap bitmap;
		  
		  try {
		      InputStream istr = assetManager.open(fileName);
		      bitmap = BitmapFactory.decodeStream(istr);
		      istr.close();
		      
		}
			 catch (IOException e) {
		      e.printStackTrace();
		       bitmap = null;
		}

		  return bitmap;

		}
	  
	  
  	/**
  	 * Cancels any upload still running before starting a new one, so _putResult refers only to the
  	 * latest request.
  	 */
  	private void putResult(String put_score) {
		if (_putResult != null) _putResult.cancel(true);
		_putResult = new PutResult().execute(put_score);
		
	}
    
    /**
     * Shows a progress dialog, posts in the background, then opens Top whether or not the send
     * worked.
     */
    private class PutResult extends AsyncTask<String, Void, String> {
    	
    	String user_id = null;
    	
    	private ProgressDialog progress=null;
    	
    	/**
    	 * Returns the whole response body as an in-memory stream, or null on a non-200 status or
    	 * any exception.
    	 */
    	private InputStream _retrieveStream(String url) {
			InputStream stream=null;
			Log.d("TEST","InputStream ");
			
			 HttpClient httpclient = getNewHttpClient();
			 HttpPost httppost = new HttpPost(url);
			
			try {
			    // Add your data
			    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
				// The score data travel in the URL query; this single form field is the whole POST
				// body.
				nameValuePairs.add(new BasicNameValuePair("test", "test"));

			    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			    Log.d("TEST","Pobierz nag\u0142\u00f3wki ");

			    // Execute HTTP Post Request
			    HttpResponse response = httpclient.execute(httppost);
				final int statusCode = response.getStatusLine().getStatusCode();
				
				if (statusCode != HttpStatus.SC_OK) {
					Log.d("TEST","Error " +statusCode +" for URL " + url);
					return null;
				} else {
					// The body is copied into memory before the finally block shuts the connection
					// manager down, so the returned stream stays readable afterwards.
					stream = new ByteArrayInputStream(EntityUtils.toByteArray(response.getEntity()));
					
				}
				
				
			} catch (ClientProtocolException e) {
				Log.d("TEST","Error " + e + " for URL " + url);
			} catch (Exception e) {
				Log.d("TEST","Error " + e + " for URL " + url);
			} finally {
				httpclient.getConnectionManager().shutdown();
			}	

			return stream;
    	}
		@Override
		protected String doInBackground(String... url_array) {
			// This local wynik shadows the activity's score and serves as the result: "blad" means
			// failure, null means success.
			String wynik="blad";
			try {
				final String url = url_array[0];
				InputStream source = _retrieveStream(url);
				// A null stream makes convertStreamToString throw, which the empty catch swallows,
				// leaving the result "blad".
				user_id=Game.convertStreamToString(source);
			
				
				Log.d("TEST","source:|||"+ user_id + "||||");
				
			
				wynik=null;
				
			} 
			catch (Exception e) {
			}
			return wynik;
		}
		@Override
		protected void onPreExecute() {
			progress = ProgressDialog.show(Game.this, null, "Loading...");
			super.onPreExecute();
		}
	
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			
			if (progress != null) progress.dismiss();
			// Any non-null result means the send failed; the player is told, but the activity
			// still moves on to Top and closes.
			if (result != null) Toast.makeText(Game.this, "Score not saved", Toast.LENGTH_LONG).show();
			
				Intent i = new Intent(Game.this, Top.class);
				startActivity(i);
				finish();
			
		}
	
	}
	  
/**
 * Joins lines with no separator, so "a\nb" becomes "ab"; the stream is closed in every case, and
 * an IOException yields whatever was read so far.
 */
public static String convertStreamToString(InputStream is) {
	BufferedReader reader = new BufferedReader(new InputStreamReader(is));
	StringBuilder sb = new StringBuilder();
	String line = null;
	try {
	while ((line = reader.readLine()) != null) {
	sb.append(line);
	}
	} catch (IOException e) {
	e.printStackTrace();
	} finally {
	try {
	is.close();
	} catch (IOException e) {
	e.printStackTrace();
	}
	}
	return sb.toString();
}
/** The score server's address: the setting score.server. */
static String server() {
    // Falls back to the fixed default when the system property is unset.
    return System.getProperty("score.server", "http://quizscores.example");
}
/**
 * Builds an HTTP/1.1 client with UTF-8 content and a thread-safe connection manager, registering
 * only the http scheme on port 80; if any step throws, a default client is returned instead.
 */
public static HttpClient getNewHttpClient() {
    try {
        KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
        trustStore.load(null, null);

        HttpParams params = new BasicHttpParams();
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(params, "UTF-8");

        SchemeRegistry registry = new SchemeRegistry();
        registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));

        ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);

        return new DefaultHttpClient(ccm, params);
    } catch (Exception e) {
        return new DefaultHttpClient();
    }
}
}
