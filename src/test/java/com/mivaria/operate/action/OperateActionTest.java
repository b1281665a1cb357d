package com.mivaria.operate.action;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.mivaria.operate.TestBackend;
import com.mivaria.operate.provider.OperateProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Which vending app the SDK's intents go to. The vending apps are other programs: the test
 * registers them as installed packages that answer the route action.
 */
@RunWith(RobolectricTestRunner.class)
public class OperateActionTest {

    @Before
    public void setUp() throws Exception {
        TestBackend.start();
        PlatformHelper.foundVendingApp = false;
    }

    private static void installVendingApp(String pkg) throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionName = "1.3.0.0";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        ComponentName route = new ComponentName(pkg, pkg + ".RouteActivity");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(route);
        IntentFilter filter = new IntentFilter(PlatformHelper.ROUTE_ACTION);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(route, filter);
    }

    @Test
    public void vendingPackageRules() throws Exception {
        assertEquals(false, PlatformHelper.isVendingAppInstalled(true));
        installVendingApp("com.ssbq.vending.lite");
        assertEquals(true, PlatformHelper.isVendingAppInstalled(false));
        // a single vending app is named only when it is the one that ran the game
        assertEquals("", PlatformHelper.getVendingPackage());
        OperateProvider.getInstance().getRunParams().put(PlatformHelper.HOST_PACKAGE_KEY, "com.ssbq.vending.lite");
        assertEquals("com.ssbq.vending.lite", PlatformHelper.getVendingPackage());
        installVendingApp("com.ssbq.vending");
        assertEquals("com.ssbq.vending.lite", PlatformHelper.getVendingPackage());
        OperateProvider.getInstance().getRunParams().remove(PlatformHelper.HOST_PACKAGE_KEY);
        assertEquals("com.ssbq.vending", PlatformHelper.getVendingPackage());
    }
}
