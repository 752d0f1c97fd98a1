/*
 * Robolectric tests that drive PayActivity through its controller against the fee and receipt
 * endpoints. They check the rows built from the server's three items, the status badge rules,
 * adapter data handling, reloading on resume and receipt download. Work finishes on background
 * threads, so tests poll with await, which idles the main looper so posted UI callbacks run. Rows
 * are reached through the RecyclerView's view holders, so they exist only after the list has laid
 * them out.
 */
package com.cyvaren.app.parent.menu.items.fee;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cyvaren.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.function.BooleanSupplier;

// Needs the stand-in of stubs/ on localhost:8000 (see README.md).
@RunWith(RobolectricTestRunner.class)
public class FeesStatusTest {
    /**
     * One controller per test instance; tests either fully set it up through launch or only create
     * the activity to get a Context for a bare adapter.
     */
    private final ActivityController<PayActivity> controller = Robolectric.buildActivity(PayActivity.class);
    /**
     * Directory on external storage where downloaded receipts are expected to be saved.
     */
    private final File receipts = new File(Environment.getExternalStorageDirectory(), "Oakfield Academy/FeeReceipt");
    private PayActivity activity;
    private RecyclerView list;

    /**
     * Polls up to 250 times with 20 ms sleeps, about 5 seconds, idling the main looper each round
     * so runnables posted by worker threads execute. The final assert fails the test if the
     * condition never held.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private void launch() throws InterruptedException {
        activity = controller.setup().get();
        // The fragment's RecyclerView is the only child of the content frame, since onCreateView
        // returns it directly.
        list = (RecyclerView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // Three is the number of items the server returns, so launch returns only after the first
        // load has been bound.
        await(() -> list.getChildCount() == 3);
    }

    /**
     * findViewHolderForAdapterPosition returns null for positions not laid out, so this works only
     * for rows currently on screen.
     */
    private View row(int position, int id) {
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    private String text(int position, int id) {
        return ((TextView) row(position, id)).getText().toString();
    }

    @Test
    public void launchShowsOneRowPerServerItem() throws Exception {
        launch();
        assertEquals("First Term", text(0, R.id.textView44));
        assertEquals("2025/2026", text(0, R.id.textView7));
        assertEquals(" - ", text(0, R.id.textView42));
        assertEquals("Paid", text(0, R.id.status_icon));
        assertEquals("NGN 12,500", text(1, R.id.textView42));
        assertEquals("Processing", text(1, R.id.status_icon));
        assertEquals("Not Paid", text(2, R.id.status_icon));
    }

    @Test
    public void badgeFollowsPayStatus() {
        FeesStatusAdapter adapter = new FeesStatusAdapter(controller.create().get(), null);
        // A bare FrameLayout is enough as the parent; the single holder is rebound for every case.
        FeesStatusAdapter.MainViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(controller.get()), 0);
        // Columns are offline_paystatus_key, online_status, expected badge text and expected
        // background. An unknown key such as x defers to online_status, partly_paid shows no text,
        // a null key still reads paid from online_status, and a null online status gives Not Paid.
        Object[][] cases = {
                {"full_payment_awaiting", "", "Processing", R.drawable.bg_blue},
                {"half_payment_awaiting", "", "Processing", R.drawable.bg_blue},
                {"partly_paid", "", "", R.drawable.party_paid},
                {"fully_paid", "", "Paid", R.drawable.green_background},
                {"x", "paid", "Paid", R.drawable.green_background},
                {"x", "", "Not Paid", R.drawable.red_background},
                {null, "paid", "Paid", R.drawable.green_background},
                {"x", null, "Not Paid", R.drawable.red_background}};
        for (Object[] c : cases) {
            adapter.setData(Collections.singletonList(fee((String) c[0], (String) c[1])));
            adapter.onBindViewHolder(holder, 0);
            assertEquals(c[2], holder.statusIcon.getText().toString());
            // getCreatedFromResId tells which drawable resource the badge background was loaded
            // from.
            assertEquals(c[3], shadowOf(holder.statusIcon.getBackground()).getCreatedFromResId());
        }
    }

    @Test
    public void setDataKeepsTheGivenListOrAnEmptyOne() {
        FeesStatusAdapter adapter = new FeesStatusAdapter(controller.create().get(), null);
        ArrayList<FeesStatusFragment.TempFee> fees = new ArrayList<>();
        // The two-argument overload must keep the exact list instance, while null through the
        // one-argument form becomes an empty list.
        adapter.setData(fees, 0);
        assertSame(fees, adapter.getData());
        adapter.setData(null);
        assertTrue(adapter.getData().isEmpty());
    }

    @Test
    public void resumeAfterDownloadReloadsTheStatuses() throws Exception {
        launch();
        FeesStatusAdapter adapter = (FeesStatusAdapter) list.getAdapter();
        // Data is cleared first so that reaching three items again can only come from the reload
        // started in onResume.
        adapter.setData(null);
        FeesStatusFragment.flagRefreshStatus = true;
        // Pausing then resuming drives onResume, which must consume the flag.
        controller.pause().resume();
        await(() -> adapter.getItemCount() == 3);
        assertFalse(FeesStatusFragment.flagRefreshStatus);
    }

    @Test
    public void downloadSavesOpensAndReopensTheReceipt() throws Exception {
        launch();
        ComponentName viewer = new ComponentName("viewer", "viewer.Pdf");
        IntentFilter pdf = new IntentFilter(Intent.ACTION_VIEW);
        pdf.addCategory(Intent.CATEGORY_DEFAULT);
        pdf.addDataScheme("content");
        // Registers a viewer that accepts ACTION_VIEW on content URIs, so the intent that opens
        // the receipt resolves to an activity.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(viewer, pdf);

        row(0, R.id.imageView25).performClick();
        // textView106 becoming visible signals that the download finished and the row switched to
        // its open state.
        await(() -> row(0, R.id.textView106).getVisibility() == View.VISIBLE);
        // The saved file must match the source PDF byte for byte.
        assertArrayEquals(Files.readAllBytes(new File("stubs/receipts/first-term.pdf").toPath()),
                Files.readAllBytes(new File(receipts, "first-term.pdf").toPath()));
        assertEquals(View.GONE, row(0, R.id.imageView25).getVisibility());
        assertEquals(View.GONE, row(0, R.id.progressBar2).getVisibility());
        // A finished download sets the refresh flag, so the statuses reload on the next resume.
        assertTrue(FeesStatusFragment.flagRefreshStatus);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        // The receipt is exposed through a content URI, and the read-grant flag lets the viewer
        // open it.
        assertEquals("content://com.cyvaren.gssidukoro.provider/fee_receipts/first-term.pdf", opened.getDataString());
        assertTrue((opened.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // Clicking the open view again must start an intent for the same URI.
        row(0, R.id.textView106).performClick();
        assertEquals(opened.getData(), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void failedOrOfflineDownloadToastsAndKeepsNoFile() throws Exception {
        launch();
        row(2, R.id.imageView25).performClick(); // the stand-in answers 404 for this receipt
        // The toast is awaited because the error arrives through a posted callback.
        await(() -> "Fail to download File".equals(ShadowToast.getTextOfLatestToast()));
        // A failed download must leave no receipt file behind and must hide the row's progress
        // bar.
        assertFalse(new File(receipts, "third-term.pdf").exists());
        assertEquals(View.GONE, row(2, R.id.progressBar2).getVisibility());

        // Clearing the active network makes the connectivity check fail; the toast is asserted
        // without await, so it must be shown synchronously on click.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        row(0, R.id.imageView25).performClick();
        assertEquals("No Internet Connection", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Builds a minimal TempFee with an empty FeeResponse and a zero outstanding amount, so only
     * the two status fields vary between cases.
     */
    private static FeesStatusFragment.TempFee fee(String key, String onlineStatus) {
        FeesStatusFragment.TempFee fee = new FeesStatusFragment.TempFee();
        fee.feeResponse = new FeeResponse();
        fee.studentFee = new StudentFee();
        fee.studentFee.outstandingAmount = 0.0;
        fee.studentFee.offline_paystatus_key = key;
        fee.studentFee.online_status = onlineStatus;
        return fee;
    }
}
