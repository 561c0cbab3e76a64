/*
 * Common base for the app's screens: onCreate lets the subclass set its layout and then makes the
 * layout's toolbar the action bar, and onPostCreate passes the theme's primary colour to the
 * screen and then calls the ad hook. Up navigation goes through ParentChecker.getParent, which
 * walks the subclass's parent class names and takes the first one the package manager knows.
 * onOptionsItemSelected then starts that screen with CLEAR_TOP and finishes this one. Subclasses
 * change this behaviour only by overriding the boolean hooks and getParentClassNamesArray.
 */
package com.jalnero.lovebird.ngetik.nekek;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. It sets the screen's layout through {@link #setContentView()},
 * puts up the toolbar with an Up button when a parent screen is reachable, and tells the screen
 * the toolbar colour once the screen is built.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Finds whether a screen has a parent it can go Up to: the first class of its
     * {@link #getParentClassNamesArray()} that is a screen of this app other than itself.
     */
    public static class ParentChecker {
        /**
         * @param style the navigation style of the app; this app has only "material"
         */
        public boolean isReachable(Activity activity, String style) {
            // The style argument is never read, so reachability depends only on getParent finding
            // a declared parent screen.
            return getParent(activity) != null;
        }

        static ComponentName getParent(Activity activity) {
            // Screens outside this base have no parent list, so they never get an Up target.
            if (!(activity instanceof AndromoActivity)) {
                return null;
            }
            String[] names = ((AndromoActivity) activity).getParentClassNamesArray();
            // A null array is treated as empty, so the loop does not run and the method returns
            // null.
            for (String name : names != null ? names : new String[0]) {
                ComponentName parent = new ComponentName(activity, name);
                // A screen that names itself is skipped, so Up never restarts the same screen.
                if (!parent.equals(activity.getComponentName())) {
                    try {
                        // The call is made only for its exception: a name not declared in the
                        // manifest throws NameNotFoundException and the loop moves on. Example:
                        // names {"A", "B"} with only B declared gives B's component.
                        activity.getPackageManager().getActivityInfo(parent, 0);
                        return parent;
                    } catch (PackageManager.NameNotFoundException ignored) {
                    }
                }
            }
            return null;
        }
    }

    /** Sets the screen's layout; called by {@link #onCreate(Bundle)}. */
    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must run before findViewById, because the toolbar exists only in the layout the
        // subclass sets here.
        setContentView();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // A layout without R.id.toolbar, or a subclass that disables the toolbar, skips the whole
        // block and the Up flag is not set.
        if (isToolbarEnabled() && toolbar != null) {
            setSupportActionBar(toolbar);
            // isParentReachable returns false in this base, so the Up arrow appears only when a
            // subclass overrides it.
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The screen's views exist now; the toolbar colour is the swatch for the screen's controls.
        int toolbarColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
        // setStatusBarColor exists only from API 21, so older devices keep the theme's status bar
        // even when a subclass asks for colouring.
        if (getHandleCustomWindowColor() && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(toolbarColor);
        }
        // Passing -1 as the second argument keeps the theme's text and icon colour on the toolbar.
        onToolbarSwatchReady(toolbarColor, -1);
        // The ad hook is called last, after the views exist and the colours are passed on.
        onDelayedAdLoad();
    }

    public void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * Gives the screen the toolbar's colours once it is built.
     *
     * @param backgroundRgb background colour, -1 for none
     * @param toolbarRgb    colour of the toolbar's text and icons, -1 to keep the theme's
     */
    protected void onToolbarSwatchReady(int backgroundRgb, int toolbarRgb) {
    }

    /** Called once the screen is built, when ads may load. */
    public void onDelayedAdLoad() {
    }

    /**
     * Completes the screen's options menu.
     *
     * @param addCommonItems whether to add the base's own items; this app has none
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            ComponentName parent = ParentChecker.getParent(this);
            // Detail screens skip the restart and only finish, which returns to the screen that
            // opened them. CLEAR_TOP closes any screens above the parent if the parent is already
            // in the task.
            if (!isDetailActivity() && parent != null) {
                startActivity(new Intent().setComponent(parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            }
            // finish runs on every Up press, with or without a parent, and returning true marks
            // the press as handled.
            finish();
            return true;
        }
        // Every item other than Up goes to the support library's handling.
        return super.onOptionsItemSelected(item);
    }

    /**
     * This only controls whether the Up arrow is shown. Pressing Up still resolves its target
     * through getParent.
     */
    protected boolean isParentReachable() {
        return false;
    }

    /** Whether the base colours the status bar with the toolbar colour. */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /** A detail screen goes Up by closing itself, back to the screen that opened it. */
    protected boolean isDetailActivity() {
        return false;
    }

    /** Class names of the screens this one may go Up to, in order of preference. */
    public String[] getParentClassNamesArray() {
        return null;
    }

    protected String getActivityTitleForAnalytics() {
        // When getTitle returns null, String.valueOf yields the text "null" instead of throwing.
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        // This is the simple name of the runtime subclass. For example, a screen class Foo gives
        // "Foo", not this base's name.
        return getClass().getSimpleName();
    }
}
