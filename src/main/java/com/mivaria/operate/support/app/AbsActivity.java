package com.mivaria.operate.support.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.mivaria.operate.support.ActivityExt;

/**
 * Base of the SDK's own activities: an activity that shows one fragment, named together with its
 * arguments and the activity's theme by the {@link Launcher} that started it.
 */
public abstract class AbsActivity extends FragmentActivity {
    static final String KEY_FRAGMENT = "AbsActivity.fragment";
    static final String KEY_ARGS = "AbsActivity.args";
    static final String KEY_THEME = "AbsActivity.theme";
    static final String TAG_FRAGMENT = "AbsActivity.content";

    /** Starts {@code activityClass} from {@code activity}: {@code Launcher(a, c).fragment(f).start()}. */
    public static Launcher Launcher(Activity activity, Class<? extends AbsActivity> activityClass) {
        return new Launcher(activity, activityClass);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        int theme = getIntent().getIntExtra(KEY_THEME, 0);
        if (theme != 0) {
            setTheme(theme);
        }
        super.onCreate(savedInstanceState);
        String fragmentName = getIntent().getStringExtra(KEY_FRAGMENT);
        // After a restart the fragment manager brings the fragment back by itself.
        if (savedInstanceState == null && fragmentName != null) {
            Fragment fragment = Fragment.instantiate(this, fragmentName, getIntent().getBundleExtra(KEY_ARGS));
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, fragment, TAG_FRAGMENT)
                    .commit();
        }
    }

    /** An HTML page shown here handles back itself (page history first). */
    @Override
    public void onBackPressed() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(TAG_FRAGMENT);
        if (fragment instanceof HtmlFragment) {
            ((HtmlFragment) fragment).onBackPressed();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * What to show in an {@link AbsActivity} to start: the fragment, its arguments and the theme.
     */
    public static class Launcher {
        private final Activity activity;
        private final Class<? extends AbsActivity> activityClass;
        private final Bundle args = new Bundle();
        private Class<? extends Fragment> fragmentClass;
        private int theme;

        Launcher(Activity activity, Class<? extends AbsActivity> activityClass) {
            this.activity = activity;
            this.activityClass = activityClass;
        }

        /** The fragment to show (a public class with a public no-argument constructor). */
        public Launcher fragment(Class<? extends Fragment> fragmentClass) {
            this.fragmentClass = fragmentClass;
            return this;
        }

        /** A fragment argument. */
        public Launcher arg(String key, int value) {
            args.putInt(key, value);
            return this;
        }

        /** A fragment argument. */
        public Launcher arg(String key, Bundle value) {
            args.putBundle(key, value);
            return this;
        }

        Launcher args(Bundle values) {
            args.putAll(values);
            return this;
        }

        /** The activity's theme (a style id). */
        public Launcher theme(int theme) {
            this.theme = theme;
            return this;
        }

        /** Starts the activity, with the SDK's start animation. */
        public void start() {
            Intent intent = new Intent(activity, activityClass)
                    .putExtra(KEY_ARGS, args)
                    .putExtra(KEY_THEME, theme);
            if (fragmentClass != null) {
                intent.putExtra(KEY_FRAGMENT, fragmentClass.getName());
            }
            ActivityExt.start(activity, intent);
        }
    }
}
