/*
 * Finds the package's launch intent through the package manager, loads the class it names and
 * builds that activity through create, start and resume. GameTest uses start() as its fixture.
 * run() prints what the licznik, lives and wynik views and the three radio views show, and whether
 * the logo has a drawable.
 */
package com.torledor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start: plays the launcher's part under Robolectric and prints what the first screen shows. */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

	/** Starts the manifest's MAIN/LAUNCHER activity as the launcher does. */
	static Activity start() throws ClassNotFoundException {
		Context context = RuntimeEnvironment.getApplication();
		// getLaunchIntentForPackage gives null when the manifest has no MAIN/LAUNCHER activity,
		// and the next line then throws NullPointerException.
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// asSubclass throws ClassCastException if the named class is not an Activity.
		Class<? extends Activity> main = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(main, intent).setup().get();
	}

	@Test
	public void run() throws ClassNotFoundException {
		Activity game = start();
		for (int id : new int[] {R.id.licznik, R.id.lives, R.id.wynik, R.id.radio0, R.id.radio1, R.id.radio2}) {
			// getResourceEntryName gives the id's own name, so a line reads like "lives: Lives:
			// 3".
			System.out.println(game.getResources().getResourceEntryName(id) + ": " + ((TextView)game.findViewById(id)).getText());
		}
		System.out.println("logo drawn: " + (((ImageView)game.findViewById(R.id.WebView1)).getDrawable() != null));
	}
}
