/*
 * Robolectric tests that play the quiz activity end to end against a ScoreServer on a free local
 * port. Before each test the server starts, the "score.server" system property is set to its
 * address, AsyncTasks are made to run inline, and the launcher activity is built; after each test
 * the server stops and the property is cleared. Helpers read the club shown from the game's "test"
 * log, then click a right or wrong radio button after moving game.start back. Other helpers check
 * the latest alert dialog and press its buttons.
 */
package com.torledor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import scoreserver.ScoreServer;

@RunWith(RobolectricTestRunner.class)
public class GameTest {
	/**
	 * The tests assume that each question offers exactly these three choices.
	 */
	private static final int[] RADIOS = {R.id.radio0, R.id.radio1, R.id.radio2};
	private ScoreServer server;
	private Game game;

	@Before
	public void start() throws Exception {
		server = new ScoreServer(0);
		System.setProperty("score.server", server.address());
		// Runs each AsyncTask's background work at once on the calling thread, so idling the main
		// looper is enough to deliver its result.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// The cast throws ClassCastException if the manifest's launcher activity is not Game.
		game = (Game)Launcher.start();
	}

	@After
	public void stop() {
		server.stop();
		// Clearing the property keeps one test's server address from leaking into the next test.
		System.clearProperty("score.server");
	}

	private String text(int id) {
		return ((TextView)game.findViewById(id)).getText().toString();
	}

	/** The club whose logo shows, as the game logs it. */
	private String shown() {
		// Uses the latest "test" message and cuts out the text between " y:" and " z:". For
		// example, "... y:Name z:4" gives "Name". It throws if nothing has been logged yet.
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("test");
		String msg = logs.get(logs.size() - 1).msg;
		return msg.substring(msg.indexOf(" y:") + 3, msg.indexOf(" z:"));
	}

	/** Checks the right answer, or an unchecked wrong one, the given time after the question showed. */
	private void answer(boolean right, long millis) {
		// Moving start back by millis makes the answer look that many milliseconds late, without
		// the test sleeping.
		game.start -= millis;
		for (int id : RADIOS) {
			RadioButton rb = (RadioButton)game.findViewById(id);
			// With right true, this clicks the button labelled with the shown club. With right
			// false, it clicks the first unchecked button with another label. The break keeps it
			// to one click per call.
			if (rb.getText().toString().equals(shown()) == right && !rb.isChecked()) {
				rb.performClick();
				break;
			}
		}
		// Runs the work posted to the main looper, such as screen updates and dialogs, before the
		// caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private AlertDialog dialog(String title, String message) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(title, shadowOf(dialog).getTitle().toString());
		assertEquals(message, shadowOf(dialog).getMessage().toString());
		return dialog;
	}

	private void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void startShowsFirstQuestion() {
		assertEquals("1/20", text(R.id.licznik));
		assertEquals("Lives: 3", text(R.id.lives));
		assertNotNull(((ImageView)game.findViewById(R.id.WebView1)).getDrawable());
		Set<String> names = new HashSet<>();
		for (int id : RADIOS) names.add(text(id));
		assertEquals(3, names.size());
		assertTrue(names.contains(shown()));
	}

	@Test
	public void rightAnswerScoresAgainstTheClock() {
		int first = game.b;
		answer(true, 3000);
		assertEquals("2/20", text(R.id.licznik));
		long score = Long.parseLong(text(R.id.wynik));
		// (7000 - 3000) / 15 is 266 in integer division, and adding 100 gives 366. Time the test
		// spends itself counts as extra delay, so the score may fall a little below 366.
		assertTrue("100 + (7000 - 3000) / 15, less the test's own milliseconds: " + score, score <= 366 && score > 300);
		assertNotEquals(first, game.b);
		// 8000 ms is past the 7000 in the formula, so only the flat 100 is expected.
		answer(true, 8000);
		assertEquals(score + 100, Long.parseLong(text(R.id.wynik)));
	}

	@Test
	public void wrongAnswerCostsALife() {
		int first = game.b;
		answer(false, 0);
		assertEquals("Lives: 2", text(R.id.lives));
		// The positive button closes the dialog and keeps the same question: the counter stays at
		// 1/20 and b does not change.
		press(dialog("Wrong Answer", "You have: 2 chances"), AlertDialog.BUTTON_POSITIVE);
		assertEquals("1/20", text(R.id.licznik));
		assertEquals(first, game.b);
		answer(false, 0);
		dialog("Wrong Answer", "You have last chance");
	}

	@Test
	public void livesOutOffersScoreAndFinish() {
		// Three wrong answers use up all three lives, so the score dialog appears with 0.
		for (int i = 0; i < 3; i++) answer(false, 0);
		press(dialog("Wrong Answer", "Your score is: 0"), AlertDialog.BUTTON_NEGATIVE);
		assertTrue(game.isFinishing());
	}

	@Test
	public void twentyRightWinWithLivesBonus() {
		Set<Integer> asked = new HashSet<>();
		for (int i = 0; i < 20; i++) {
			asked.add(game.b);
			answer(true, 0);
		}
		// Twenty different values of b mean that no question came up twice in the game.
		assertEquals(20, asked.size());
		// The expected total is the score on screen plus a 3000 bonus for finishing with all three
		// lives.
		AlertDialog win = dialog("Congratulations !", "Your score is: " + (Long.parseLong(text(R.id.wynik)) + 3000));
		EditText name = (EditText)shadowOf(win).getView();
		// Typing "AB C!-_1" leaves "ABC-_1": the space and '!' are dropped, while letters, digits,
		// '-' and '_' stay.
		for (KeyEvent key : KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents("AB C!-_1".toCharArray())) {
			name.dispatchKeyEvent(key);
		}
		assertEquals("ABC-_1", name.getText().toString());
		press(win, AlertDialog.BUTTON_NEGATIVE);
		assertTrue(game.isFinishing());
	}

	@Test
	public void publicScoreIsSentAndTopListShown() {
		// One right answer 8000 ms late scores 100, and the three wrong answers that follow end
		// the game with that score.
		answer(true, 8000);
		for (int i = 0; i < 3; i++) answer(false, 0);
		press(dialog("Wrong Answer", "Your score is: 100"), AlertDialog.BUTTON_POSITIVE);
		AlertDialog win = dialog("Congratulations !", "Your score is: 100");
		((EditText)shadowOf(win).getView()).setText("tester");
		press(win, AlertDialog.BUTTON_POSITIVE);
		// Sending the score shows a "Loading..." progress dialog while it is posted.
		assertEquals("Loading...", shadowOf((ProgressDialog)ShadowDialog.getLatestDialog()).getMessage().toString());
		Intent next = shadowOf(game).getNextStartedActivity();
		assertEquals(Top.class.getName(), next.getComponent().getClassName());
		assertTrue(game.isFinishing());
		// The entry comes back as name, score and "1/20", each separated by a space.
		assertEquals("tester 100 1/20", top(next));
	}

	@Test
	public void topReportsFailureWithoutServer() {
		// With the server gone, the GET fails and Top shows its fallback text.
		server.stop();
		assertEquals("Top list not loaded", top(new Intent(game, Top.class)));
	}

	private String top(Intent intent) {
		// setup() takes the activity through create, start and resume, which launches GetTop.
		// idle() then delivers onPostExecute.
		Top top = Robolectric.buildActivity(Top.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(top.isFinishing());
		// trim drops surrounding whitespace, such as the line break after the last entry.
		return ((TextView)top.findViewById(R.id.top)).getText().toString().trim();
	}
}
