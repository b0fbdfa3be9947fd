/*
 * Drives the retailer list screen under Robolectric and checks listing, search, the add, edit,
 * details, key and status dialogs, and the move to a retailer's devices. Each test starts with
 * open, which signs in and waits until the list holds the two retailers the tests rely on, Ram
 * Mobiles and Shree Electronics. The helpers then find the list, lay it out, pick a row by shop
 * name, long-click it and click an action in the dialog that appears. Every lookup goes to the
 * latest dialog, so each step needs the dialog it works on to be the one most recently shown.
 * Result messages are checked through the latest toast, and counts and balances through the list
 * adapter and the server field from AppTest.
 */
package com.fendeno.emilocker.distributor.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fendeno.emilocker.distributor.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class MyRetailersActivityTest extends AppTest {

    /**
     * Signs in before the activity is built so that its first load is authorised. It returns only
     * once the adapter reports two items, so every test begins from a loaded list; any extras in
     * the intent reach the activity when it is created.
     */
    private static MyRetailersActivity open(Intent intent) {
        login();
        MyRetailersActivity a = Robolectric.buildActivity(MyRetailersActivity.class, intent).setup().get();
        await(() -> list(a).getAdapter().getItemCount() == 2);
        return a;
    }

    private static RecyclerView list(MyRetailersActivity a) {
        // Assumes the list is a direct child of the layout's root view, which is the first child
        // of the content frame; a list nested deeper is not found, and null is returned, so
        // callers then fail on a null list.
        ViewGroup root = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < root.getChildCount(); i++) {
            if (root.getChildAt(i) instanceof RecyclerView) return (RecyclerView) root.getChildAt(i);
        }
        return null;
    }

    /** The laid-out row showing this shop. */
    private static View row(MyRetailersActivity a, String shop) {
        RecyclerView list = list(a);
        // A RecyclerView has no child views until it is measured and laid out, so each call forces
        // a 1080 by 1920 pass; only rows that fit in that height can be found, not every item in
        // the adapter.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (find(list.getChildAt(i), shop) != null) return list.getChildAt(i);
        }
        return null;
    }

    /**
     * Searches only the most recently shown dialog, so once a new dialog opens, the older one's
     * views can no longer be reached this way; the result is null when the label is absent.
     */
    private static View inDialog(String label) {
        return find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), label);
    }

    /**
     * A long click on the row is expected to open the action dialog, and the entry with the given
     * label is then clicked; either step fails on null if the row or the action is missing.
     */
    private static void menu(MyRetailersActivity a, String shop, String action) {
        row(a, shop).performLongClick();
        inDialog(action).performClick();
    }

    /**
     * Compares the whole text of the latest toast, so a message with extra words never matches.
     */
    private static void toast(String text) {
        await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * The search box is found by the string it shows rather than by an id.
     */
    private static void search(MyRetailersActivity a, String query) {
        ((EditText) find(a.findViewById(android.R.id.content), "Search dealer or mobile")).setText(query);
    }

    @Test
    public void retailersAreListedSearchedAndTabbed() {
        MyRetailersActivity a = open(new Intent());
        // The empty state is taken as the parent of its message, so the visibility checks below
        // cover the whole empty block; it must be hidden while rows exist.
        View empty = (View) find(a.findViewById(android.R.id.content), "No retailers yet").getParent();
        assertEquals("My Retailers", text(a, R.id.banner_title));
        // Ram Mobiles is expected to show 5 keys and a call button, and Shree Electronics an edit
        // button; the block and activate test later checks that these buttons change places.
        assertEquals("Keys: 5", ((TextView) row(a, "Ram Mobiles").findViewById(R.id.tvKeys)).getText().toString());
        assertTrue(shown(row(a, "Ram Mobiles").findViewById(R.id.btnCall)));
        assertTrue(shown(row(a, "Shree Electronics").findViewById(R.id.btnEdit)));
        assertFalse(shown(empty));
        // A two-word query is expected to leave exactly one retailer.
        search(a, "mobiles raj");
        assertEquals(1, list(a).getAdapter().getItemCount());
        // A partial mobile number also filters: 99887 is expected to match only Shree Electronics.
        search(a, "99887");
        assertNotNull(row(a, "Shree Electronics"));
        assertEquals(1, list(a).getAdapter().getItemCount());
        // With no match the adapter is empty and the empty block is shown again.
        search(a, "nobody");
        assertEquals(0, list(a).getAdapter().getItemCount());
        assertTrue(shown(empty));

        // The account entry starts MainScreenActivity with open_profile set to true, while the
        // dashboard entry starts an activity without that extra.
        a.findViewById(R.id.menu_account).performClick();
        Intent profile = shadowOf(a).getNextStartedActivity();
        assertEquals(MainScreenActivity.class.getName(), profile.getComponent().getClassName());
        assertTrue(profile.getBooleanExtra("open_profile", false));
        a.findViewById(R.id.menu_dashboard).performClick();
        assertFalse(shadowOf(a).getNextStartedActivity().hasExtra("open_profile"));
    }

    @Test
    public void addRetailerChecksTheFormAndReloadsTheList() {
        // The open_add extra makes the create dialog appear by itself after the list loads, with
        // no menu click.
        MyRetailersActivity a = open(new Intent().putExtra("open_add", true));
        await(() -> inDialog("Create retailer") != null);
        inDialog("Create retailer").performClick();
        // Submitting the empty form is refused before any other field is checked.
        toast("First name & mobile required");
        ((EditText) inDialog("First name*")).setText("Kiran");
        ((EditText) inDialog("Mobile* (10-digit)")).setText("9001112223");
        ((EditText) inDialog("Password* (min 4)")).setText(" ab ");
        // " ab " is four characters long but only two after trimming, so this refusal requires the
        // password length to be counted on the trimmed text.
        inDialog("Create retailer").performClick();
        toast("Set a password (min 4)");
        ((EditText) inDialog("Shop name")).setText("Kiran Telecom");
        ((EditText) inDialog("Password* (min 4)")).setText("pass1");
        // The spinners are found as siblings of the shop name field, in layout order: the first is
        // taken as the state and any later one as the district.
        ViewGroup form = (ViewGroup) inDialog("Shop name").getParent();
        Spinner state = null;
        Spinner district = null;
        for (int i = 0; i < form.getChildCount(); i++) {
            if (form.getChildAt(i) instanceof Spinner) {
                if (state == null) state = (Spinner) form.getChildAt(i); else district = (Spinner) form.getChildAt(i);
            }
        }
        // Copies into new locals because a lambda can only use effectively final variables, and
        // state and district are reassigned in the loop.
        Spinner s = state;
        Spinner d = district;
        // The state list arrives asynchronously; three entries are expected, and position 2 is the
        // state that the details dialog later shows as Rajasthan.
        await(() -> s.getAdapter() != null && s.getAdapter().getCount() == 3);
        s.setSelection(2);
        // Choosing the state reloads the district spinner; two entries are expected, with Udaipur
        // at position 1, which is then selected.
        await(() -> d.getAdapter().getCount() == 2 && "Udaipur".equals(d.getAdapter().getItem(1).toString()));
        d.setSelection(1);
        idle();
        inDialog("Create retailer").performClick();
        // A successful create shows a confirmation that names the first name; its View retailers
        // button reloads the list, which then holds three rows.
        await(() -> inDialog("Kiran is now in your network.") != null);
        inDialog("View retailers").performClick();
        await(() -> list(a).getAdapter().getItemCount() == 3);
        // The details dialog must show the chosen district and state names, so the test checks
        // that the spinner choices reached the saved retailer.
        menu(a, "Kiran Telecom", "View details");
        assertNotNull(inDialog("Udaipur"));
        assertNotNull(inDialog("Rajasthan"));
    }

    @Test
    public void editRetailerSavesAndReloads() {
        MyRetailersActivity a = open(new Intent());
        // The edit dialog is expected to fill in the current shop name, and the test finds the
        // field by that text.
        menu(a, "Ram Mobiles", "Edit details");
        ((EditText) inDialog("Ram Mobiles")).setText("Ram Mobile World");
        inDialog("Save changes").performClick();
        toast("Retailer updated");
        // The new name has to appear in a row, so saving must also reload the list and not only
        // show the toast.
        await(() -> row(a, "Ram Mobile World") != null);
    }

    @Test
    public void detailsShowKeyTotals() {
        MyRetailersActivity a = open(new Intent());
        menu(a, "Ram Mobiles", "View details");
        // The expected totals for Ram Mobiles agree with each other: 8 total keys = 3 used + 5
        // balance, the same 5 the row shows as Keys.
        assertEquals("8", value("Total keys"));
        assertEquals("3", value("Used keys"));
        assertEquals("5", value("Key balance"));
        assertEquals("3", value("Expert key balance"));
        assertEquals("Active", value("Status"));
        assertEquals("Asha Mehta", value("Distributor name"));
    }

    /**
     * Assumes each details line keeps its label as the first child and its value as the second
     * child of one parent group.
     */
    private static String value(String label) {
        ViewGroup row = (ViewGroup) inDialog(label).getParent();
        return ((TextView) row.getChildAt(1)).getText().toString();
    }

    @Test
    public void keysAreAddedAndReclaimed() {
        MyRetailersActivity a = open(new Intent());
        menu(a, "Ram Mobiles", "Add keys");
        ((EditText) inDialog("Number of keys")).setText("0");
        // A zero count is refused with "Enter a number". This differs from StubServer's "Enter a
        // number of keys" reply, so it must come from the app's own check before any request.
        inDialog("Add keys").performClick();
        toast("Enter a number");
        ((EditText) inDialog("Number of keys")).setText("3");
        ((EditText) inDialog("Price per key (₹)")).setText("450");
        // Worked numbers: the row goes from 5 to 5 + 3 = 8 keys, and the distributor is then
        // expected to hold 47 keys, so it held 50 before.
        inDialog("Add keys").performClick();
        toast("3 keys added to Ram Mobiles");
        await(() -> find(row(a, "Ram Mobiles"), "Keys: 8") != null);
        assertEquals(47, server.distributorKeys("9876543210"));

        // The reclaim dialog reuses the count field but has no price field.
        menu(a, "Ram Mobiles", "Reclaim keys");
        assertNull(inDialog("Price per key (₹)"));
        ((EditText) inDialog("Number of keys")).setText("9");
        // Asking for 9 when the retailer holds 8 is refused, and the message names the 8 the
        // retailer holds, as the withdraw reply in StubServer does.
        inDialog("Withdraw keys").performClick();
        toast("The retailer holds only 8 keys");
        menu(a, "Ram Mobiles", "Reclaim keys");
        ((EditText) inDialog("Number of keys")).setText("2");
        // Reclaiming 2 leaves 8 - 2 = 6 keys on the row and gives them back to the distributor: 47
        // + 2 = 49.
        inDialog("Withdraw keys").performClick();
        toast("2 keys reclaimed");
        await(() -> find(row(a, "Ram Mobiles"), "Keys: 6") != null);
        assertEquals(49, server.distributorKeys("9876543210"));
    }

    @Test
    public void retailersAreBlockedAndActivated() {
        MyRetailersActivity a = open(new Intent());
        // No count or confirmation is entered, so the block must take effect straight from the
        // menu entry.
        menu(a, "Ram Mobiles", "Block retailer");
        toast("Retailer blocked");
        // After the block, Ram Mobiles' row must show btnEdit, and after the activation, Shree
        // Electronics' row must show btnCall; the first test sees the opposite before these
        // changes.
        await(() -> shown(row(a, "Ram Mobiles").findViewById(R.id.btnEdit)));
        menu(a, "Shree Electronics", "Activate retailer");
        toast("Retailer activated");
        await(() -> shown(row(a, "Shree Electronics").findViewById(R.id.btnCall)));
    }

    @Test
    public void retailerRowOpensItsDevices() {
        MyRetailersActivity a = open(new Intent());
        // Enrols a device under retailer id 1 before Ram Mobiles' row is clicked, so the devices
        // screen can include it in its first load.
        server.addDevice(1, "0", "Nokia G42");
        row(a, "Ram Mobiles").performClick();
        // Robolectric records started intents without launching them, so the recorded intent is
        // used to build DevicesActivity by hand.
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals("Ram Mobiles", intent.getStringExtra("retailer_name"));
        DevicesActivity devices = Robolectric.buildActivity(DevicesActivity.class, intent).setup().get();
        View content = devices.findViewById(android.R.id.content);
        await(() -> find(content, "Customer ID 42") != null);
        assertNotNull(find(content, "Unassigned"));
        assertEquals("Ram Mobiles", text(devices, R.id.banner_title));

        // Shree Electronics has no devices, so its devices screen must show the empty message.
        row(a, "Shree Electronics").performClick();
        DevicesActivity none = Robolectric.buildActivity(DevicesActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
        await(() -> find(none.findViewById(android.R.id.content), "No devices enrolled yet.") != null);
    }
}
