package com.mivaria.operate.component;

import com.mivaria.operate.support.app.AbsActivity;

/**
 * The SDK's own activity: shows the one fragment that its {@link AbsActivity.Launcher} names (web
 * pages, the photo chooser, the cloud route call, the vending-app login).
 */
public class OperateActivity extends AbsActivity {
}
