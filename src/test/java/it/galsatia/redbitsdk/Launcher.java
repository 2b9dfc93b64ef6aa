package it.galsatia.redbitsdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the game's activity in Robolectric and plays the engine's native side: each line of the
 * file named by -Dmessages ("method {json}") is delivered as the game would, and what comes back
 * to native, the dialogs shown, the analytics hits and the activities started are printed.
 */
public class Launcher extends Harness {

	/**
	 * The product IDs come from the game's own constants, so the game's catalog requests find
	 * these products.
	 */
	@Test
	public void run() throws Exception {
		// The device's Play Store sells the game's products
		store.addProduct(RBAppConstants.kIABCItemsIDs[0], "Coins", "0,99 EUR", 990000, "EUR");
		store.addProduct(RBAppConstants.kIABNCItemsIDs[0], "No ads", "1,99 EUR", 1990000, "EUR");
		start();
		List<Map<String, String>> hits = ((RedBitApp) activity.getApplication()).getGlobalTracker().getHits();
		// The three counters persist across lines, so each message prints only what it added.
		int answers = 0, dialogs = 0, hitCount = 0;
		View appButtons = activity.findViewById(android.R.id.content).findViewWithTag("appButtons");
		int buttonsVisibility = appButtons.getVisibility();
		System.out.println("started " + activity.getClass().getSimpleName());
		// Every non-blank line must contain a space; otherwise indexOf gives -1 and substring
		// throws.
		for (String line : Files.readAllLines(Paths.get(System.getProperty("messages")))) {
			if (line.trim().isEmpty())
				continue;
			int space = line.indexOf(' ');
			System.out.println("> " + line);
			send(line.substring(0, space), line.substring(space + 1));
			for (; answers < toNative.size(); answers++)
				System.out.println("  to native: " + toNative.get(answers));
			List<Dialog> shown = ShadowDialog.getShownDialogs();
			for (; dialogs < shown.size(); dialogs++)
				if (shown.get(dialogs) instanceof AlertDialog) {
					AlertDialog alert = (AlertDialog) shown.get(dialogs);
					System.out.println("  dialog: " + shadowOf(alert).getTitle() + " | " + shadowOf(alert).getMessage() + " | "
							+ button(alert, AlertDialog.BUTTON_POSITIVE) + button(alert, AlertDialog.BUTTON_NEUTRAL) + button(alert, AlertDialog.BUTTON_NEGATIVE));
				}
			for (; hitCount < hits.size(); hitCount++)
				System.out.println("  analytics: " + hits.get(hitCount));
			// getNextStartedActivity removes each intent as it is read, so every start is printed
			// once.
			for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null;)
				System.out.println("  activity started: " + started);
			// Only changes are printed, compared against the visibility seen before the first
			// message.
			if (appButtons.getVisibility() != buttonsVisibility)
				System.out.println("  app buttons: " + ((buttonsVisibility = appButtons.getVisibility()) == View.VISIBLE ? "shown" : "hidden"));
		}
	}

	/**
	 * Buttons that are absent or have an empty label are left out of the printed line.
	 */
	private static String button(AlertDialog alert, int which) {
		return alert.getButton(which) != null && alert.getButton(which).getText().length() > 0 ? "[" + alert.getButton(which).getText() + "]" : "";
	}
}
