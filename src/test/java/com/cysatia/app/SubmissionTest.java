/*
 * Fills OfflineFormActivity through its ViewPager2 tabs and queues a book submission. It then
 * checks how the queued form reaches the site's submissions route once a login cookie is set.
 * submitOffline returns the MainActivity intent the form starts. The upload test opens
 * MainActivity with that intent, and the upload follows; the last test calls SubmissionSyncManager
 * itself. The site keeps each accepted upload in site.submissions, with file parts reduced to a
 * name and a size, and refuses a form whose title is blank.
 */
package com.cysatia.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The offline book-submission form and the upload of what it queued. */
public class SubmissionTest extends SiteTest {
    private OfflineFormActivity openForm() {
        return Robolectric.buildActivity(OfflineFormActivity.class).setup().get();
    }

    /** Swipes the form to a tab, as a user does. */
    private static void showTab(OfflineFormActivity form, int tab) {
        ((ViewPager2) form.findViewById(R.id.viewPager)).setCurrentItem(tab, false);
        // Runs posted work over 100 ms of looper time so the pager settles on the tab before its
        // views are used.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Fills the Details tab the way a user does: swipe to it, then type. */
    private static void fillDetails(OfflineFormActivity form, String title, String authors) {
        // Details is tab 1, the same tab the empty-title check moves the pager to.
        showTab(form, 1);
        ((EditText) form.findViewById(R.id.edtTitle)).setText(title);
        ((EditText) form.findViewById(R.id.edtAuthors)).setText(authors);
    }

    /** Submits a book offline, with its manuscript when there is one, and answers the MainActivity intent the form starts. */
    private Intent submitOffline(String title, File manuscript) {
        OfflineFormActivity form = openForm();
        fillDetails(form, title, "Ngozi Obi");
        if (manuscript != null) {
            // Files is tab 4, which holds the interior-file button.
            showTab(form, 4);
            form.findViewById(R.id.btnPickInterior).performClick();
            // Robolectric records the picker started for a result, so receiveResult can answer it
            // with the manuscript's file Uri as if the user had chosen it.
            Intent pick = shadowOf(form).getNextStartedActivityForResult().intent;
            shadowOf(form).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(manuscript)));
        }
        form.findViewById(R.id.btnSubmitOffline).performClick();
        // This returns the MainActivity intent that the form starts after queuing.
        return shadowOf(form).getNextStartedActivity();
    }

    @Test
    public void formSavesDraftRefusesEmptyTitleAndQueuesSubmission() {
        // Offline, the form shows its banner and nothing can upload while it is filled.
        network(false);
        OfflineFormActivity form = openForm();
        TabLayout tabs = form.findViewById(R.id.tabLayout);
        assertEquals(5, tabs.getTabCount());
        assertEquals("Files", tabs.getTabAt(4).getText().toString());
        assertEquals(View.VISIBLE, form.findViewById(R.id.offlineBanner).getVisibility());

        // With no title, Submit only shows a toast and moves the pager to Details.
        form.findViewById(R.id.btnSubmitOffline).performClick();
        assertEquals("Please enter a book title", ShadowToast.getTextOfLatestToast());
        assertEquals(1, ((ViewPager2) form.findViewById(R.id.viewPager)).getCurrentItem());

        fillDetails(form, "Lagos Nights", "Ngozi Obi");
        // Then Copyright and Type, and on to Files: every tab's fields are read, shown or not.
        ((EditText) form.findViewById(R.id.edtCopyrightHolder)).setText("Ngozi Obi");
        ((RadioGroup) form.findViewById(R.id.rgIsbnOption)).check(R.id.rbRequestIsbn);
        assertFalse(form.findViewById(R.id.edtIsbn).isShown());
        ((Spinner) form.findViewById(R.id.spinnerProductType)).setSelection(6);
        showTab(form, 4);
        // With Ebook chosen, the paperback price field is expected to be GONE on the Files tab.
        assertEquals(View.GONE, form.findViewById(R.id.edtPaperbackPrice).getVisibility());
        form.findViewById(R.id.btnSaveDraft).performClick();
        assertEquals("Draft saved", ShadowToast.getTextOfLatestToast());
        // One saved draft reads as the singular "1 draft".
        assertEquals("1 draft", ((TextView) form.findViewById(R.id.txtDraftCount)).getText().toString());

        form.findViewById(R.id.btnSubmitOffline).performClick();
        assertEquals("📤 Book submitted to offline queue", ShadowToast.getTextOfLatestToast());
        Intent main = shadowOf(form).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // The form passes MainActivity a trigger_sync extra and finishes itself.
        assertTrue(main.getBooleanExtra("trigger_sync", false));
        assertTrue(form.isFinishing());
        // A pending entry holds a uuid. The form's fields are stored separately under that uuid,
        // keyed by the site's field names such as vendor_product_name.
        JSONObject queued = OfflineStore.readSubmissionForm(app, OfflineStore.readPendingSubmissions(app).optJSONObject(0).optString("uuid"));
        assertEquals("Lagos Nights", queued.optString("vendor_product_name"));
        assertEquals("Ngozi Obi", queued.optString("copyright_holder"));
        assertEquals("request_isbn", queued.optString("isbn_option"));
        assertEquals("Ebook", queued.optString("select_a_product_type"));
    }

    @Test
    public void pendingSubmissionsUploadWhenSignedInAndOnline() throws Exception {
        // A manuscript whose name has no extension.
        File manuscript = new File(app.getCacheDir(), "manuscript");
        Files.write(manuscript.toPath(), "Chapter one. The harmattan came early.".getBytes(StandardCharsets.UTF_8));
        Intent main = submitOffline("Lagos Nights", manuscript);
        // The cookie is set before MainActivity starts, so the upload it triggers is sent signed
        // in.
        signIn("amara");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        await("uploaded", () -> "📤 1 offline submission(s) synced".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Lagos Nights", site.submissions.get(0).optString("vendor_product_name"));
        // The site counts a file part in ISO-8859-1 characters, one per byte, so the size must
        // equal the bytes written to the manuscript.
        assertEquals(manuscript.length(), site.submissions.get(0).getJSONObject("files").getJSONObject("interior_file").getLong("size"));
        assertEquals(0, OfflineStore.getPendingSubmissionCount(app));
        // Once the queue is empty, the drawer's pending badge is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.drawerPendingBadge).getVisibility());
    }

    @Test
    public void submissionsStayPendingWithoutSessionAndFailWhenRefused() throws Exception {
        // Without a login cookie the run still reports through its callback. The form stays
        // queued, and no submissions request reaches the site.
        submitOffline("Lagos Nights", null);
        AtomicReference<SubmissionSyncManager.Result> run = new AtomicReference<>();
        SubmissionSyncManager.getInstance().syncPending(app, run::set);
        await("run without session", () -> run.get() != null);
        assertEquals(1, OfflineStore.getPendingSubmissionCount(app));
        assertFalse(site.received("/wp-json/spb/v1/submissions"));

        // Back saves the draft as it stands, here without a title, which the site refuses.
        openForm().findViewById(R.id.btnFormBack).performClick();
        signIn("amara");
        // Clearing the result makes the await below wait for the second run, not the first run's
        // result.
        run.set(null);
        SubmissionSyncManager.getInstance().syncPending(app, run::set);
        await("run with session", () -> run.get() != null);
        // Two POSTs reach the site but only the titled form is accepted, so synced is 1. Both
        // forms leave the queue anyway: a refused form is dropped, not kept for another try.
        assertEquals(1, run.get().synced);
        assertEquals(1, site.submissions.size());
        assertEquals(2, site.requests.stream().filter(r -> r.startsWith("POST /wp-json/spb/v1/submissions")).count());
        assertEquals(0, OfflineStore.getPendingSubmissionCount(app));
    }
}
