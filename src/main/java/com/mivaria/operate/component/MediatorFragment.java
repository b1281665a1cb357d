package com.mivaria.operate.component;

import android.app.Activity;
import android.support.v4.app.Fragment;

import com.mivaria.operate.api.TheeOptions;
import com.mivaria.operate.support.AlLog;

/**
 * A fragment without a view that stands between the SDK and another program: it starts the other
 * program for a result from its {@link OperateActivity} and closes that activity when done.
 */
public class MediatorFragment extends Fragment {

    /** The fragment that starts the other program and receives its result: this one. */
    public Fragment getMediator() {
        return this;
    }

    /** Closes the hosting activity, without a transition. */
    public void finish() {
        Activity activity = getActivity();
        if (activity != null) {
            activity.finish();
            activity.overridePendingTransition(0, 0);
        }
    }

    /** Told when the SDK is not in a state to do the fragment's work (not initialized, turned off). */
    public void onInvalidState(Activity activity, TheeOptions options) {
        AlLog.wtf("[%s] invalid state in %s, options: %s", getClass().getSimpleName(), activity, options);
    }
}
