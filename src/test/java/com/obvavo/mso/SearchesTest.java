/*
 * Drives the subscriber searches end to end against the seeded stub server: NewSearchActivity with
 * its Pending and Active pager pages, the older SearchActivity with its batch actions, and
 * TabbedDialog on a home screen. Each test signs in first, then works through real clicks and
 * editor actions, and uses waitUntil to idle the main looper until AsyncTask answers are
 * delivered. Rows are read through row(), which lays the window out at 1080 by 1920 so the
 * RecyclerViews bind their holders. Batch tests go through runBatch, and afterwards the stub's
 * hasActive and hasStaging show what the server now holds.
 */
package com.obvavo.mso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.obvavo.mso.Fragments.ActiveFragment;
import com.obvavo.mso.Fragments.TpPendingFragment;
import com.obvavo.mso.activity.NewHomeActivity;
import com.obvavo.mso.activity.NewSearchActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

public class SearchesTest extends StubTestBase {

    @Test
    public void newSearchListsPendingAndActiveMatchesAndOpensDetails() throws Exception {
        signIn();
        NewSearchActivity search = Robolectric.buildActivity(NewSearchActivity.class).setup().get();
        View root = search.getWindow().getDecorView();
        // Idling and laying the window out before the first click gives the views a size and runs
        // any queued UI work, so the later page and row lookups find built views.
        layout(root);
        // A refused try hides the results area; the valid search's report brings it back.
        search.findViewById(R.id.img_search).performClick();
        // The field is still empty, so this first click is the refused try.
        assertFalse(visible(root, R.id.rl_search_result));
        // rb_other switches the query to CAF numbers, which matches the text typed next.
        search.findViewById(R.id.rb_other).performClick();
        ((EditText) search.findViewById(R.id.edt)).setText("CAF5002");
        search.findViewById(R.id.img_search).performClick();

        // Each page is found by its fragment class in the activity's own fragment manager: page 0
        // holds the pending list and page 1 the active one.
        RecyclerView pending = list(search.getSupportFragmentManager(), 0);
        RecyclerView active = list(search.getSupportFragmentManager(), 1);
        // The answer comes back through an AsyncTask, so the test idles until the pending adapter
        // holds the single match for CAF5002.
        waitUntil(() -> count(pending) == 1);
        assertTrue(visible(root, R.id.rl_search_result));
        assertEquals("SUB1002", text(row(root, pending, 0), R.id.txtSubCode));
        assertEquals("PriyaSharma", text(row(root, pending, 0), R.id.tv_name));
        // The tap starts DetailsActivity with isActive false for a pending row and the subscriber
        // as JSON, whose cafNumber is the one searched for.
        row(root, pending, 0).performClick();
        Intent details = shadowOf(search).getNextStartedActivity();
        assertEquals(DetailsActivity.class.getName(), details.getComponent().getClassName());
        assertFalse(details.getBooleanExtra("isActive", true));
        assertEquals("CAF5002", new JSONObject(details.getStringExtra("subObject")).getString("cafNumber"));

        // SUB1002 holds no active pack: the Active tab searches and shows the empty state.
        View activePage = (View) active.getParent();
        ((TabLayout) search.findViewById(R.id.tabs)).getTabAt(1).select();
        // The progress bar is checked right after selecting the tab, before any idling, so the
        // Active page's search must have started during the selection itself.
        assertTrue(visible(activePage, R.id.loadingProgressbar));
        waitUntil(() -> !visible(activePage, R.id.loadingProgressbar));
        assertTrue(visible(activePage, R.id.Rel_exception));
        assertEquals("No records found", text(activePage, R.id.Txt_exception));

        // Active is already the selected tab, so the test goes to Pending and back to make
        // Active's selection happen again with the new subscriber code.
        search.findViewById(R.id.rb_sub).performClick();
        ((EditText) search.findViewById(R.id.edt)).setText("SUB1001");
        ((TabLayout) search.findViewById(R.id.tabs)).getTabAt(0).select();
        ((TabLayout) search.findViewById(R.id.tabs)).getTabAt(1).select();
        // SUB1001 has one active row; its details intent below carries isActive true and both of
        // its packages, 2 in pricePackagesList.
        waitUntil(() -> count(active) == 1);
        assertEquals("SUB1001", text(row(root, active, 0), R.id.txtSubCode));
        row(root, active, 0).performClick();
        details = shadowOf(search).getNextStartedActivity();
        assertTrue(details.getBooleanExtra("isActive", false));
        assertEquals(2, new JSONObject(details.getStringExtra("subObject")).getJSONArray("pricePackagesList").length());

        // The next search (run again when Active is shown) lists only its own matches.
        search.findViewById(R.id.rb_other).performClick();
        ((EditText) search.findViewById(R.id.edt)).setText("CAF5012");
        // The CAF search runs while Active is still the selected tab, and selecting it again makes
        // the Active page search as well.
        search.findViewById(R.id.img_search).performClick();
        ((TabLayout) search.findViewById(R.id.tabs)).getTabAt(1).select();
        waitUntil(() -> !visible(activePage, R.id.loadingProgressbar));
        // A count of exactly 1 shows the earlier SUB1001 row was replaced rather than kept beside
        // the SUB1012 match.
        assertEquals(1, count(active));
        assertEquals("SUB1012", text(row(root, active, 0), R.id.txtSubCode));
    }

    @Test
    public void newSearchRefusesEmptyAndShortInputWithoutSending() {
        signIn();
        NewSearchActivity search = Robolectric.buildActivity(NewSearchActivity.class).setup().get();
        layout(search.getWindow().getDecorView());
        // From here on every AsyncTask handed to the executor is only counted, so sent[0] stays 0
        // only if none of the refused tries started a request.
        int[] sent = countRequests();
        EditText edt = search.findViewById(R.id.edt);
        search.findViewById(R.id.img_search).performClick();
        assertEquals("Please enter subscriber code", ShadowToast.getTextOfLatestToast());
        search.findViewById(R.id.rb_other).performClick();
        assertEquals("Enter CAF number", edt.getHint().toString());
        // The keyboard's search action goes through the same empty check as the search icon, using
        // the CAF wording once rb_other is chosen.
        edt.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals("Please enter CAF number", ShadowToast.getTextOfLatestToast());
        // Two characters fall below the minimum of 3 named in the toast.
        edt.setText("CA");
        search.findViewById(R.id.img_search).performClick();
        assertEquals("Please enter minimum 3 characters", ShadowToast.getTextOfLatestToast());
        search.findViewById(R.id.rb_sub).performClick();
        assertEquals("Enter subscriber code", edt.getHint().toString());
        // No refusal above started a task, since the counting executor saw nothing.
        assertEquals(0, sent[0]);
    }

    @Test
    public void searchTicksPendingRowsAndActivatesThemThroughBillingAndMiddleware() {
        signIn();
        // The seeded stub answers SUB100 with six pending rows; the first two are checked field by
        // field, including their service-type labels.
        SearchActivity search = search("SUB100", false);
        View root = search.getWindow().getDecorView();
        RecyclerView list = search.findViewById(R.id.RecyclerView_pending);
        assertEquals(6, count(list));
        assertEquals("SUB1001", text(row(root, list, 0), R.id.txtSubCode));
        assertEquals("Movies on Demand", text(row(root, list, 0), R.id.txtPackName));
        assertEquals("VOD", text(row(root, list, 0), R.id.txtServiceType));
        assertEquals("Sports Pack", text(row(root, list, 1), R.id.txtPackName));
        assertEquals("VOD & CATCHUP", text(row(root, list, 1), R.id.txtServiceType));

        // Ticking rows on the pending list shows Cancel and Activate and keeps Disconnect hidden.
        row(root, list, 0).findViewById(R.id.cbx).performClick();
        row(root, list, 1).findViewById(R.id.cbx).performClick();
        assertTrue(visible(root, R.id.btn_cancel) && visible(root, R.id.btn_active));
        assertFalse(visible(root, R.id.btn_disconnect));

        // Two ticked rows give two progress texts, "Processing 1 of 2" then "2 of 2". Only the
        // ticked packs change: SUB1001's 104 leaves staging for active, and SUB1002's 101 becomes
        // active while its 105 stays staged.
        List<String> progress = runBatch(search, R.id.btn_active, "Do you want to activate the selected package?", list);
        assertEquals(List.of("Processing 1 of 2", "Processing 2 of 2"), progress);
        assertTrue(stub.hasActive("SUB1001", "104") && !stub.hasStaging("SUB1001", "104"));
        assertTrue(stub.hasActive("SUB1002", "101") && stub.hasStaging("SUB1002", "105"));
        // The re-run search drops both activated rows, leaving 6 minus 2 = 5, and SUB1002's still
        // staged pack now heads the list.
        assertEquals(5, count(list));
        assertEquals("SUB1002", text(row(root, list, 0), R.id.txtSubCode));
        assertEquals("VOD and Catch-up Pack", text(row(root, list, 0), R.id.txtPackName));

        // The connection drops once the first request is sent: the rest count as failures and the batch ends.
        row(root, list, 0).findViewById(R.id.cbx).performClick();
        row(root, list, 1).findViewById(R.id.cbx).performClick();
        search.findViewById(R.id.btn_active).performClick();
        // This is set after the confirmation dialog opens but before it is confirmed, so it
        // applies to the batch's first request. The swapped executor runs that task on the thread
        // pool and then removes the active network, so the later items find no connection.
        dropConnectionAfterNextRequest();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Only the processing panel hiding is awaited, since a failed batch may not reload the
        // list; the first ticked row's pack 105 is still staged afterwards.
        waitUntil(() -> !visible(root, R.id.cons_processing));
        assertTrue(stub.hasStaging("SUB1002", "105"));
    }

    @Test
    public void searchSelectsAllActiveRowsAndDisconnectsThem() {
        signIn();
        // Clicking the Active radio runs the search itself, and the pending list is then hidden.
        SearchActivity search = search("SUB101", true);
        View root = search.getWindow().getDecorView();
        RecyclerView list = search.findViewById(R.id.RecyclerView_Active);
        assertEquals(3, count(list));
        assertFalse(visible(root, R.id.RecyclerView_pending));
        assertEquals("News Pack", text(row(root, list, 0), R.id.txtPackName));
        assertEquals("LTV", text(row(root, list, 0), R.id.txtServiceType));

        // A row ticked and unticked first does not keep Select all from ticking every row.
        row(root, list, 0).findViewById(R.id.cbx).performClick();
        row(root, list, 0).findViewById(R.id.cbx).performClick();
        search.findViewById(R.id.cbx_selectAll).performClick();
        layout(root);
        assertTrue(((CheckBox) row(root, list, 2).findViewById(R.id.cbx)).isChecked());
        assertTrue(visible(root, R.id.btn_disconnect));
        // On the active list only Disconnect shows; Cancel and Activate stay hidden.
        assertFalse(visible(root, R.id.btn_cancel) || visible(root, R.id.btn_active));

        // Three rows give three progress texts, one per item, in order.
        List<String> progress = runBatch(search, R.id.btn_disconnect, "Do you want to disconnect the selected package?", list);
        assertEquals(List.of("Processing 1 of 3", "Processing 2 of 3", "Processing 3 of 3"), progress);
        // All of a subscriber's package codes are sent: SUB1010 loses both of its packs.
        assertFalse(stub.hasActive("SUB1010", "102") || stub.hasActive("SUB1010", "111") || stub.hasActive("SUB1012", "111"));
        // SUB1011 loses 104 but keeps 109, and one row remains after the reload, the pack shown as
        // Tunes Plus (third party).
        assertTrue(!stub.hasActive("SUB1011", "104") && stub.hasActive("SUB1011", "109"));
        assertEquals(1, count(list));
        assertEquals("Tunes Plus (third party)", text(row(root, list, 0), R.id.txtPackName));

        // An empty reload shows only the message, which takes the taps meant for the old row.
        search.findViewById(R.id.cbx_selectAll).performClick();
        // Disconnecting the last row empties the list, so runBatch's wait ends on the
        // Rel_exception_records message instead of a new adapter.
        assertEquals(List.of("Processing 1 of 1"), runBatch(search, R.id.btn_disconnect, "Do you want to disconnect the selected package?", list));
        assertEquals("No records found", text(root, R.id.Txt_exception_records));
        CheckBox old = row(root, list, 0).findViewById(R.id.cbx);
        // tap() sends a real touch at the centre of the old checkbox through the window, so the
        // message panel lying above it receives the touch. The checkbox therefore stays unticked
        // and Disconnect stays hidden.
        tap(root, old);
        assertFalse(old.isChecked());
        assertFalse(visible(root, R.id.btn_disconnect));

        // Select all reaches the rows not redrawn since.
        SearchActivity many = search("SUB100", true);
        RecyclerView manyList = many.findViewById(R.id.RecyclerView_Active);
        many.findViewById(R.id.cbx_selectAll).performClick();
        assertEquals(6, runBatch(many, R.id.btn_disconnect, "Do you want to disconnect the selected package?", manyList).size());
        // SUB1009 loses both 101 and 106, so each of its package codes was sent.
        assertFalse(stub.hasActive("SUB1009", "101") || stub.hasActive("SUB1009", "106"));

        // A subscriber without package codes counts as a failure and the batch ends.
        SearchActivity bare = search("SUB1005", true);
        RecyclerView bareList = bare.findViewById(R.id.RecyclerView_Active);
        row(bare.getWindow().getDecorView(), bareList, 0).findViewById(R.id.cbx).performClick();
        // A single progress text shows the one item was tried before the batch ended.
        assertEquals(List.of("Processing 1 of 1"), runBatch(bare, R.id.btn_disconnect, "Do you want to disconnect the selected package?", bareList));
    }

    @Test
    public void cancelBatchGoesOnPastAnItemTheStubRefuses() {
        signIn();
        // This pending list for SUB101 is loaded first and kept unchanged, so it goes stale once
        // the other screen acts.
        SearchActivity stale = search("SUB101", false);
        RecyclerView staleList = stale.findViewById(R.id.RecyclerView_pending);
        assertEquals(2, count(staleList));

        // Meanwhile another screen cancels SUB1010's first pending pack (Kids Pack, 103).
        SearchActivity other = search("SUB1010", false);
        RecyclerView otherList = other.findViewById(R.id.RecyclerView_pending);
        row(other.getWindow().getDecorView(), otherList, 0).findViewById(R.id.cbx).performClick();
        // The second screen cancels SUB1010's pack 103, which the stub then no longer holds in
        // staging.
        assertEquals(List.of("Processing 1 of 1"), runBatch(other, R.id.btn_cancel, "Do you want to cancel the selected package?", otherList));
        assertFalse(stub.hasStaging("SUB1010", "103"));

        // The stale list still offers it: the stub refuses that item and the batch goes on. A row
        // ticked and unticked first does not keep Select all from ticking every row.
        View root = stale.getWindow().getDecorView();
        // Ticking and unticking row 0 before Select all is the same case the disconnect test
        // covers, here on the pending list.
        row(root, staleList, 0).findViewById(R.id.cbx).performClick();
        row(root, staleList, 0).findViewById(R.id.cbx).performClick();
        stale.findViewById(R.id.cbx_selectAll).performClick();
        assertTrue(((CheckBox) row(root, staleList, 1).findViewById(R.id.cbx)).isChecked());
        // Two progress texts appear even though the stub refuses the first item, so a refused item
        // does not end the batch.
        List<String> progress = runBatch(stale, R.id.btn_cancel, "Do you want to cancel the selected package?", staleList);
        assertEquals(List.of("Processing 1 of 2", "Processing 2 of 2"), progress);
        // SUB1011's 111 is cancelled, while SUB1010 still holds 107 and 104 in staging.
        assertFalse(stub.hasStaging("SUB1011", "111"));
        assertTrue(stub.hasStaging("SUB1010", "107") && stub.hasStaging("SUB1010", "104"));
        // The reload keeps one row, Regional Pack, out of the stale list's two.
        assertEquals(1, count(staleList));
        assertEquals("Regional Pack", text(row(root, staleList, 0), R.id.txtPackName));
    }

    @Test
    public void searchRefusesEmptyCodeWithoutSending() {
        signIn();
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        // Counting starts after setup, so any task started during the activity's creation is not
        // counted.
        int[] sent = countRequests();
        search.findViewById(R.id.img_search).performClick();
        assertEquals("Enter subscriber code", ShadowToast.getTextOfLatestToast());
        assertEquals(0, sent[0]);
        // The refused search leaves the results container hidden.
        assertFalse(visible(search.getWindow().getDecorView(), R.id.cons_RecyclerView));
    }

    @Test
    public void dialogListsSubscribersPendingAndActivePacksInTabs() throws Exception {
        signIn();
        FragmentActivity host = Robolectric.buildActivity(NewHomeActivity.class).setup().get();
        TabbedDialog dialog = new TabbedDialog();
        dialog.show(host.getSupportFragmentManager(), "search");
        // The dialog is added through a fragment transaction; idling attaches it before its window
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        View root = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ((EditText) root.findViewById(R.id.edt)).setText("SUB1001");
        ((EditText) root.findViewById(R.id.edt)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        layout(root);

        // The pages live in the dialog's child fragment manager, not the host's.
        RecyclerView pending = list(dialog.getChildFragmentManager(), 0);
        RecyclerView active = list(dialog.getChildFragmentManager(), 1);
        // Both lists fill from their own answers, so the test waits until each holds SUB1001's
        // single row.
        waitUntil(() -> count(pending) == 1 && count(active) == 1);
        TabLayout tabs = root.findViewById(R.id.tabs);
        assertEquals("Pending", tabs.getTabAt(0).getText().toString());
        assertEquals("Active", tabs.getTabAt(1).getText().toString());
        row(root, pending, 0).performClick();
        // Details is started from the host activity, so the host's shadow records the intent.
        JSONObject sub = new JSONObject(shadowOf(host).getNextStartedActivity().getStringExtra("subObject"));
        assertEquals("SUB1001", sub.getString("subscriberCode"));
        // The pending row's first package is pricePackageId 104.
        assertEquals(104, sub.getJSONArray("pricePackagesList").getJSONObject(0).getInt("pricePackageId"));

        tabs.getTabAt(1).select();
        layout(root);
        // Selecting Active shows Disconnect and hides linLay_active; going back to Pending below
        // reverses both.
        assertTrue(visible(root, R.id.btn_disconnect));
        assertFalse(visible(root, R.id.linLay_active));
        row(root, active, 0).performClick();
        sub = new JSONObject(shadowOf(host).getNextStartedActivity().getStringExtra("subObject"));
        assertEquals(2, sub.getJSONArray("pricePackagesList").length());

        tabs.getTabAt(0).select();
        assertTrue(visible(root, R.id.linLay_active));
        assertFalse(visible(root, R.id.btn_disconnect));

        // A second search rebuilds the tabs, and only its own listener answers them.
        ((EditText) root.findViewById(R.id.edt)).setText("SUB1012");
        ((EditText) root.findViewById(R.id.edt)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        layout(root);
        // tabs still refers to the same TabLayout view, while the Active page is looked up again
        // because the second search rebuilt it.
        tabs.getTabAt(1).select();
        assertTrue(visible(root, R.id.btn_disconnect));
        RecyclerView second = list(dialog.getChildFragmentManager(), 1);
        // Only the new page is read, and it shows SUB1012 alone.
        waitUntil(() -> count(second) == 1);
        assertEquals("SUB1012", text(row(root, second, 0), R.id.txtSubCode));
    }

    @Test
    public void dialogRefusesEmptyCodeWithoutSending() {
        signIn();
        FragmentActivity host = Robolectric.buildActivity(NewHomeActivity.class).setup().get();
        new TabbedDialog().show(host.getSupportFragmentManager(), "search");
        shadowOf(Looper.getMainLooper()).idle();
        int[] sent = countRequests();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.edt)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The dialog refuses the empty code with the same toast text as SearchActivity and counts
        // no request.
        assertEquals("Enter subscriber code", ShadowToast.getTextOfLatestToast());
        assertEquals(0, sent[0]);
    }

    /** Opens SearchActivity, types the code and searches Pending (search action) or Active (radio). */
    private static SearchActivity search(String code, boolean active) {
        // Pending is searched through the keyboard action and Active by clicking its radio. The
        // wait for a non-empty list means this helper only suits codes that have matches.
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        EditText edt = search.findViewById(R.id.edt);
        edt.setText(code);
        if (active) {
            search.findViewById(R.id.radBtnActive).performClick();
        } else {
            edt.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        }
        RecyclerView list = search.findViewById(active ? R.id.RecyclerView_Active : R.id.RecyclerView_pending);
        waitUntil(() -> count(list) > 0);
        // The final layout binds the rows, so callers can read them through row().
        layout(search.getWindow().getDecorView());
        return search;
    }

    /** Clicks the action, confirms it, and waits for the re-run search; returns the progress texts shown. */
    private static List<String> runBatch(Activity search, int button, String question, RecyclerView list) {
        List<String> progress = new ArrayList<>();
        ((TextView) search.findViewById(R.id.txtProgress)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                progress.add(s.toString());
            }
            public void afterTextChanged(Editable s) { }
        });
        search.findViewById(button).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(question, shadowOf(confirm).getTitle().toString());
        // The adapter is captured before confirming. The wait treats a different adapter object,
        // or the empty-results message, as the reload having arrived, and also needs the
        // processing panel hidden.
        RecyclerView.Adapter<?> before = list.getAdapter();
        // The action is confirmed with the dialog's negative button.
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        View root = search.getWindow().getDecorView();
        waitUntil(() -> (list.getAdapter() != before || visible(root, R.id.Rel_exception_records)) && !visible(root, R.id.cons_processing));
        layout(root);
        return progress;
    }

    /** Taps the middle of the target through the window, so whatever lies on top of it takes the tap. */
    private static void tap(View root, View target) {
        int[] at = new int[2];
        target.getLocationInWindow(at);
        // getLocationInWindow gives the top-left corner, so a 100 by 60 view at (20, 300) is
        // tapped at (70, 330).
        float x = at[0] + target.getWidth() / 2f, y = at[1] + target.getHeight() / 2f;
        root.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up event follows the down by 50 ms at the same point, so the root dispatches a
        // complete tap to whichever view is topmost there.
        root.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Counts AsyncTasks (every HTTP call of the app is one) started from now on, without running them. */
    private static int[] countRequests() {
        int[] sent = new int[1];
        // The override counts each runnable and never runs it, so no answer is ever delivered; the
        // one-element array lets the lambda change a value the test reads.
        ShadowPausedAsyncTask.overrideExecutor(r -> sent[0]++);
        return sent;
    }

    /** Idles the main looper and lays the window out at a fixed phone size. */
    private static void layout(View root) {
        shadowOf(Looper.getMainLooper()).idle();
        // Both measure specs are EXACTLY, so the decor view takes the full 1080 by 1920 whatever
        // its content asks for.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        // The second idle runs work posted during layout, such as RecyclerView binding.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The RecyclerView of the pending (0) or active (1) pager page that the manager holds. */
    private static RecyclerView list(FragmentManager pages, int page) {
        // The first fragment of the matching class wins, and an AssertionError signals that the
        // page has not been created yet.
        Class<?> type = page == 0 ? TpPendingFragment.class : ActiveFragment.class;
        for (Fragment fragment : pages.getFragments()) {
            if (type.isInstance(fragment)) {
                return fragment.getView().findViewById(R.id.RecyclerView);
            }
        }
        throw new AssertionError("no page " + page);
    }

    private static int count(RecyclerView list) {
        // A null adapter counts as 0, so waitUntil can poll before the first answer is set.
        return list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
    }

    private static View row(View root, RecyclerView list, int position) {
        // Laying out first binds the holder. findViewHolderForAdapterPosition returns null for a
        // row not laid out, so a position beyond the 1920-pixel window would fail here.
        layout(root);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static boolean visible(View root, int id) {
        // isShown is true only when the view and each ancestor are VISIBLE and attached to a
        // window, so a hidden parent hides the child too.
        return root.findViewById(id).isShown();
    }
}
