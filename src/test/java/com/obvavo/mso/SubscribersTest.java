/*
 * Robolectric tests for the subscriber screens: the A-la-carte home screen with its pending and
 * active tabs, the third-party screen, and the details screen. The tests run against a local HTTP
 * server, whose answers some tests replace with their own. Each test signs in, builds the
 * activities and lets the main looper run. It then reads list rows through a forced measure and
 * layout pass, polling until the expected rows or messages appear, because lists load off the main
 * thread. The helpers need the tab fragments to have their views before list() or message() search
 * them, so every activity is set up and the looper idled first. Helpers find a tab's list by
 * fragment class, open a subscriber's details by tapping its row, and confirm an action to read
 * the summary dialog.
 */
package com.obvavo.mso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.obvavo.mso.Fragments.ActiveFragment;
import com.obvavo.mso.Fragments.TpActiveFragment;
import com.obvavo.mso.Fragments.TpPendingFragment;
import com.obvavo.mso.activity.NewHomeActivity;
import com.obvavo.mso.activity.NewSearchActivity;
import com.obvavo.mso.activity.TPActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class SubscribersTest extends StubTestBase {

    /**
     * The same pending RecyclerView is checked after each tab switch and refresh, so the fragment
     * must keep its view and only swap its content as the service type changes.
     */
    @Test
    public void alaCarteListsFollowBottomNavigationRefreshAndSearch() {
        HomeActivity home = signedInHome();
        RecyclerView pending = list(home, TpPendingFragment.class);
        assertRows(pending, "SUB1002 PriyaSharma", "SUB1007 VikramSingh", "SUB1010 DeepaMenon", "SUB1011 ImranKhan");
        assertRows(list(home, ActiveFragment.class), "SUB1001 RaviKumar", "SUB1003 ArjunNair", "SUB1004 MeenaIyer",
                "SUB1006 AnitaDesai", "SUB1007 VikramSingh", "SUB1009 RahulGupta", "SUB1010 DeepaMenon",
                "SUB1011 ImranKhan", "SUB1012 LakshmiRao");

        BottomNavigationView nav = home.findViewById(R.id.bottom_navigation);
        nav.setSelectedItemId(R.id.vod);
        // Selecting VOD retitles the action bar and reloads the pending list with another set of
        // subscribers.
        assertEquals(home.getString(R.string.vod_CatchUp), home.getSupportActionBar().getTitle().toString());
        assertRows(pending, "SUB1001 RaviKumar", "SUB1002 PriyaSharma", "SUB1006 AnitaDesai", "SUB1010 DeepaMenon");

        // A reload is recognised by a new adapter instance, so the old adapter is kept for
        // comparison.
        RecyclerView.Adapter before = pending.getAdapter();
        shadowOf(home).clickMenuItem(R.id.refresh);
        // Checked straight after the click: the list is hidden while the reload runs.
        assertEquals(View.GONE, pending.getVisibility());
        waitUntil(() -> pending.getAdapter() != before && pending.getVisibility() == View.VISIBLE);
        // The refreshed list still shows the VOD rows, so a refresh keeps the tab that was
        // selected.
        assertRows(pending, "SUB1001 RaviKumar", "SUB1002 PriyaSharma", "SUB1006 AnitaDesai", "SUB1010 DeepaMenon");

        nav.setSelectedItemId(R.id.ltv);
        assertEquals(home.getString(R.string.alacarte_), home.getSupportActionBar().getTitle().toString());
        assertRows(pending, "SUB1002 PriyaSharma", "SUB1007 VikramSingh", "SUB1010 DeepaMenon", "SUB1011 ImranKhan");

        shadowOf(home).clickMenuItem(R.id.search);
        // The home screen opens SearchActivity, while the third-party screen below opens
        // NewSearchActivity.
        assertEquals(SearchActivity.class.getName(), nextStarted(home).getComponent().getClassName());
    }

    /**
     * On the third-party screen, a refresh and a return from the background must each build new
     * adapters for both lists and still show the same three rows in each.
     */
    @Test
    public void thirdPartyListsKeepServiceTypeTp() {
        signIn();
        ActivityController<TPActivity> controller = Robolectric.buildActivity(TPActivity.class).setup();
        TPActivity tp = controller.get();
        // Lets queued main-looper work run before list() searches the attached fragments; list()
        // throws when the fragment is not there yet.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView pending = list(tp, TpPendingFragment.class);
        RecyclerView active = list(tp, TpActiveFragment.class);
        String[] tpPending = {"SUB1004 MeenaIyer", "SUB1006 AnitaDesai", "SUB1008 KavyaReddy"};
        String[] tpActive = {"SUB1003 ArjunNair", "SUB1007 VikramSingh", "SUB1011 ImranKhan"};
        assertRows(pending, tpPending);
        assertRows(active, tpActive);

        reloaded(pending, active, () -> shadowOf(tp).clickMenuItem(R.id.refresh));
        assertRows(pending, tpPending);
        assertRows(active, tpActive);

        // Drives the activity through the background-and-back cycle, which is expected to reload
        // both lists.
        reloaded(pending, active, () -> controller.pause().stop().restart().start().resume());
        assertRows(pending, tpPending);
        assertRows(active, tpActive);

        shadowOf(tp).clickMenuItem(R.id.search);
        assertEquals(NewSearchActivity.class.getName(), nextStarted(tp).getComponent().getClassName());
    }

    @Test
    public void noConnectionShowsRetryPanel() {
        signIn();
        setConnected(false);
        // The activity is built while offline, so it shows the exception panel instead of the tab
        // strip.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertEquals(View.VISIBLE, home.findViewById(R.id.rel_exception).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.horizontalScrollView).getVisibility());
        setConnected(true);
        // The retry button is tapped only after the connection is back; it must hide the panel and
        // load the pending list.
        home.findViewById(R.id.img_retry).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, home.findViewById(R.id.rel_exception).getVisibility());
        assertRows(list(home, TpPendingFragment.class), "SUB1002 PriyaSharma", "SUB1007 VikramSingh",
                "SUB1010 DeepaMenon", "SUB1011 ImranKhan");

        TPActivity tp = Robolectric.buildActivity(TPActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        setConnected(false);
        shadowOf(tp).clickMenuItem(R.id.refresh);
        assertEquals(View.VISIBLE, tp.findViewById(R.id.rel_exception).getVisibility());
        // The third-party screen hides its content with INVISIBLE rather than GONE, and also
        // raises a no-Internet toast.
        assertEquals(View.INVISIBLE, tp.findViewById(R.id.rl_parent).getVisibility());
        assertEquals(tp.getString(R.string.no_Internet), ShadowToast.getTextOfLatestToast());

        // The connection drops before the pager builds its pages: each page says so.
        setConnected(true);
        ActivityController<HomeActivity> late = Robolectric.buildActivity(HomeActivity.class).create();
        setConnected(false);
        late.start().resume().visible();
        shadowOf(Looper.getMainLooper()).idle();
        // The home activity's strings are reused for the late activity, since both read the same
        // resources.
        assertEquals(home.getString(R.string.no_Internet), message(late.get(), TpPendingFragment.class));
        assertEquals(home.getString(R.string.no_Internet), message(late.get(), ActiveFragment.class));
    }

    @Test
    public void listsAnsweredWithoutTheirArrayShowNoRecords() throws Exception {
        signIn();
        // Every middleware call gets only a success status, so no list array is present.
        middlewareAnswers("{\"responseStatus\":{\"statusCode\":\"200\"}}");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        TPActivity tp = Robolectric.buildActivity(TPActivity.class).setup().get();
        String none = home.getString(R.string.noRec);
        String nonePending = home.getString(R.string.noPending);
        // The pending pages show the noPending text, while the active pages show noRec. All four
        // pages load independently, so they are polled together.
        waitUntil(() -> nonePending.equals(message(home, TpPendingFragment.class)) && none.equals(message(home, ActiveFragment.class))
                && nonePending.equals(message(tp, TpPendingFragment.class)) && none.equals(message(tp, TpActiveFragment.class)));
    }

    @Test
    public void activeListPagesOnFromTheRowsReceived() throws Exception {
        signIn();
        List<String> offsets = Collections.synchronizedList(new ArrayList<>());
        middlewareAnswers(exchange -> {
            // Only the active-list call is paged here; every other call gets an empty object.
            if (!exchange.getRequestURI().getPath().endsWith("/subscriptionsDetails")) {
                return "{}";
            }
            String offset = exchange.getRequestHeaders().getFirst("offset");
            // The handler runs on server threads while the test thread reads the list, hence the
            // synchronized list.
            offsets.add(offset);
            return page(Integer.parseInt(offset));
        });
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        RecyclerView active = list(home, ActiveFragment.class);
        // page(0) holds rows S0..S999, of which S0, S100 ... S900 have no packs, so 1000 - 10 =
        // 990 rows are shown.
        waitUntil(() -> count(active) == 990);

        // A refresh while the next page is on its way: the reloaded list pages on again.
        RecyclerView.Adapter first = active.getAdapter();
        toEnd(active);
        // The page request reaches the server; its answer stays undelivered while the main looper waits.
        for (long end = System.currentTimeMillis() + 20000; offsets.size() < 2 && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
        }
        // The refresh is sent while the second page's answer is still pending.
        shadowOf(home).clickMenuItem(R.id.refresh);
        waitUntil(() -> active.getAdapter() != first && count(active) == 990);
        toEnd(active);
        // page(1000) adds S1000..S1999, again 10 of them without packs, so 990 + 990 = 1980.
        waitUntil(() -> count(active) == 1980);
        // The third page request asks for offset 2000, and page(2000) returns no rows.
        toEnd(active);
        // The pagination spinner sits beside the list, so it is looked up from the list's parent.
        View loading = ((View) active.getParent()).findViewById(R.id.loadingProgressbarPagination);
        waitUntil(() -> offsets.size() == 5 && loading.getVisibility() == View.GONE);
        // The offset counts the rows received, those without packs too; the empty end page keeps the rows.
        assertEquals(List.of("0", "1000", "0", "1000", "2000"), offsets);
        assertEquals(1980, count(active));
        assertEquals(View.VISIBLE, active.getVisibility());
        // Row 1999 has packs (1999 % 100 is not 0), so it is the last row kept. rows() holds only
        // the laid-out rows, and after toEnd these are the rows at the end.
        assertEquals("S1999", text(rows(active).get(rows(active).size() - 1), R.id.txtSubCode));
    }

    @Test
    public void detailsShowSubscriberAndOfferActions() throws Exception {
        HomeActivity home = signedInHome();
        DetailsActivity pending = openDetails(home, TpPendingFragment.class, "SUB1010");
        View root = pending.getWindow().getDecorView();
        assertEquals(" : SUB1010", text(root, R.id.subCodeValue));
        assertEquals(" : CAF5010", text(root, R.id.cafNumberValue));
        assertEquals(" : Deepa Menon", text(root, R.id.nameValue));
        assertEquals(" : 9876500010", text(root, R.id.cntValue));
        assertEquals(" : Kids Pack", text(root, R.id.packNameValue));
        assertEquals(" : Rs. 75", text(root, R.id.packPriceValue));
        assertEquals(" : STB00A1B2C10", text(root, R.id.stbIdValue));
        // SimpleDateFormat uses the default time zone, so the expected times follow the zone of
        // the run.
        SimpleDateFormat time = new SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.US);
        List<View> rows = rows(pending.findViewById(R.id.recyclerView_pac_details));
        assertEquals(2, rows.size());
        assertPackRow(rows.get(0), "Kids Pack", "LTV", "₹ 75.00", time.format(1717918200000L));
        assertPackRow(rows.get(1), "Regional Pack", "LTV", "₹ 99.50", time.format(1717921800000L));

        View cancelActivate = pending.findViewById(R.id.linLay_active);
        // Tapping one pack row selects it and shows the cancel and activate bar, while disconnect
        // stays hidden. Tapping the same row again clears the selection and hides the bar.
        rows.get(1).performClick();
        assertEquals(View.VISIBLE, cancelActivate.getVisibility());
        assertEquals(View.GONE, pending.findViewById(R.id.btn_disconnect).getVisibility());
        rows.get(1).performClick();
        assertEquals(View.GONE, cancelActivate.getVisibility());
        // The toggle selects every row, which brings the bar back.
        pending.findViewById(R.id.img_toggle).performClick();
        assertEquals(View.VISIBLE, cancelActivate.getVisibility());

        DetailsActivity active = openDetails(home, ActiveFragment.class, "SUB1009");
        assertEquals(" : Sports Pack", text(active.getWindow().getDecorView(), R.id.packNameValue));
        rows = rows(active.findViewById(R.id.recyclerView_pac_details));
        assertPackRow(rows.get(1), "Catch-up TV 7 days", "CATCHUP", "₹ 60.00", "22-02-2024 14:02");
        // On the active tab, select-all offers disconnect and keeps the cancel and activate bar
        // hidden.
        active.findViewById(R.id.img_toggle).performClick();
        assertEquals(View.VISIBLE, active.findViewById(R.id.btn_disconnect).getVisibility());
        assertEquals(View.GONE, active.findViewById(R.id.linLay_active).getVisibility());

        // A subscriber the middleware sends without CAF number, contact or devices
        Intent bare = new Intent(home, DetailsActivity.class)
                .putExtra("subObject", "{\"subscriberCode\":\"SUB2001\",\"firstName\":\"Asha\",\"pricePackagesList\":[]}");
        // The subscriber is passed as JSON in the subObject extra. Missing fields show as NA and
        // hide the call button. With an empty pack list, select-all shows no action bar.
        DetailsActivity missing = Robolectric.buildActivity(DetailsActivity.class, bare).setup().get();
        assertEquals(" : NA", text(missing.getWindow().getDecorView(), R.id.cafNumberValue));
        assertEquals(" : NA", text(missing.getWindow().getDecorView(), R.id.cntValue));
        assertEquals(" : NA", text(missing.getWindow().getDecorView(), R.id.stbIdValue));
        assertEquals(View.INVISIBLE, missing.findViewById(R.id.cntValueCall).getVisibility());
        missing.findViewById(R.id.img_toggle).performClick();
        assertEquals(View.GONE, missing.findViewById(R.id.linLay_active).getVisibility());
    }

    @Test
    public void cancelActivateAndDisconnectFromDetails() throws Exception {
        HomeActivity home = signedInHome();

        DetailsActivity cancel = openDetails(home, TpPendingFragment.class, "SUB1010");
        cancel.findViewById(R.id.img_toggle).performClick();
        // Select-all on the pending details covers the two listed packs. Both cancels succeed, and
        // a pending pack outside those rows stays pending.
        assertEquals("Cancel Status\nTotal selected items : 2\nSuccess : 2\nFailure : 0", confirm(cancel, R.id.btn_cancel));
        assertFalse(stub.hasStaging("SUB1010", "103") || stub.hasStaging("SUB1010", "107"));
        assertTrue(stub.hasStaging("SUB1010", "104"));
        // button1 is the dialog's positive button; it takes the user back to NewHomeActivity.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        assertEquals(NewHomeActivity.class.getName(), nextStarted(cancel).getComponent().getClassName());

        DetailsActivity activate = openDetails(home, TpPendingFragment.class, "SUB1011");
        // Only the first pack is selected. Activating it moves it from pending to active.
        rows(activate.findViewById(R.id.recyclerView_pac_details)).get(0).performClick();
        assertEquals("Active Status\nTotal selected items : 1\nSuccess : 1\nFailure : 0", confirm(activate, R.id.btn_active));
        assertTrue(stub.hasActive("SUB1011", "111"));
        assertFalse(stub.hasStaging("SUB1011", "111"));

        DetailsActivity disconnect = openDetails(home, ActiveFragment.class, "SUB1009");
        disconnect.findViewById(R.id.img_toggle).performClick();
        assertEquals("Disconnect Status\nTotal selected items : 2\nSuccess : 2\nFailure : 0", confirm(disconnect, R.id.btn_disconnect));
        assertFalse(stub.hasActive("SUB1009", "101") || stub.hasActive("SUB1009", "106"));

        // Select all, then untick one row: the rows not redrawn since stay selected.
        DetailsActivity rest = openDetails(home, ActiveFragment.class, "SUB1010");
        // The row view is taken before the toggle, so the click below unticks the row that
        // select-all just marked.
        View first = rows(rest.findViewById(R.id.recyclerView_pac_details)).get(0);
        rest.findViewById(R.id.img_toggle).performClick();
        first.performClick();
        assertEquals("Disconnect Status\nTotal selected items : 1\nSuccess : 1\nFailure : 0", confirm(rest, R.id.btn_disconnect));
        assertTrue(stub.hasActive("SUB1010", "102"));
        assertFalse(stub.hasActive("SUB1010", "111"));

        // Uses the SUB1009 details opened above. The call button starts a dial intent with a tel
        // URI, and the number is trimmed before it is compared.
        disconnect.findViewById(R.id.cntValueCall).performClick();
        Intent dial = shadowOf(disconnect).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel", dial.getData().getScheme());
        assertEquals("9876500009", dial.getData().getSchemeSpecificPart().trim());
    }

    @Test
    public void refusedPackCountsAsFailureAndBatchGoesOn() throws Exception {
        HomeActivity home = signedInHome();
        // Both details screens are opened before any change, so the second one still lists a pack
        // that the first one cancels.
        DetailsActivity first = openDetails(home, TpPendingFragment.class, "SUB1010");
        DetailsActivity stale = openDetails(home, TpPendingFragment.class, "SUB1010");

        rows(first.findViewById(R.id.recyclerView_pac_details)).get(0).performClick();
        assertEquals("Cancel Status\nTotal selected items : 1\nSuccess : 1\nFailure : 0", confirm(first, R.id.btn_cancel));

        stale.findViewById(R.id.img_toggle).performClick();
        // The already cancelled pack is refused and counted as a failure, yet the other selected
        // pack is still cancelled.
        assertEquals("Cancel Status\nTotal selected items : 2\nSuccess : 1\nFailure : 1", confirm(stale, R.id.btn_cancel));
        assertFalse(stub.hasStaging("SUB1010", "107"));

        // The connection drops once the first pack is sent: the second counts as a failure.
        DetailsActivity offline = openDetails(home, TpPendingFragment.class, "SUB1007");
        offline.findViewById(R.id.img_toggle).performClick();
        dropConnectionAfterNextRequest();
        // The first pack reaches the server and is cancelled; the second is sent after the drop
        // and stays pending.
        assertEquals("Cancel Status\nTotal selected items : 2\nSuccess : 1\nFailure : 1", confirm(offline, R.id.btn_cancel));
        assertFalse(stub.hasStaging("SUB1007", "102"));
        assertTrue(stub.hasStaging("SUB1007", "103"));
    }

    // ------------------------------------------------------------------ helpers

    /** The A-la-carte screen of a signed-in partner, its tab fragments attached. */
    private static HomeActivity signedInHome() {
        signIn();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Idling lets the tab fragments attach before a test looks for their lists.
        shadowOf(Looper.getMainLooper()).idle();
        return home;
    }

    /**
     * Returns the RecyclerView of the first attached fragment of the given class. It throws
     * AssertionError when none is attached.
     */
    private static RecyclerView list(AppCompatActivity activity, Class<? extends Fragment> cls) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (cls.isInstance(f)) {
                return f.getView().findViewById(R.id.RecyclerView);
            }
        }
        throw new AssertionError("no " + cls.getSimpleName());
    }

    /** Rows offset.. of a 2000-row list, at most 1000 a page; every hundredth row has no packs. */
    private static String page(int offset) {
        StringBuilder rows = new StringBuilder();
        for (int i = offset; i < Math.min(offset + 1000, 2000); i++) {
            // The comma is added only once a row has been written, so the array has no leading
            // comma.
            rows.append(rows.length() > 0 ? "," : "").append("{\"subscriberCode\":\"S").append(i)
                    .append("\",\"firstName\":\"F\",\"lastName\":\"L\",\"pricePackagesList\":")
                    .append(i % 100 == 0 ? "[]" : "[{\"pricePackageId\":1,\"packageList\":[]}]").append('}');
        }
        return "{\"responseStatus\":{\"statusCode\":\"200\"},\"subscriptions\":[" + rows + "]}";
    }

    private static int count(RecyclerView rv) {
        // A list with no adapter yet counts as empty, so polling does not fail before the first
        // load.
        return rv.getAdapter() == null ? 0 : rv.getAdapter().getItemCount();
    }

    /** Shows the last row, as a user scrolling to the end would. */
    private static void toEnd(RecyclerView rv) {
        rv.scrollToPosition(count(rv) - 1);
        // scrollToPosition only records the position and asks for a layout; the layout pass run by
        // rows() applies the scroll.
        rows(rv);
    }

    /** The text of the page's message panel, "" while it is hidden. */
    private static String message(AppCompatActivity activity, Class<? extends Fragment> cls) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            // Reads the fragment's own panel (Rel_exception), not the activity-level
            // rel_exception, and takes the first visible one of that class.
            if (cls.isInstance(f) && f.getView().findViewById(R.id.Rel_exception).getVisibility() == View.VISIBLE) {
                return text(f.getView(), R.id.Txt_exception);
            }
        }
        return "";
    }

    /** The row views after a layout pass of the given size. */
    private static List<View> rows(RecyclerView rv) {
        // Lays the list out at a fixed 480 by 4000 pixels, so the result holds only the rows that
        // fit on screen, not every adapter item.
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 4000);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            rows.add(rv.getChildAt(i));
        }
        return rows;
    }

    /** Waits for the list to show these "code name" rows. */
    private static void assertRows(RecyclerView rv, String... expected) {
        List<String> shown = new ArrayList<>();
        try {
            waitUntil(() -> {
                // Each poll starts from an empty snapshot. A hidden list counts as showing no
                // rows.
                shown.clear();
                if (rv.getVisibility() == View.VISIBLE) {
                    for (View row : rows(rv)) {
                        shown.add(text(row, R.id.txtSubCode) + " " + text(row, R.id.tv_name));
                    }
                }
                return shown.equals(Arrays.asList(expected));
            });
        } catch (AssertionError e) {
            // When waiting gives up, the last snapshot is compared, so the failure message shows
            // the rows that were actually seen.
            assertEquals(Arrays.asList(expected), shown);
        }
    }

    /** Runs the action and waits until both lists were built anew. */
    private static void reloaded(RecyclerView a, RecyclerView b, Runnable action) {
        // The adapters are taken before the action runs. If the screen reused its adapter, the
        // wait below would never be met.
        RecyclerView.Adapter oldA = a.getAdapter();
        RecyclerView.Adapter oldB = b.getAdapter();
        action.run();
        waitUntil(() -> a.getAdapter() != oldA && b.getAdapter() != oldB);
    }

    private static DetailsActivity openDetails(AppCompatActivity host, Class<? extends Fragment> tab, String code)
            throws Exception {
        RecyclerView rv = list(host, tab);
        // Rows are searched only once the list is visible, and only among the laid-out rows. The
        // started intent is handed to open() to build the details activity.
        waitUntil(() -> rv.getVisibility() == View.VISIBLE);
        for (View row : rows(rv)) {
            if (text(row, R.id.txtSubCode).equals(code)) {
                row.findViewById(R.id.card_view).performClick();
                return open(nextStarted(host));
            }
        }
        throw new AssertionError("no row " + code);
    }

    private static void assertPackRow(View row, String name, String type, String price, String time) {
        assertEquals(name, text(row, R.id.txt_package_name));
        // The service-type label is shown in the txt_pricepack_value view.
        assertEquals(type, text(row, R.id.txt_pricepack_value));
        assertEquals(price, text(row, R.id.txt_package_Price));
        assertEquals(time, text(row, R.id.txt_time_stamp));
    }

    /** Taps the action, confirms, and returns the summary dialog's title and message. */
    private static String confirm(Activity details, int button) {
        // The latest dialog is taken first, so the summary can be told apart from dialogs shown
        // earlier.
        Dialog before = ShadowDialog.getLatestDialog();
        details.findViewById(button).performClick();
        // The action first asks for confirmation, and the negative button of that framework
        // AlertDialog is the one that goes ahead.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The summary is a support-library AlertDialog, unlike the confirmation, and it appears
        // only once the requests have finished.
        waitUntil(() -> ShadowDialog.getLatestDialog() != before
                && ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        Dialog summary = ShadowDialog.getLatestDialog();
        TextView title = summary.findViewById(android.support.v7.appcompat.R.id.alertTitle);
        TextView message = summary.findViewById(android.R.id.message);
        // The title and message are joined by a newline, as in the expected strings such as
        // "Cancel Status\nTotal selected items : 2...".
        return title.getText() + "\n" + message.getText();
    }
}
