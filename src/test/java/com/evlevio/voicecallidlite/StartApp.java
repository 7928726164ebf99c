/*
 * Launches the app's own launcher activity under Robolectric and prints its title, preference
 * tree, options menu and posted notifications to standard output. It asserts nothing, so it fails
 * only when the launch itself throws.
 */
package com.evlevio.voicecallidlite;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.view.Menu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start here, with Robolectric as its Android host: launches the manifest's
 * MAIN/LAUNCHER activity and prints its screen. Not part of the test run; start it with
 * mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The class comes from the component in the launcher intent, so whatever the manifest
		// declares is started; asSubclass throws if it is not an Activity.
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName())
				.asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

		System.out.println("== " + activity.getTitle() + " (" + launcher.getSimpleName() + ")");
		if (activity instanceof PreferenceActivity)
			print(((PreferenceActivity) activity).getPreferenceScreen(), "");
		// The loop guard lets the activity have no options menu at all.
		Menu menu = shadowOf(activity).getOptionsMenu();
		for (int i = 0; menu != null && i < menu.size(); i++)
			System.out.println("[menu] " + menu.getItem(i).getTitle());
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification n : shadowOf(nm).getAllNotifications())
			System.out.println("[notification] " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
					+ " - " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
	}

	/**
	 * Prints each preference, with its summary when it has one, and recurses into groups with two
	 * more spaces of indent, so categories and screens show their children nested.
	 */
	private static void print(PreferenceGroup group, String indent) {
		for (int i = 0; i < group.getPreferenceCount(); i++) {
			Preference p = group.getPreference(i);
			System.out.println(indent + p.getTitle() + (p.getSummary() == null ? "" : " : " + p.getSummary()));
			if (p instanceof PreferenceGroup)
				print((PreferenceGroup) p, indent + "  ");
		}
	}
}
