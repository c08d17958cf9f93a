/*
 * Finds the launcher intent in the package manager, builds the activity it names and walks that
 * activity's view tree depth first. Only views that are shown get printed: image buttons by
 * content description, text views by their text, and the children of any other group in order. A
 * hidden group skips its whole subtree. The latest toast text is printed last.
 */
package com.gallavo.android.refind;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start in its host: opens the activity that the launcher opens and prints what its
 * first screen shows. The README's start command runs it; the test run leaves it out.
 */
public class Start extends RefindTestBase {
	@Test
	public void start() throws Exception {
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		// asSubclass throws ClassCastException when the launcher names a class that is not an
		// Activity.
		Activity activity = Robolectric.buildActivity(Class.forName(launcher.getComponent().getClassName())
				.asSubclass(Activity.class), launcher).setup().get();
		System.out.println("== " + activity.getClass().getSimpleName() + " shows:");
		print(activity.getWindow().getDecorView());
		System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
	}

	static void print(View view) {
		if (!view.isShown())
			return;
		// A view of any other kind, such as a plain ImageView, prints nothing.
		if (view instanceof ImageButton)
			System.out.println("button: " + view.getContentDescription());
		else if (view instanceof TextView)
			System.out.println("text: " + ((TextView) view).getText());
		else if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
	}
}
