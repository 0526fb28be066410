/*
 * Stand-in for the appcompat library's AppCompatActivity, which no registry reached here serves:
 * support-v4's FragmentActivity with the framework's action bar as the support action bar.
 */
package android.support.v7.app;

import android.app.ActionBar;
import android.support.v4.app.FragmentActivity;

public class AppCompatActivity extends FragmentActivity {

	public ActionBar getSupportActionBar() {
		return getActionBar();
	}
}
