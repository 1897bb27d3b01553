/*
 * Checks the hidden keyboard view. Showing it focuses the view and raises the soft input. Typed
 * keys and backspaces edit the text until Enter ends input, and Back or hideKeyboard close it.
 * Across a pause and resume, the soft input comes back only if the keyboard was active.
 */
package com.brarovan.racer01;

import android.content.Context;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import org.junit.Test;

import java.time.Duration;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The native keyboard on the hidden view. */
public class KeyboardTest extends GameTestBase
{
	@Test
	public void typeUntilNewline()
	{
		startGame();
		activity.showKeyboard();
		assertTrue(activity.isKeyboardActive());
		idle();
		// Focus and the soft input come from posted work, hence the idle before checking them.
		assertTrue(activity.mDummyKeyboardView.hasFocus());
		assertTrue(softInputShown());

		InputConnection input = activity.mDummyKeyboardView.onCreateInputConnection(new EditorInfo());
		// A backspace on empty text is ignored rather than failing.
		input.deleteSurroundingText(1, 0);
		idle();
		assertEquals("a backspace on empty text does nothing", "", activity.getKeyboardText());
		activity.setKeyboardText("ab");
		idle();
		press(input, KeyEvent.KEYCODE_C);
		// Shift types nothing, so after c, Shift and d, the backspace removes only d and leaves
		// "abc".
		press(input, KeyEvent.KEYCODE_SHIFT_LEFT);
		press(input, KeyEvent.KEYCODE_D);
		input.deleteSurroundingText(1, 0);
		idle();
		assertEquals("abc", activity.getKeyboardText());

		// Enter adds no newline. The text stays "abc", and the keyboard goes inactive with the
		// soft input hidden.
		press(input, KeyEvent.KEYCODE_ENTER);
		idle();
		assertEquals("abc", activity.getKeyboardText());
		assertFalse(activity.isKeyboardActive());
		assertFalse(softInputShown());

		activity.showKeyboard();
		// Set text ending in a newline loses it. The cursor lands at its end, 5, and the keyboard
		// closes.
		activity.setKeyboardText("Line1\n");
		idle();
		assertEquals("Line1", activity.getKeyboardText());
		assertEquals(5, activity.mDummyKeyboardView.getSelectionStart());
		assertFalse(activity.isKeyboardActive());
	}

	@Test
	public void backKeyClosesTheKeyboard()
	{
		startGame();
		activity.showKeyboard();
		idle();
		// Back is handled before the input method, and the keyboard is inactive at once, with no
		// idle.
		activity.mDummyKeyboardView.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(activity.isKeyboardActive());

		// Hidden while no view in the window has the focus.
		activity.showKeyboard();
		idle();
		// Making the view unfocusable drops its focus, so hideKeyboard must work with no current
		// focus.
		activity.mDummyKeyboardView.setFocusable(false);
		assertNull(activity.getCurrentFocus());
		activity.hideKeyboard();
		idle();
		assertFalse(activity.isKeyboardActive());
		assertFalse(softInputShown());
	}

	@Test
	public void keyboardComesBackAfterPauseAndResume()
	{
		startGame();
		activity.showKeyboard();
		idle();
		controller.pause();
		idle();
		// A pause hides the soft input but keeps the active flag. Resume shows it again within 200
		// ms of looper time.
		assertFalse(softInputShown());
		assertTrue("still reported active while paused", activity.isKeyboardActive());
		controller.resume();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertTrue(softInputShown());
		assertTrue(activity.isKeyboardActive());

		activity.hideKeyboard();
		idle();
		// Once hidden, a pause and resume must not bring it back.
		controller.pause().resume();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertFalse(softInputShown());
		assertFalse(activity.isKeyboardActive());
	}

	private static void press(InputConnection input, int keyCode)
	{
		input.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		input.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
		idle();
	}

	private boolean softInputShown()
	{
		return shadowOf((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).isSoftInputVisible();
	}
}
