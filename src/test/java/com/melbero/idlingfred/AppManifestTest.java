/*
 * Checks the merged manifest as Robolectric loads it. The alarm intent that Notifier schedules
 * must resolve to exactly one declared broadcast receiver, which must be Notifier itself. Each
 * C2D_MESSAGE permission named by the app's generated Manifest class and by those of the bundled
 * SDKs must be declared with signature protection and must also be requested by the package
 * com.melbero.idlingfred.
 */
package com.melbero.idlingfred;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.content.pm.ResolveInfo;
import com.melbero.utils.notifications.Notifier;
import com.unity3d.player.UnityPlayerActivity;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppManifestTest {
    @Test
    public void scheduledIntentResolvesToTheDeclaredNotifierReceiver() {
        // setup() runs the activity through create, which sets UnityPlayer.currentActivity before
        // any notification is scheduled.
        Activity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        Notifier.sendNotification("Chest", "Reward", "Open your chest", 60, 1, "app_icon", "app_icon", 1);

        AlarmManager alarms = (AlarmManager) activity.getSystemService(Activity.ALARM_SERVICE);
        Intent scheduled = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        // Resolves the intent against the declared receivers. A size of exactly one rules out both
        // a missing and a doubled declaration.
        List<ResolveInfo> receivers = activity.getPackageManager().queryBroadcastReceivers(scheduled, 0);
        assertEquals(1, receivers.size());
        assertEquals(Notifier.class.getName(), receivers.get(0).activityInfo.name);
    }

    @Test
    public void manifestClassesNameTheDeclaredAndUsedC2dMessagePermission() throws Exception {
        PackageManager packages = RuntimeEnvironment.getApplication().getPackageManager();
        // Each name is checked on its own, so equal names coming from several classes simply pass
        // as one permission.
        String[] names = {
            Manifest.permission.C2D_MESSAGE,
            com.fyber.mediation.adcolony.Manifest.permission.C2D_MESSAGE,
            com.fyber.mediation.chartboost.Manifest.permission.C2D_MESSAGE,
            com.fyber.mediation.tapjoy.Manifest.permission.C2D_MESSAGE,
            com.fyber.mediation.unityads.Manifest.permission.C2D_MESSAGE,
            com.heyzap.sdk.Manifest.permission.C2D_MESSAGE,
        };
        // GET_PERMISSIONS is needed for requestedPermissions to be filled in.
        PackageInfo app = packages.getPackageInfo("com.melbero.idlingfred", PackageManager.GET_PERMISSIONS);
        for (String name : names) {
            PermissionInfo declared = packages.getPermissionInfo(name, 0);
            // getProtection drops the protection flags, so only the base level is compared.
            assertEquals(PermissionInfo.PROTECTION_SIGNATURE, declared.getProtection());
            // Passing the name as the message shows which permission is missing from the requested
            // list.
            assertTrue(name, Arrays.asList(app.requestedPermissions).contains(name));
        }
    }
}
