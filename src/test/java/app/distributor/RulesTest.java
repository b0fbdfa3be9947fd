/*
 * Robolectric tests that call static rule helpers directly with literal inputs, without the stub
 * server. They cover the customer id label, the update action chosen from minimum and latest
 * versions, where force_update is parsed from in the config JSON, and the registration phone and
 * password checks.
 */
package app.distributor;

import static org.junit.Assert.*;

import com.fendeno.emilocker.distributor.activity.RegisterDistributor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules that the screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void customerIdLabelDropsTheOffsetAndRejectsNonIds() {
        // Surrounding spaces are trimmed and 10000000 is taken off: " 10000042 " gives 42, and
        // 10000000 itself gives 0.
        assertEquals("Customer ID 42", CustomerIdFormatter.formatCustomerLabel(" 10000042 "));
        assertEquals("Customer ID 0", CustomerIdFormatter.formatCustomerLabel("10000000"));
        // A number below 10000000 is shown unchanged.
        assertEquals("Customer ID 9999999", CustomerIdFormatter.formatCustomerLabel("9999999"));
        // Null, blank, zero, negative, non-digit input and a 20-digit number, which is past the
        // long range, all label as Unassigned.
        for (String bad : new String[]{null, " ", "0", "-5", "12a", "99999999999999999999"}) {
            assertEquals("Unassigned", CustomerIdFormatter.formatCustomerLabel(bad));
        }
    }

    @Test
    public void updateActionFollowsMinimumAndLatestVersions() {
        AppConfig.ForceUpdateInfo f = new AppConfig.ForceUpdateInfo(90, 110, "", "");
        // With minimum 90 and latest 110, version 89 is blocked, 90 is nagged and 110 gets
        // nothing.
        assertEquals(UpdateChecker.UpdateAction.BLOCK, UpdateChecker.getUpdateAction(89, f));
        assertEquals(UpdateChecker.UpdateAction.NAG, UpdateChecker.getUpdateAction(90, f));
        assertEquals(UpdateChecker.UpdateAction.NONE, UpdateChecker.getUpdateAction(110, f));
        // A latest of 0 turns the nag off, a minimum of 0 turns the block off, and null info means
        // no action.
        assertEquals(UpdateChecker.UpdateAction.NONE, UpdateChecker.getUpdateAction(100, new AppConfig.ForceUpdateInfo(90, 0, "", "")));
        assertEquals(UpdateChecker.UpdateAction.NONE, UpdateChecker.getUpdateAction(1, new AppConfig.ForceUpdateInfo(0, 110, "", "")));
        assertEquals(UpdateChecker.UpdateAction.NONE, UpdateChecker.getUpdateAction(1, null));
    }

    @Test
    public void forceUpdateIsReadFromTheTopLevelFirstThenSettings() {
        // The top-level block wins over settings: the result is 95, not 70. A quoted " 95 " with
        // spaces still parses.
        AppConfig.ForceUpdateInfo top = AppConfig.parseForceUpdate("{\"force_update\":{\"distributor\":{\"min_app_version\":\" 95 \"}},"
                + "\"settings\":{\"force_update\":{\"distributor\":{\"min_app_version\":70}}}}");
        assertEquals(95, top.minAppVersion);
        AppConfig.ForceUpdateInfo nested = AppConfig.parseForceUpdate("{\"settings\":{\"force_update\":{\"distributor\":"
                + "{\"latest_app_version\":120,\"min_app_version\":\"x\",\"update_url\":\"u\"}}}}");
        // Without a top-level block the settings path is used, and a non-numeric "x" reads as 0.
        assertEquals(0, nested.minAppVersion);
        assertEquals(120, nested.latestAppVersion);
        assertEquals("u", nested.updateUrl);
        // Only a distributor entry counts. A retailer-only block, an empty object and invalid JSON
        // all give null.
        assertNull(AppConfig.parseForceUpdate("{\"force_update\":{\"retailer\":{\"min_app_version\":95}}}"));
        assertNull(AppConfig.parseForceUpdate("{}"));
        assertNull(AppConfig.parseForceUpdate("not json"));
    }

    @Test
    public void registrationPhoneAndPasswordRules() {
        // Ten digits pass, while a string containing a space and an 11-digit number fail.
        assertTrue(RegisterDistributor.isValidPhone("9876543210"));
        assertFalse(RegisterDistributor.isValidPhone("98765 43210"));
        assertFalse(RegisterDistributor.isValidPhone("12345678901"));
        // "Ab1@" passes. Each failure differs from it: "ab1@" lacks an uppercase letter, "Abc@"
        // lacks a digit, "Ab12" lacks a symbol, "Ab1@ x" holds a space, and "A1@" is three
        // characters with no lowercase letter.
        assertTrue(RegisterDistributor.isStrongPassword("Ab1@"));
        assertFalse(RegisterDistributor.isStrongPassword("ab1@"));
        assertFalse(RegisterDistributor.isStrongPassword("Abc@"));
        assertFalse(RegisterDistributor.isStrongPassword("Ab12"));
        assertFalse(RegisterDistributor.isStrongPassword("Ab1@ x"));
        assertFalse(RegisterDistributor.isStrongPassword("A1@"));
    }
}
