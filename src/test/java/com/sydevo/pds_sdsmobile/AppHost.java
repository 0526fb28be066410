package com.sydevo.pds_sdsmobile;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's start here: MainActivity launched in Robolectric, its host, against the web service
 * stand-in, printing what the screen shows; with -Dcode=CODE it then searches that code.
 * mvn -q test -Dtest=AppHost [-Dcode=ABCDE12345]
 */
public class AppHost extends AppRunner {

	@Test
	public void start() {
		show(activity.getWindow().getDecorView());
		String code = System.getProperty("code");
		if (code != null) {
			openProduct(code);
			Dialog dialog = ShadowDialog.getLatestDialog();
			// An alert that isn't a progress dialog means the lookup ended in a message, so its
			// views are printed instead of the screen.
			show(dialogMessage() != null ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView());
		}
	}

	private void show(View view) {
		// A hidden view is skipped together with all its children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Empty texts are left out.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				show(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
