/*
 * Tests PermissionManager and MainActivity's permission helpers. checkPermission returns
 * "code&granted" at once; when some permissions are missing, it requests only those and later
 * sends the answer to the given Unity object. JudgeHaspermission checks a named permission group
 * and calls the success or fail method by name. Robolectric records the last permission request,
 * and the tests answer it by calling onRequestPermissionsResult themselves.
 */
package com.RenvoZa.Rummy;

import static com.RenvoZa.Rummy.TestSupport.unityMessages;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PermissionsTest {
    private static final String SEND_SMS = "android.permission.SEND_SMS";
    private static final String READ_SMS = "android.permission.READ_SMS";
    /**
     * 0 and -1 are the values of PackageManager.PERMISSION_GRANTED and PERMISSION_DENIED.
     */
    private static final int GRANTED = 0;
    private static final int DENIED = -1;
    private Application app;
    private MainActivity activity;
    private PermissionManager permissions;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        permissions = (PermissionManager) activity.GetPermissionInstance();
    }

    private ShadowActivity.PermissionsRequest lastRequest() {
        return shadowOf(activity).getLastRequestedPermission();
    }

    @Test
    public void checkPermissionAsksForMissingOnesAndForwardsTheAnswer() {
        shadowOf(app).grantPermissions(SEND_SMS);
        assertEquals("7&true", permissions.checkPermission("Perm", 7, new String[] {SEND_SMS}));
        // With everything already granted, no prompt is made.
        assertNull(lastRequest());

        assertEquals("8&false", permissions.checkPermission("Perm", 8, new String[] {SEND_SMS, READ_SMS}));
        assertEquals(8, lastRequest().requestCode);
        // Only the missing READ_SMS is requested; the granted SEND_SMS is left out.
        assertArrayEquals(new String[] {READ_SMS}, lastRequest().requestedPermissions);
        // Each answer for code 8 is forwarded, so two answers give two messages, true only for the
        // granted one.
        activity.onRequestPermissionsResult(8, new String[] {READ_SMS}, new int[] {GRANTED});
        activity.onRequestPermissionsResult(8, new String[] {READ_SMS}, new int[] {DENIED});
        assertEquals(List.of("Perm.RequestPermissionsResult: 8&true", "Perm.RequestPermissionsResult: 8&false"), unityMessages());
    }

    @Test
    public void checkPermissionIgnoresUnissuedCodesAndMissingPermissions() {
        // A code checkPermission never issued sends nothing to the game.
        activity.onRequestPermissionsResult(4242, new String[] {READ_SMS}, new int[] {GRANTED});
        assertEquals(List.of(), unityMessages());
        // Null and empty arrays both return an empty string instead of a code&result pair.
        assertEquals("", permissions.checkPermission("Perm", 9, null));
        assertEquals("", permissions.checkPermission("Perm", 9, new String[0]));
    }

    @Test
    public void judgeHasPermissionCallsSuccessWhenGranted() {
        shadowOf(app).grantPermissions(activity.getPermissions("SMS"));
        // With the whole SMS group granted, the success method is called with 0 and no prompt is
        // made.
        activity.JudgeHaspermission("Ctrl", "OnOk", "OnFail", "SMS");
        assertEquals(List.of("Ctrl.OnOk: 0"), unityMessages());
    }

    @Test
    public void judgeHasPermissionAsksThenCallsSuccessOrFailFromTheAnswer() {
        String[] storage = activity.getPermissions("EXTERNAL_STORAGE");
        activity.JudgeHaspermission("Ctrl", "OnOk", "OnFail", "EXTERNAL_STORAGE");
        assertEquals(10002, lastRequest().requestCode);
        assertArrayEquals(storage, lastRequest().requestedPermissions);
        // All three granted calls OnOk with 0; one denied calls OnFail with 1.
        activity.onRequestPermissionsResult(10002, storage, new int[] {GRANTED, GRANTED, GRANTED});
        activity.onRequestPermissionsResult(10002, storage, new int[] {GRANTED, DENIED, GRANTED});
        assertEquals(List.of("Ctrl.OnOk: 0", "Ctrl.OnFail: 1"), unityMessages());
    }

    @Test
    public void judgeHasPermissionIgnoresUnknownNames() {
        // A group name getPermissions does not know requests nothing and calls neither method.
        activity.JudgeHaspermission("Ctrl", "OnOk", "OnFail", "CAMERA");
        assertNull(lastRequest());
        assertEquals(List.of(), unityMessages());
    }

    @Test
    public void checkPaymentSmsPermissionAsksForSmsGroupWhenMissing() {
        // With SEND_SMS missing, this returns false and requests the whole SMS group under code
        // 10003.
        assertFalse(activity.checkPaymentSMSPermission());
        assertEquals(10003, lastRequest().requestCode);
        assertArrayEquals(activity.getPermissions("SMS"), lastRequest().requestedPermissions);
        shadowOf(app).grantPermissions(SEND_SMS);
        // SEND_SMS alone makes this true, although the rest of the SMS group is still not granted.
        assertTrue(activity.checkPaymentSMSPermission());
    }

    @Test
    public void getPermissionsListsEachGroup() {
        // ALL is the storage pair followed by the four SMS permissions; READ_PHONE_STATE, listed
        // only under EXTERNAL_STORAGE, is not in it.
        assertArrayEquals(new String[] {"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE",
                SEND_SMS, "android.permission.RECEIVE_SMS", READ_SMS, "android.permission.RECEIVE_MMS"}, activity.getPermissions("ALL"));
        assertArrayEquals(new String[] {SEND_SMS, "android.permission.RECEIVE_SMS", READ_SMS, "android.permission.RECEIVE_MMS"},
                activity.getPermissions("SMS"));
        assertArrayEquals(new String[] {"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.READ_PHONE_STATE"}, activity.getPermissions("EXTERNAL_STORAGE"));
        // An unknown name gives an empty array, not null.
        assertArrayEquals(new String[0], activity.getPermissions("CAMERA"));
    }
}
