/*
 * Robolectric tests on the PhoneTest harness covering start-up and the USB/WIFI connection model.
 * The first test checks that start-up leaves a local storage folder, a registered
 * FileService.WifiReceiver and four permissions granted, and that a permission broadcast then asks
 * only for the denied one. The second checks that a USB unplug after a WIFI command reports one
 * disconnect and sets the model back to USB.
 */
package com.quameria.phonehelper;

import static android.Manifest.permission.READ_CALL_LOG;
import static android.Manifest.permission.READ_CONTACTS;
import static android.Manifest.permission.READ_SMS;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.quameria.phonehelper.permission.PermissionUtil;
import com.quameria.phonehelper.service.FileService;
import com.quameria.phonehelper.utils.StorageUtil;

import java.util.List;

import org.junit.Test;

public class StartTest extends PhoneTest {

    @Test
    public void launcherStartsFileServiceWhichHasTheMissingPermissionsAskedFor() throws Exception {
        // An empty name gives the local storage root, which must already be a folder once the app
        // has started.
        assertTrue(StorageUtil.getLocalFile("").isDirectory());
        assertTrue(shadowOf(app).getRegisteredReceivers().stream()
                .anyMatch(wrapper -> wrapper.broadcastReceiver instanceof FileService.WifiReceiver));
        assertTrue(PermissionUtil.hasPermission(app, new String[]{WRITE_EXTERNAL_STORAGE, READ_SMS, READ_CONTACTS, READ_CALL_LOG}));

        device.userGrants = false;
        // Only READ_CONTACTS is denied, so the request triggered by action.permiss is expected to
        // name that one permission and none of the three still granted.
        shadowOf(app).denyPermissions(READ_CONTACTS);
        shell("am broadcast -a action.permiss");
        assertArrayEquals(new String[]{READ_CONTACTS}, shadowOf(device.activity.get()).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void usbUnpluggedAfterAUsbCommandSendsDisconnectAndBackToUsb() throws Exception {
        shell("am broadcast -a action.apps.info");
        // The WIFI model arrives as a string extra on action.permiss.write, and the assertion
        // shows FileService keeps it in the static connectModel.
        shell("am broadcast -a action.permiss.write --es model WIFI");
        assertEquals("WIFI", FileService.connectModel);

        // Unplugging (connected false) is expected to yield exactly one action.connect.status
        // broadcast with status disconnect and to put connectModel back to USB.
        shell("am broadcast -a android.hardware.usb.action.USB_STATE --ez connected false");
        List<Intent> status = broadcasts("action.connect.status");
        assertEquals(1, status.size());
        assertEquals("disconnect", status.get(0).getStringExtra("status"));
        assertEquals("USB", FileService.connectModel);

        // A second unplug while already on USB is expected to add no status broadcast, so the
        // count stays 1.
        shell("am broadcast -a android.hardware.usb.action.USB_STATE --ez connected false");
        assertEquals(1, broadcasts("action.connect.status").size());
    }
}
