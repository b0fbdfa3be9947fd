/*
 * Covers the key history report with its date filter and the list of signed-in devices with remote
 * logout. The report test reads the text of the one row, narrows the dates with the pickers until
 * nothing matches, and then clears the filter. The sessions test signs in a second time through
 * the API under another device label, so the account has two sessions. It then logs that session
 * out from the screen and checks that its token no longer gets data.
 */
package com.fendeno.emilocker.distributor.activity;

import static org.junit.Assert.*;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.fendeno.emilocker.distributor.R;
import com.fendeno.emilocker.distributor.api.RetrofitClient;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ReportsAndSessionsTest extends AppTest {

    /**
     * Opens the picker by clicking the button labelled with the given text and confirms a date.
     * The month is zero-based, as in DatePicker, so 1 means February.
     */
    private static void pick(ReportsActivity a, String button, int year, int month, int day) {
        find(a.findViewById(android.R.id.content), button).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void keyHistoryIsFilteredByDates() {
        login();
        ReportsActivity a = Robolectric.buildActivity(ReportsActivity.class).setup().get();
        View content = a.findViewById(android.R.id.content);
        // The list is taken as the fourth child of the root LinearLayout, so any change in the
        // order of the layout's children breaks this lookup.
        RecyclerView list = (RecyclerView) ((LinearLayout) ((ViewGroup) content).getChildAt(0)).getChildAt(3);
        await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1);
        assertEquals("Key History", text(a, R.id.banner_title));
        // measure(0, 0) passes an unspecified spec; the layout call that follows creates the rows,
        // so find can reach their text.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        // The one transfer is expected to be dated 2026-01-15, for 8 keys at ₹450.
        assertNotNull(find(list, "2026-01-15  ·  8 keys  ·  ₹450"));

        // The range is 1 February 2026 to 31 December 2026. The 15 January transfer falls before
        // it, so applying the filter leaves no rows, the adapter is dropped and the empty message
        // shows.
        pick(a, "From", 2026, 1, 1);
        pick(a, "To", 2026, 11, 31);
        find(content, "Apply").performClick();
        await(() -> list.getAdapter() == null && find(content, "No key transfers for this range.") != null);
        // The From button must show the chosen date as 2026-02-01.
        assertNotNull(find(content, "2026-02-01"));

        find(content, "Clear").performClick();
        // Clear brings back the full list and the buttons' plain From and To labels.
        await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1);
        assertNotNull(find(content, "From"));
        assertNotNull(find(content, "To"));
    }

    @Test
    public void otherDevicesAreListedAndLoggedOut() throws Exception {
        // Before login the sessions screen shows the sign-in message instead of a list.
        assertEquals("Please sign in again.",
                text(Robolectric.buildActivity(SessionsActivity.class).setup().get(), R.id.empty_view));
        login();
        // A second login under the device label Pixel 8 adds another session for the same account;
        // its token is kept so the logout can be checked later.
        String other = RetrofitClient.getInstance().getApi().login_distributor("9876543210", "Secret@1", "Pixel 8")
                .execute().body().getUser().get(0).getLoginToken();
        SessionsActivity a = Robolectric.buildActivity(SessionsActivity.class).setup().get();
        LinearLayout rows = a.findViewById(R.id.list_container);
        await(() -> rows.getChildCount() == 2);
        // The current device is listed first, marked as current and without a logout button; the
        // Pixel 8 row has a logout button and shows when it signed in.
        View mine = rows.getChildAt(0);
        assertEquals("Active now", ((TextView) mine.findViewById(R.id.session_meta)).getText().toString());
        assertTrue(shown(mine.findViewById(R.id.session_current)));
        assertFalse(shown(mine.findViewById(R.id.session_logout)));
        View pixel = rows.getChildAt(1);
        assertEquals("Pixel 8", ((TextView) pixel.findViewById(R.id.session_device)).getText().toString());
        assertTrue(((TextView) pixel.findViewById(R.id.session_meta)).getText().toString().startsWith("Signed in · "));

        pixel.findViewById(R.id.session_logout).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The logout goes through only after the confirm dialog's positive button is clicked; one
        // row then remains.
        await(() -> "Device logged out".equals(ShadowToast.getTextOfLatestToast()) && rows.getChildCount() == 1);
        // The logged-out token no longer gets a retailer list, so the session must be ended on the
        // server and not only removed from the screen.
        assertNull(RetrofitClient.getInstance().getApi().distributor_retailers(1, other).execute().body().getRetailer());
    }
}
