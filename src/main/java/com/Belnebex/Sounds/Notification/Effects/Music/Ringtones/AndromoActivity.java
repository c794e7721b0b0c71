package com.Belnebex.Sounds.Notification.Effects.Music.Ringtones;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the layout through the setContentView() hook, makes the
 * layout's Toolbar the action bar and hands the subclass its colours and the delayed ad load.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    private static final String TAG = "AndromoActivity";

    /**
     * How long after creation onDelayedAdLoad runs, so the ad does not hold up the first frame.
     */
    private static final long AD_LOAD_DELAY_MILLIS = 1000;

    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public final void run() {
            if (!isFinishing()) {
                onDelayedAdLoad();
            }
        }
    };

    /**
     * Sets the activity's layout; called first thing in onCreate.
     */
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /**
     * True when the base should colour the status bar from the toolbar.
     */
    protected abstract boolean getHandleCustomWindowColor();

    /**
     * Class names, relative to the package, among which this activity's parent is looked up.
     */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /**
     * Called with the toolbar's background and title colours, -1 for a colour it has not got.
     */
    protected void onToolbarSwatchReady(int titleTextColor, int bodyTextColor) {
    }

    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
                }
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        int backgroundColor = -1;
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null && toolbar.getBackground() instanceof ColorDrawable) {
            backgroundColor = ((ColorDrawable) toolbar.getBackground()).getColor();
            if (getHandleCustomWindowColor()) {
                getWindow().setStatusBarColor(backgroundColor);
            }
        }
        onToolbarSwatchReady(backgroundColor, -1);
        getWindow().getDecorView().postDelayed(delayedAdLoad, AD_LOAD_DELAY_MILLIS);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // There is no analytics service in this app: the screen view only goes to the log.
        Log.d(TAG, "Screen view: " + getActivityTypeForAnalytics() + " " + getActivityTitleForAnalytics());
    }

    @Override
    protected void onDestroy() {
        getWindow().getDecorView().removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    protected void setToolbarTitle(int titleResId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleResId);
        } else {
            setTitle(titleResId);
        }
    }

    /**
     * Finishes a menu the subclass has inflated. Unless keepIconColors is set, the icons are
     * tinted with the toolbar theme's text colour so they read on the toolbar.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean keepIconColors) {
        if (!keepIconColors) {
            int theme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (theme != 0) {
                int color = ThemeUtils.getTextColor(ThemeUtils.wrapTheme(this, theme));
                for (int i = 0; i < menu.size(); i++) {
                    Drawable icon = menu.getItem(i).getIcon();
                    if (icon != null) {
                        icon.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    }
                }
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public static class ParentChecker {

        /**
         * True when the activity names a parent activity in the manifest and that parent is one
         * of the classes its getParentClassNamesArray (by default R.array.activity_000_classes)
         * lists, so Up can navigate to it. The navigation style is recorded for the log only.
         */
        public static boolean isReachable(Activity activity, String navigationStyle) {
            String parent = NavUtils.getParentActivityName(activity);
            if (parent == null) {
                return false;
            }
            String[] classNames = activity instanceof AndromoActivity
                    ? ((AndromoActivity) activity).getParentClassNamesArray()
                    : activity.getResources().getStringArray(R.array.activity_000_classes);
            String classNameBase = activity.getPackageName() + ".";
            for (String className : classNames) {
                if (parent.equals(classNameBase + className)) {
                    Log.d(TAG, "Parent " + parent + " reachable (" + navigationStyle + ")");
                    return true;
                }
            }
            return false;
        }
    }
}
