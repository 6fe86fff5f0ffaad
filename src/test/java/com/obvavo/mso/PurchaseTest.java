/*
 * Drives the package purchase flow against the stub: sign in, open Package Purchase from the home
 * list, look a subscriber up by code or CAF number, tick packs on the select screen and confirm on
 * the purchase screen. Each step reads the intent the previous screen started and opens it, so the
 * extras passed between screens are checked on the way. Seeded subscribers SUB1001, SUB1005 and
 * SUB1012 carry the packs these tests expect, while middlewareAnswers and
 * dropConnectionAfterNextRequest change the stub's next answers. RecyclerViews are measured and
 * laid out by hand so rows can be found and clicked, and one test drives PackagesAdapter directly.
 */
package com.obvavo.mso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obvavo.mso.activity.NewHomeActivity;
import com.obvavo.mso.activity.SelectPackagesActivity;
import com.obvavo.mso.viewHolder.PackagesViewHolder;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

public class PurchaseTest extends StubTestBase {

    @Test
    public void findsSubscriberByCafNumberDialsAndOpensPackages() throws Exception {
        PurchaseActivity purchase = purchaseScreen(open(signedInHome()));
        // The radio button switches the lookup to CAF numbers, which also changes the field's
        // hint.
        purchase.findViewById(R.id.radiobutton_caf_number).performClick();
        assertEquals("CAF Number", ((EditText) purchase.findViewById(R.id.edittext_subscriber_details)).getHint().toString());
        search(purchase, "CAF5001");
        // Detail values are shown with a leading ": ", and the name joins first and last name.
        assertEquals(": Ravi Kumar", t(purchase, R.id.name_textview));
        assertEquals(": SUB1001", t(purchase, R.id.subscriber_code));
        assertEquals(": CAF5001", t(purchase, R.id.caf_number));
        assertEquals(": STB00A1B2C01", t(purchase, R.id.device_identifier));
        assertEquals(": 9876500001", t(purchase, R.id.purchase_mobile_no));

        assertEquals(View.VISIBLE, purchase.findViewById(R.id.mIvCall).getVisibility());
        purchase.findViewById(R.id.mIvCall).performClick();
        Intent dial = nextStarted(purchase);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The call icon only opens the dialer with the shown mobile number; it never places a
        // call.
        assertEquals("tel:9876500001", dial.getDataString());

        purchase.findViewById(R.id.button_next_purchase).performClick();
        Intent next = nextStarted(purchase);
        assertEquals(SelectPackagesActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(": Ravi Kumar", next.getStringExtra("CUSTOMER_NAME"));
        assertEquals("SUB1001", next.getStringExtra("subscriberCode"));
        // SUB1001 already holds packs 101 and 102, so Next passes them along for the select screen
        // to hold.
        assertEquals(Arrays.asList("101", "102"), next.getStringArrayListExtra("ACTIVATEDPACKIDS"));
    }

    @Test
    public void lookupRefusesShortTextAndUnknownCodeOrCafNumber() throws Exception {
        PurchaseActivity purchase = purchaseScreen(open(signedInHome()));
        ((EditText) purchase.findViewById(R.id.edittext_subscriber_details)).setText("SU");
        // Two characters are refused before any request, so neither the progress layout nor the
        // message layout appears.
        purchase.findViewById(R.id.img_search).performClick();
        assertEquals("Minimum 3 characters required.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, purchase.findViewById(R.id.purchase_progress_layout).getVisibility());
        assertEquals(View.GONE, purchase.findViewById(R.id.purchase_message_layout).getVisibility());

        search(purchase, "SUB9999");
        assertEquals(View.GONE, purchase.findViewById(R.id.purchase_details_layout).getVisibility());
        // The not-found message names the mode in use: Subscriber code here, Caf Number after
        // switching.
        assertEquals("Invalid Subscriber code", t(purchase, R.id.purchase_message_textView));
        purchase.findViewById(R.id.radiobutton_caf_number).performClick();
        search(purchase, "CAF9999");
        assertEquals("Invalid Caf Number", t(purchase, R.id.purchase_message_textView));

        // A record without CAF number or devices replaces the one shown before.
        search(purchase, "CAF5001");
        // The stub's next answer is this JSON: a success status with one subscription that has
        // only code and names.
        middlewareAnswers("{\"responseStatus\":{\"statusCode\":\"200\"},"
                + "\"subscriptions\":[{\"subscriberCode\":\"SUB2001\",\"firstName\":\"Asha\",\"lastName\":\"Rao\"}]}");
        search(purchase, "CAF2001");
        assertEquals(": Asha Rao", t(purchase, R.id.name_textview));
        assertEquals(": SUB2001", t(purchase, R.id.subscriber_code));
        // A missing CAF number shows Not available instead of keeping CAF5001 from the record
        // before.
        assertEquals(": Not available", t(purchase, R.id.caf_number));
        // A success answer without the subscriptions array reads as not found.
        middlewareAnswers("{\"responseStatus\":{\"statusCode\":\"200\"}}");
        search(purchase, "CAF2002");
        assertEquals("Invalid Caf Number", t(purchase, R.id.purchase_message_textView));
    }

    /**
     * SUB1001 sees 11 packs, rows 0 and 1 being its active 101 and 102, held and untickable.
     */
    @Test
    public void picksNewPacksByRowBoxOrSelectAll() throws Exception {
        SelectPackagesActivity select = packagesFor(open(signedInHome()), "SUB1001");
        RecyclerView rv = laidOut(select);
        assertEquals(11, rv.getAdapter().getItemCount());
        assertEquals("Sports Pack", t(row(rv, 0), R.id.textView));
        assertEquals("\u20b9 150", t(row(rv, 0), R.id.textView2));
        assertHeld(rv, 0);
        assertHeld(rv, 1);

        // Tapping the row itself ticks it just as the box does.
        row(rv, 2).performClick();
        rv = laidOut(select);
        row(rv, 3).findViewById(R.id.checkBox).performClick();
        select.findViewById(R.id.button_next_purchase).performClick();
        Intent next = nextStarted(select);
        assertEquals(PackagePurchaseActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(": Ravi Kumar", next.getStringExtra("CUSTOMER_NAME"));
        assertEquals("SUB1001", next.getStringExtra("subscriberCode"));
        // Rows 2 and 3 are packs 103 and 104, so the held rows never appear among the chosen
        // packs.
        assertEquals(Arrays.asList(103, 104), ids(next));

        select.findViewById(R.id.select_all_packages_tool_bar_checkbox).performClick();
        select.findViewById(R.id.button_next_purchase).performClick();
        // Select all adds every pack that is not held, rows 2 to 10, ids 103 to 111.
        assertEquals(Arrays.asList(103, 104, 105, 106, 107, 108, 109, 110, 111), ids(nextStarted(select)));

        // Select all, then untick one row: the rows not redrawn since stay chosen.
        SelectPackagesActivity fresh = packagesFor(open(signedInHome()), "SUB1001");
        // The fifth row's view is taken before select all, so the later untick acts on a row that
        // has not been redrawn since.
        View fifth = row(laidOut(fresh), 4);
        fresh.findViewById(R.id.select_all_packages_tool_bar_checkbox).performClick();
        fifth.findViewById(R.id.checkBox).performClick();
        fresh.findViewById(R.id.button_next_purchase).performClick();
        // Only pack 105, the unticked fifth row, drops out; the other select-all rows stay chosen.
        assertEquals(Arrays.asList(103, 104, 106, 107, 108, 109, 110, 111), ids(nextStarted(fresh)));
    }

    @Test
    public void nextWithNothingNewIsRefused() throws Exception {
        // Nothing beyond the held packs is ticked, so Next refuses with a toast and starts
        // nothing.
        SelectPackagesActivity select = packagesFor(open(signedInHome()), "SUB1001");
        laidOut(select);
        select.findViewById(R.id.button_next_purchase).performClick();
        assertEquals(select.getString(R.string.select_package_validation_msg), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(select).getNextStartedActivity());
    }

    @Test
    public void confirmsAndBuysChosenPacks() throws Exception {
        Intent home = signedInHome();
        SelectPackagesActivity select = packagesFor(open(home), "SUB1005");
        // For SUB1005, rows 0, 2 and 6 are packs 101, 103 and 107.
        PackagePurchaseActivity buy = open(choose(select, 0, 2, 6));
        assertEquals(": Suresh Patel", t(buy, R.id.name_textview));
        // 150 for Sports, 75 for Kids and 99.5 for Regional add up to 324.50.
        assertEquals(" \u20b9 324.50", t(buy, R.id.mTxt_TotalPrice));
        RecyclerView rv = laidOut(buy);
        assertEquals(3, rv.getChildCount());
        assertEquals("Kids Pack", t(row(rv, 1), R.id.mTxtPackageTitle));
        assertEquals("\u20b9 75", t(row(rv, 1), R.id.mTxtPackagePrice));

        row(rv, 1).findViewById(R.id.mIv_Cancel).performClick();
        assertEquals(2, laidOut(buy).getChildCount());
        // Removing Kids Pack leaves 150 plus 99.5, so the total drops to 249.50.
        assertEquals(" \u20b9 249.50", t(buy, R.id.mTxt_TotalPrice));

        assertEquals("Total selected items : 2\nSuccess : 2\nFailure : 0", confirm(buy));
        assertTrue(stub.hasActive("SUB1005", "101") && stub.hasActive("SUB1005", "107"));
        // The cancelled pack 103 is never sent, so the stub must not hold it.
        assertFalse(stub.hasActive("SUB1005", "103"));
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent after = nextStarted(buy);
        assertEquals(NewHomeActivity.class.getName(), after.getComponent().getClassName());

        // Reopening for SUB1005 shows the bought packs 101 and 107 held, while 103 stays
        // selectable.
        rv = laidOut(packagesFor(open(after), "SUB1005"));
        assertHeld(rv, 0);
        assertHeld(rv, 6);
        assertTrue(row(rv, 2).isEnabled());
    }

    @Test
    public void packRefusedByStubCountsAsFailureAndEmptiedScreenCloses() throws Exception {
        SelectPackagesActivity select = packagesFor(open(signedInHome()), "SUB1005");
        // Each Next press starts another purchase screen with the same single pack, 101, so three
        // screens hold one pack each.
        PackagePurchaseActivity first = open(choose(select, 0));
        select.findViewById(R.id.button_next_purchase).performClick();
        PackagePurchaseActivity second = open(nextStarted(select));
        select.findViewById(R.id.button_next_purchase).performClick();
        PackagePurchaseActivity third = open(nextStarted(select));

        row(laidOut(first), 0).findViewById(R.id.mIv_Cancel).performClick();
        // Cancelling the only pack empties the screen, which then closes without buying anything.
        assertTrue(first.isFinishing());
        assertFalse(stub.hasActive("SUB1005", "101"));

        assertEquals("Total selected items : 1\nSuccess : 1\nFailure : 0", confirm(second));
        // The second screen already bought 101, so the stub refuses it on the third screen and the
        // summary counts one failure.
        assertEquals("Total selected items : 1\nSuccess : 0\nFailure : 1", confirm(third));

        // The connection drops once the first pack is sent: the second counts as a failure.
        PackagePurchaseActivity offline = open(choose(packagesFor(open(signedInHome()), "SUB1012"), 2, 3));
        dropConnectionAfterNextRequest();
        assertEquals("Total selected items : 2\nSuccess : 1\nFailure : 1", confirm(offline));
        // Pack 103 went through before the drop; 104 was sent after it and failed.
        assertTrue(stub.hasActive("SUB1012", "103"));
        assertFalse(stub.hasActive("SUB1012", "104"));
    }

    /**
     * Binds PackagesAdapter to a bare RecyclerView inside a home activity, so only the adapter's
     * own rules are exercised. Three plain packs are followed by pack 111, which has no name or
     * price but is active and unassigned.
     */
    @Test
    public void packagesAdapterShowsPacksAndWritesTicksIntoTheirJson() throws Exception {
        Activity host = Robolectric.buildActivity(NewHomeActivity.class).setup().get();
        String three = "[{\"pricePackId\":101,\"pricePackDesc\":\"Sports Pack\",\"pricePackValue\":150},"
                + "{\"pricePackId\":102,\"pricePackDesc\":\"News Pack\",\"pricePackValue\":49},"
                + "{\"pricePackId\":107,\"pricePackDesc\":\"Regional Pack\",\"pricePackValue\":99.5}";
        JSONArray packs = new JSONArray(three + ",{\"pricePackId\":111,\"assigned\":false,\"subscriptionStatus\":\"ACTIVE\"}]");
        PackagesAdapter adapter = new PackagesAdapter();
        adapter.setPackagesArray(packs);
        RecyclerView rv = new RecyclerView(host);
        rv.setLayoutManager(new LinearLayoutManager(host));
        rv.setAdapter(adapter);
        layout(rv);
        // Select all once the rows are shown: each row takes it, and the active pack stays held.
        adapter.setAllPackagesSelected(true);
        adapter.notifyDataSetChanged();
        layout(rv);
        assertEquals("Regional Pack", t(row(rv, 2), R.id.textView));
        assertEquals("\u20b9 99.5", t(row(rv, 2), R.id.textView2));
        for (int i = 0; i < 3; i++) {
            CheckBox box = row(rv, i).findViewById(R.id.checkBox);
            assertTrue("row " + i, box.isChecked() && box.isEnabled());
            assertTrue(packs.getJSONObject(i).getBoolean("IS_PACKAGE_SELECTED"));
        }
        // Pack 111's box stays disabled under select all, so a held pack cannot be ticked that
        // way.
        assertFalse(row(rv, 3).findViewById(R.id.checkBox).isEnabled());

        row(rv, 2).findViewById(R.id.checkBox).performClick();
        // The box writes its state straight into the pack's JSON, so unticking sets
        // IS_PACKAGE_SELECTED false and ticking it again sets it true.
        assertFalse(packs.getJSONObject(2).getBoolean("IS_PACKAGE_SELECTED"));
        row(rv, 2).findViewById(R.id.checkBox).performClick();
        assertTrue(packs.getJSONObject(2).getBoolean("IS_PACKAGE_SELECTED"));

        // A holder recycled from an unticked row shows the tick of the row it is bound to next.
        row(rv, 1).findViewById(R.id.checkBox).performClick();
        PackagesViewHolder recycled = (PackagesViewHolder) rv.findViewHolderForAdapterPosition(1);
        // The holder from position 1, now unticked, is bound to position 2, which is ticked.
        adapter.bindViewHolder(recycled, 2);
        assertTrue(((CheckBox) recycled.itemView.findViewById(R.id.checkBox)).isChecked());
        assertTrue(packs.getJSONObject(2).getBoolean("IS_PACKAGE_SELECTED"));

        // Rows first shown after a tick take the select-all state.
        JSONArray later = new JSONArray(three + "]");
        PackagesAdapter scrolled = new PackagesAdapter();
        scrolled.setPackagesArray(later);
        scrolled.setAllPackagesSelected(true);
        RecyclerView few = new RecyclerView(host);
        few.setLayoutManager(new LinearLayoutManager(host));
        few.setAdapter(scrolled);
        // One pixel of height binds only the first row, so rows 1 and 2 are bound for the first
        // time after the tick on row 0.
        layout(few, 1);
        row(few, 0).findViewById(R.id.checkBox).performClick();
        layout(few, 4000);
        // Row 2, bound only now, takes select all and is written as selected, despite the tick on
        // row 0.
        assertTrue(later.getJSONObject(2).getBoolean("IS_PACKAGE_SELECTED"));
        assertTrue(((CheckBox) row(few, 2).findViewById(R.id.checkBox)).isChecked());
    }

    /** Signs in through LoginActivity against the stub; returns the home intent it starts. */
    private static Intent signedInHome() {
        return nextStarted(tapLogin("partner1", "Pass@123"));
    }

    /**
     * Index 2 of the home list is the Package Purchase entry.
     */
    private static PurchaseActivity purchaseScreen(NewHomeActivity home) throws Exception {
        ListView list = home.findViewById(R.id.list_home);
        list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
        return open(nextStarted(home));
    }

    private static void search(PurchaseActivity purchase, String text) {
        ((EditText) purchase.findViewById(R.id.edittext_subscriber_details)).setText(text);
        purchase.findViewById(R.id.img_search).performClick();
        // Waits for the progress layout to hide. A search refused locally never shows it, so the
        // wait passes at once.
        waitUntil(() -> purchase.findViewById(R.id.purchase_progress_layout).getVisibility() == View.GONE);
    }

    private static SelectPackagesActivity packagesFor(NewHomeActivity home, String code) throws Exception {
        PurchaseActivity purchase = purchaseScreen(home);
        search(purchase, code);
        purchase.findViewById(R.id.button_next_purchase).performClick();
        SelectPackagesActivity select = open(nextStarted(purchase));
        // The data layout turns visible once the packs have loaded, so rows can be laid out
        // afterwards.
        waitUntil(() -> select.findViewById(R.id.mConsDataLayout).getVisibility() == View.VISIBLE);
        return select;
    }

    /** Ticks the given rows by their boxes and presses Next; returns the intent it starts. */
    private static Intent choose(SelectPackagesActivity select, int... rows) {
        for (int r : rows) {
            // Lays the list out again before each tick so the row for the next position is bound
            // and found.
            row(laidOut(select), r).findViewById(R.id.checkBox).performClick();
        }
        select.findViewById(R.id.button_next_purchase).performClick();
        return nextStarted(select);
    }

    /** Presses the purchase button, confirms, and returns the summary once every answer is in. */
    private static String confirm(PackagePurchaseActivity buy) {
        buy.findViewById(R.id.button_select_packages).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // This test's confirmation is pressed through the negative button. The wait then holds
        // until the support summary dialog is showing, which happens after every pack's answer is
        // in.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        Dialog done = ShadowDialog.getLatestDialog();
        return ((TextView) done.findViewById(android.R.id.message)).getText().toString();
    }

    private static void assertHeld(RecyclerView rv, int pos) {
        CheckBox box = row(rv, pos).findViewById(R.id.checkBox);
        // A held row has both its box and its row view disabled, and the box shows ic_noactivate
        // instead of the normal tick.
        assertFalse(box.isEnabled() || row(rv, pos).isEnabled());
        assertEquals(R.drawable.ic_noactivate, shadowOf(box.getButtonDrawable()).getCreatedFromResId());
    }

    private static ArrayList<Integer> ids(Intent purchase) throws Exception {
        // The chosen packs travel as one JSON array string extra; only the pricePackId of each
        // entry is read.
        JSONArray packs = new JSONArray(purchase.getStringExtra("SELECTED_PACKAGES_PURCHASE"));
        ArrayList<Integer> ids = new ArrayList<>();
        for (int i = 0; i < packs.length(); i++) {
            ids.add(packs.getJSONObject(i).getInt("pricePackId"));
        }
        return ids;
    }

    private static RecyclerView laidOut(Activity activity) {
        RecyclerView rv = activity.findViewById(R.id.packages_recyclerView);
        layout(rv);
        return rv;
    }

    private static void layout(RecyclerView rv) {
        // 4000 pixels is tall enough here to bind every row, so row() can find any position.
        layout(rv, 4000);
    }

    private static void layout(RecyclerView rv, int height) {
        // Idling the main looper first lets posted adapter updates run before the exact 1080-wide
        // measure and layout.
        shadowOf(Looper.getMainLooper()).idle();
        int w = View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY);
        int h = View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY);
        rv.measure(w, h);
        rv.layout(0, 0, 1080, height);
    }

    private static View row(RecyclerView rv, int pos) {
        // Fails with a NullPointerException if the position is not bound in the last layout.
        return rv.findViewHolderForAdapterPosition(pos).itemView;
    }

    private static String t(Activity activity, int id) {
        // Reads text from the whole window, so ids outside the content view are also found.
        return text(activity.getWindow().getDecorView(), id);
    }

    private static String t(View root, int id) {
        return text(root, id);
    }
}
