/*
 * Base for the app's screens that fixes the order of setup. onCreate runs the subclass's
 * setContentView() hook first and only then configures the support action bar: it hides the bar
 * when isToolbarEnabled is false, and otherwise shows an Up arrow when isParentReachable holds.
 * Subclasses can answer isParentReachable through ParentActivityChecker, which reads the same
 * getParentClassNamesArray entry that a home press later starts. onPostCreate passes the theme's
 * primary colour to onToolbarSwatchReady, an empty hook that subclasses override to colour their
 * own views.
 */
package com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The screens' base: it sets the screen's layout through the setContentView() hook, shows the
 * toolbar with the screen's title, and goes Up to the screen's parent when it can be reached.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/**
	 * Whether a screen's parent can be reached: it is an activity of this app.
	 */
	static class ParentActivityChecker {
		ParentActivityChecker() {
		}

		/** True when the screen's first parent class is declared in the app; themeName names its navigation style. */
		boolean isReachable(Context context, String themeName) {
			// Only an AndromoActivity can report parent class names, so any other context is
			// treated as having no reachable parent.
			if (!(context instanceof AndromoActivity)) {
				return false;
			}
			String[] parents = ((AndromoActivity) context).getParentClassNamesArray();
			if (parents == null || parents.length == 0) {
				return false;
			}
			// Only the first class name is checked, the same one onOptionsItemSelected starts.
			// resolveActivity returns null when nothing installed matches it.
			Intent parent = new Intent().setClassName(context, parents[0]);
			return context.getPackageManager().resolveActivity(parent, PackageManager.MATCH_DEFAULT_ONLY) != null;
		}
	}

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean getHandleCustomWindowColor();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();

	/** Sets the screen's layout. */
	protected abstract void setContentView();

	public abstract String[] getParentClassNamesArray();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			if (isToolbarEnabled()) {
				// The arrow appears only for a resolvable parent, so the home item handled in
				// onOptionsItemSelected is offered only when it can be acted on.
				actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
			} else {
				actionBar.hide();
			}
		}
	}

	/** Once the screen has its views, it gets the toolbar's colour; -1 asks it to take its text colour from the theme. */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		onToolbarSwatchReady(ThemeUtils.getColorAttribute(this, R.attr.colorPrimary), -1);
	}

	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
	}

	public void onDelayedAdLoad() {
	}

	public void setToolbarTitle(int resId) {
		setTitle(resId);
	}

	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean detail) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home && isParentReachable()) {
			// Index 0 is read without a length check. It relies on isParentReachable having
			// returned true, which through ParentActivityChecker means the array is non-empty.
			// CLEAR_TOP brings back an existing parent in the task instead of stacking a new copy.
			startActivity(new Intent().setClassName(this, getParentClassNamesArray()[0])
					.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
