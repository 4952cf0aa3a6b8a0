/*
 * Collects a five-tab book publishing form into a JSON object and stores it through OfflineStore,
 * together with copies of the files the user picks, keyed by a UUID generated for each activity
 * instance. onCreate builds the ViewPager2 tabs, wires the back, save-draft and submit buttons,
 * and starts a 30-second save loop on a main-thread Handler; changing tabs restarts that loop.
 * Fields are read and written by view ID with findViewById, so collectFormData and loadDraft use
 * the same JSON keys for the same views. Picked files are copied into a directory named after
 * draftUuid and passed to saveDraft as File fields. submitOffline checks the title and authors,
 * saves, and returns to MainActivity with a sync request extra.
 */
package com.cysatia.app;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * OfflineFormActivity — Tabbed publishing form for offline mode.
 *
 * Tabs: Type / Details / Copyright / Pricing / Files.
 * Submit stores the complete form on device and queues it for sync.
 *
 * Auto-save every 30 seconds. Files stored on device.
 */
public class OfflineFormActivity extends AppCompatActivity {

    /**
     * View references are assigned in onCreate and used by the submit validation, the draft badge
     * and the offline banner.
     */
    private ViewPager2 viewPager;
    private TabLayout tabLayout;
    private TextView txtDraftCount;
    private View offlineBanner;

    // Offline store
    private String draftUuid;

    // File URIs (picked by user)
    private Uri pickedInteriorUri;
    /**
     * URIs the user last picked for each file slot, set in the picker callbacks alongside the
     * matching copied File.
     */
    private Uri pickedFrontCoverUri;
    private Uri pickedBackCoverUri;
    private Uri pickedCoverWrapUri;
    private Uri pickedSpineUri;

    // Copied files on internal storage
    private File interiorFile;
    /**
     * Non-null only after copyUriToFile succeeds; saveDraft sends just the non-null ones to
     * OfflineStore.
     */
    private File frontCoverFile;
    private File backCoverFile;
    private File coverWrapFile;
    private File spineFile;

    // Auto-save
    private final Handler autoSaveHandler = new Handler(Looper.getMainLooper());
    /**
     * Saves, then posts itself again, so a single post from onCreate keeps a save running every 30
     * seconds until the callbacks are removed.
     */
    private final Runnable autoSaveRunnable = new Runnable() {
        @Override
        public void run() {
            saveDraft(false);
            autoSaveHandler.postDelayed(this, 30000); // every 30 seconds
        }
    };

    /**
     * Last product type reported through onProductTypeChanged; true means the e-book layout is
     * shown.
     */
    private boolean isEbook = false;

    /* ═══════════════════════════════════════════════════
       Lifecycle
       ═══════════════════════════════════════════════════ */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offline_form);

        // A new random ID for each activity creation; it is the draft's OfflineStore key, the
        // _offline_uuid form value and the name of the folder that picked files are copied into.
        draftUuid = UUID.randomUUID().toString();

        viewPager = findViewById(R.id.viewPager);
        tabLayout = findViewById(R.id.tabLayout);
        txtDraftCount = findViewById(R.id.txtDraftCount);
        offlineBanner = findViewById(R.id.offlineBanner);

        // Back button
        findViewById(R.id.btnFormBack).setOnClickListener(v -> {
            saveDraft(false);
            finish();
        });

        // Save Draft
        findViewById(R.id.btnSaveDraft).setOnClickListener(v -> {
            saveDraft(false);
            Toast.makeText(this, "Draft saved", Toast.LENGTH_SHORT).show();
        });

        // Submit Offline
        findViewById(R.id.btnSubmitOffline).setOnClickListener(v -> submitOffline());

        // Setup pager
        FormPagerAdapter adapter = new FormPagerAdapter(this);
        // The adapter supplies five pages, matching the five tab labels below; the mediator
        // indexes tabLabels by page position.
        viewPager.setAdapter(adapter);
        // Keeps all five tab pages attached, so the form's fields are found whichever tab shows.
        viewPager.setOffscreenPageLimit(4);

        // Tab labels
        String[] tabLabels = {"Type", "Details", "Copyright", "Pricing", "Files"};

        new TabLayoutMediator(tabLayout, viewPager,
                (tab, position) -> tab.setText(tabLabels[position])
        ).attach();

        // Restart the auto-save timer whenever the tab changes
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                autoSave();
            }
        });

        // Load existing draft
        loadDraft();
        // Runs after loadDraft so the badge reflects the store's pending count when the screen
        // first shows.
        updateDraftCount();

        // Start auto-save
        autoSaveHandler.postDelayed(autoSaveRunnable, 30000);

        // Offline check
        if (!isNetworkAvailable()) {
            // Checked once at creation; the banner is never hidden again while the activity lives.
            offlineBanner.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onDestroy() {
        // Stops the self-reposting save loop; without this the Handler would keep saving a
        // destroyed activity's views every 30 seconds.
        autoSaveHandler.removeCallbacks(autoSaveRunnable);
        super.onDestroy();
    }

    /**
     * Cancels any pending save and schedules one 30 seconds from now, so saves happen 30 seconds
     * after the last tab change rather than on a fixed clock.
     */
    private void autoSave() {
        autoSaveHandler.removeCallbacks(autoSaveRunnable);
        autoSaveHandler.postDelayed(autoSaveRunnable, 30000);
    }

    /* ═══════════════════════════════════════════════════
       Form data collection
       ═══════════════════════════════════════════════════ */

    private JSONObject collectFormData() {
        // Every value is a String: empty when a view is missing or blank, trimmed text for fields
        // and the selected item's text for spinners.
        JSONObject form = new JSONObject();
        try {
            // Step 1: Product type selection
            form.put("select_a_product_type", getSelectedProductTypes());
            form.put("book_type", getSpinnerValue(R.id.spinnerBookSize));
            form.put("binding_type", getSpinnerValue(R.id.spinnerBindingType));
            form.put("book_edition", getSpinnerValue(R.id.spinnerEdition));

            // Step 2: Book details
            form.put("vendor_product_name", getEditTextValue(R.id.edtTitle));
            form.put("authors", getEditTextValue(R.id.edtAuthors));
            form.put("vendor_description", getEditTextValue(R.id.edtSynopsis));
            form.put("book_keywords", getEditTextValue(R.id.edtKeywords));
            form.put("product_category", getEditTextValue(R.id.edtCategories));
            form.put("number_of_pages_", getEditTextValue(R.id.edtPages));
            form.put("language", getSpinnerValue(R.id.spinnerLanguage));
            form.put("interior_print_type", getSpinnerValue(R.id.spinnerInteriorPrint));
            form.put("interior_paper_type", getSpinnerValue(R.id.spinnerInteriorPaper));
            form.put("cover_finish", getSpinnerValue(R.id.spinnerCoverFinish));
            form.put("sub-title", getEditTextValue(R.id.edtSubtitle));
            form.put("publisher_", getEditTextValue(R.id.edtPublisher));

            // ISBN option
            RadioGroup rgIsbn = findViewById(R.id.rgIsbnOption);
            // The request option wins unless rbHaveIsbn is the checked button, so with no button
            // checked the form records request_isbn; a missing group records have_isbn.
            boolean isbnYes = rgIsbn != null && rgIsbn.getCheckedRadioButtonId() != R.id.rbHaveIsbn;
            form.put("isbn_option", isbnYes ? "request_isbn" : "have_isbn");
            form.put("existing_isbn", getEditTextValue(R.id.edtIsbn));

            // Step 3: Copyright
            form.put("copyright_holder", getEditTextValue(R.id.edtCopyrightHolder));
            form.put("copyright_status", getSpinnerValue(R.id.spinnerCopyrightStatus));
            form.put("copyright_year", getEditTextValue(R.id.edtCopyrightYear));
            form.put("distribution_rights", getSpinnerValue(R.id.spinnerDistribution));
            form.put("audience", getSpinnerValue(R.id.spinnerAudience));

            // Step 4: Pricing
            form.put("paperback_price", getEditTextValue(R.id.edtPaperbackPrice));
            form.put("hardcover_price", getEditTextValue(R.id.edtHardcoverPrice));
            form.put("ebook_price", getEditTextValue(R.id.edtEbookPrice));

            // Metadata
            form.put("_offline_uuid", draftUuid);
            // The two payment statuses are written as unpaid on every save, whatever was stored
            // before.
            form.put("isbn_payment_status", "unpaid");
            form.put("cover_design_payment_status", "unpaid");

        } catch (JSONException e) {
            // Ignore
        }
        // A JSONException stops filling partway, and the object is returned with only the keys put
        // before it.
        return form;
    }

    private String getSelectedProductTypes() {
        // Returns the one selected item's text, or an empty string when the spinner is missing or
        // has no selection.
        Spinner spinnerType = findViewById(R.id.spinnerProductType);
        if (spinnerType != null && spinnerType.getSelectedItem() != null) {
            return spinnerType.getSelectedItem().toString();
        }
        return "";
    }

    private String getSpinnerValue(int spinnerId) {
        Spinner spinner = findViewById(spinnerId);
        // The adapter check covers spinners whose items are not loaded yet, which yield an empty
        // string.
        if (spinner != null && spinner.getAdapter() != null && spinner.getSelectedItem() != null) {
            return spinner.getSelectedItem().toString();
        }
        return "";
    }

    private String getEditTextValue(int editTextId) {
        EditText edt = findViewById(editTextId);
        // Trimming means a field of only spaces counts as empty, which is what the submit
        // validation relies on.
        return edt != null ? edt.getText().toString().trim() : "";
    }

    /* ═══════════════════════════════════════════════════
       Save / Load drafts
       ═══════════════════════════════════════════════════ */

    private void saveDraft(boolean showToast) {
        // Each save rebuilds the whole form from the views and sends it with the current file map,
        // so the store receives the full current state rather than changes only.
        JSONObject form = collectFormData();

        Map<String, File> files = new HashMap<>();
        if (interiorFile != null) files.put("interior_file", interiorFile);
        if (frontCoverFile != null) files.put("front_cover", frontCoverFile);
        if (backCoverFile != null) files.put("back_cover", backCoverFile);
        if (coverWrapFile != null) files.put("complete_cover_wrap", coverWrapFile);
        if (spineFile != null) files.put("spine", spineFile);

        // The same draftUuid is used on every call, so repeated saves from this activity go to one
        // submission entry.
        OfflineStore.saveSubmission(this, draftUuid, form, files);
        updateDraftCount();
        // Every call in this activity passes false, so the toast for a draft save comes from the
        // button handler instead.
        if (showToast) Toast.makeText(this, "Draft saved ✓", Toast.LENGTH_SHORT).show();
    }

    /**
     * Restores views from the stored form for draftUuid; returns early when the store has nothing
     * for that ID.
     */
    private void loadDraft() {
        JSONObject form = OfflineStore.readSubmissionForm(this, draftUuid);
        if (form == null) return;

        // Product type dropdown
        setSpinnerValue(R.id.spinnerProductType, form.optString("select_a_product_type"));

        // Step 1
        setSpinnerValue(R.id.spinnerBookSize, form.optString("book_type"));
        setSpinnerValue(R.id.spinnerBindingType, form.optString("binding_type"));
        setSpinnerValue(R.id.spinnerEdition, form.optString("book_edition"));

        // Step 2
        setEditTextValue(R.id.edtTitle, form.optString("vendor_product_name"));
        setEditTextValue(R.id.edtAuthors, form.optString("authors"));
        setEditTextValue(R.id.edtSynopsis, form.optString("vendor_description"));
        setEditTextValue(R.id.edtKeywords, form.optString("book_keywords"));
        setEditTextValue(R.id.edtCategories, form.optString("product_category"));
        setEditTextValue(R.id.edtPages, form.optString("number_of_pages_"));
        setSpinnerValue(R.id.spinnerLanguage, form.optString("language"));
        setSpinnerValue(R.id.spinnerInteriorPrint, form.optString("interior_print_type"));
        setSpinnerValue(R.id.spinnerInteriorPaper, form.optString("interior_paper_type"));
        setSpinnerValue(R.id.spinnerCoverFinish, form.optString("cover_finish"));
        setEditTextValue(R.id.edtSubtitle, form.optString("sub-title"));
        setEditTextValue(R.id.edtPublisher, form.optString("publisher_"));

        // ISBN option
        String isbnOpt = form.optString("isbn_option", "have_isbn");
        RadioGroup rgIsbn = findViewById(R.id.rgIsbnOption);
        // Only the request option is set here; for any other stored value the group keeps whatever
        // the layout checked.
        if ("request_isbn".equals(isbnOpt)) {
            rgIsbn.check(R.id.rbRequestIsbn);
        }
        // optString gives an empty string for a missing key, and setEditTextValue writes it, so
        // absent keys clear text fields while spinners keep their selection.
        setEditTextValue(R.id.edtIsbn, form.optString("existing_isbn"));

        // Step 3
        setEditTextValue(R.id.edtCopyrightHolder, form.optString("copyright_holder"));
        setSpinnerValue(R.id.spinnerCopyrightStatus, form.optString("copyright_status"));
        setEditTextValue(R.id.edtCopyrightYear, form.optString("copyright_year"));
        setSpinnerValue(R.id.spinnerDistribution, form.optString("distribution_rights"));
        setSpinnerValue(R.id.spinnerAudience, form.optString("audience"));

        // Step 4
        setEditTextValue(R.id.edtPaperbackPrice, form.optString("paperback_price"));
        setEditTextValue(R.id.edtHardcoverPrice, form.optString("hardcover_price"));
        setEditTextValue(R.id.edtEbookPrice, form.optString("ebook_price"));
    }

    /**
     * Empty values return at once, so an unset key never changes a spinner. Otherwise items are
     * scanned in order for an exact text match; for example "English" in [French, English] selects
     * index 1, and no match leaves the selection as it was.
     */
    private void setSpinnerValue(int spinnerId, String value) {
        if (value == null || value.isEmpty()) return;
        Spinner spinner = findViewById(spinnerId);
        if (spinner == null || spinner.getAdapter() == null) return;
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            if (value.equals(spinner.getAdapter().getItem(i).toString())) {
                spinner.setSelection(i);
                break;
            }
        }
    }

    // Helper to safely set EditText text
    private void setEditTextValue(int editTextId, String value) {
        EditText edt = findViewById(editTextId);
        // An empty string is still written and clears the field; only null is skipped.
        if (edt != null && value != null) edt.setText(value);
    }

    /* ═══════════════════════════════════════════════════
       Submit Offline (publish)
       ═══════════════════════════════════════════════════ */

    private void submitOffline() {
        // Validate required fields before submit
        if (getEditTextValue(R.id.edtTitle).isEmpty()) {
            // The check goes title first, then authors, and page index 1 is the Details tab where
            // both fields are.
            Toast.makeText(this, "Please enter a book title", Toast.LENGTH_SHORT).show();
            viewPager.setCurrentItem(1);
            return;
        }
        if (getEditTextValue(R.id.edtAuthors).isEmpty()) {
            Toast.makeText(this, "Please enter author(s)", Toast.LENGTH_SHORT).show();
            viewPager.setCurrentItem(1);
            return;
        }

        // The form is saved with the same call as a draft; the only difference from Save Draft is
        // the validation and the return to MainActivity.
        saveDraft(false);
        Toast.makeText(this, "📤 Book submitted to offline queue", Toast.LENGTH_LONG).show();

        // Return to the main screen and request a sync
        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP removes activities above an existing MainActivity in the task and brings it
        // forward with the trigger_sync extra.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("trigger_sync", true);
        startActivity(intent);
        finish();
    }

    /* ═══════════════════════════════════════════════════
       Draft count badge
       ═══════════════════════════════════════════════════ */

    private void updateDraftCount() {
        // Pluralises on the count: 0 gives "0 drafts", 1 gives "1 draft", 3 gives "3 drafts".
        int count = OfflineStore.getPendingSubmissionCount(this);
        txtDraftCount.setText(count + " draft" + (count != 1 ? "s" : ""));
    }

    /* ═══════════════════════════════════════════════════
       File picking
       ═══════════════════════════════════════════════════ */

    final ActivityResultLauncher<String> pickInterior = registerForActivityResult(
            new ActivityResultContracts.GetContent(),
            uri -> {
                // A null URI means the picker was cancelled, and the previous file stays in place.
                if (uri != null) {
                    pickedInteriorUri = uri;
                    interiorFile = copyUriToFile(uri, "interior_file");
                    TextView txt = findViewById(R.id.txtInteriorFile);
                    txt.setText("✓ " + getFileName(uri));
                    // The label text is set in any case, but it is shown only when the copy
                    // produced a File.
                    txt.setVisibility(interiorFile != null ? View.VISIBLE : View.GONE);
                }
            });

    final ActivityResultLauncher<String> pickFrontCover = registerForActivityResult(
            new ActivityResultContracts.GetContent(),
            uri -> {
                if (uri != null) {
                    pickedFrontCoverUri = uri;
                    frontCoverFile = copyUriToFile(uri, "front_cover");
                    TextView txt = findViewById(R.id.txtFrontCoverFile);
                    txt.setText("✓ " + getFileName(uri));
                    txt.setVisibility(frontCoverFile != null ? View.VISIBLE : View.GONE);
                    // Show preview
                    ImageView img = findViewById(R.id.imgFrontCover);
                    // The preview decodes the picked content a second time straight from the URI;
                    // any failure leaves the image view as it was.
                    try {
                        InputStream is = getContentResolver().openInputStream(uri);
                        img.setImageBitmap(BitmapFactory.decodeStream(is));
                        img.setVisibility(View.VISIBLE);
                        if (is != null) is.close();
                    } catch (Exception ignored) {}
                }
            });

    final ActivityResultLauncher<String> pickBackCover = registerForActivityResult(
            new ActivityResultContracts.GetContent(),
            uri -> {
                if (uri != null) {
                    pickedBackCoverUri = uri;
                    backCoverFile = copyUriToFile(uri, "back_cover");
                    TextView txt = findViewById(R.id.txtBackCoverFile);
                    txt.setText("✓ " + getFileName(uri));
                    txt.setVisibility(backCoverFile != null ? View.VISIBLE : View.GONE);
                }
            });

    final ActivityResultLauncher<String> pickCoverWrap = registerForActivityResult(
            new ActivityResultContracts.GetContent(),
            uri -> {
                if (uri != null) {
                    pickedCoverWrapUri = uri;
                    coverWrapFile = copyUriToFile(uri, "complete_cover_wrap");
                    TextView txt = findViewById(R.id.txtCoverWrapFile);
                    txt.setText("✓ " + getFileName(uri));
                    txt.setVisibility(coverWrapFile != null ? View.VISIBLE : View.GONE);
                }
            });

    final ActivityResultLauncher<String> pickSpine = registerForActivityResult(
            new ActivityResultContracts.GetContent(),
            uri -> {
                if (uri != null) {
                    pickedSpineUri = uri;
                    spineFile = copyUriToFile(uri, "spine");
                    TextView txt = findViewById(R.id.txtSpineFile);
                    txt.setText("✓ " + getFileName(uri));
                    txt.setVisibility(spineFile != null ? View.VISIBLE : View.GONE);
                }
            });

    /**
     * Copies the content into files/offline/submissions/<draftUuid>/ as the prefix plus the source
     * extension, so picking "Cover.PNG" for front_cover gives front_cover.png. Returns null when
     * the stream cannot be opened or any step throws.
     */
    private File copyUriToFile(Uri uri, String prefix) {
        try (InputStream is = getContentResolver().openInputStream(uri)) {
            if (is == null) return null;
            File dir = new File(getFilesDir(), "offline/submissions/" + draftUuid);
            // Creates the draft folder on the first picked file; later picks reuse it.
            if (!dir.exists()) dir.mkdirs();

            String ext = getExtension(getFileName(uri));
            File f = new File(dir, prefix + (ext.isEmpty() ? "" : "." + ext));
            try (FileOutputStream fos = new FileOutputStream(f)) {
                // Copies in 8 KB chunks until read returns -1; both streams are closed by
                // try-with-resources.
                byte[] buf = new byte[8192];
                int n;
                while ((n = is.read(buf)) != -1) fos.write(buf, 0, n);
            }
            return f;
        } catch (Exception e) {
            return null;
        }
    }

    /** Get file name — works for both content:// and file:// URIs */
    private String getFileName(Uri uri) {
        // "file" is the fallback marker; if it is still the value after the provider lookup, the
        // name is taken from the URI path.
        String name = "file";
        if (uri.getScheme() != null && uri.getScheme().equals("content")) {
            // A null cursor is allowed in try-with-resources and is simply not closed.
            try (Cursor cursor = getContentResolver().query(uri, null, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    int col = cursor.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME);
                    if (col >= 0) name = cursor.getString(col);
                }
            }
        }
        // This also runs for file URIs and for content URIs whose provider gives no display name
        // column. For example /storage/docs/book.pdf gives book.pdf.
        if (name.equals("file")) {
            String path = uri.getPath();
            if (path != null) {
                int slash = path.lastIndexOf('/');
                name = slash >= 0 ? path.substring(slash + 1) : path;
            }
        }
        return name;
    }

    /**
     * Takes text after the last dot, lowercased: "a.tar.GZ" gives "gz", and a name with no dot
     * gives an empty string, so no extension is added.
     */
    private String getExtension(String filename) {
        int dot = filename.lastIndexOf('.');
        return dot >= 0 ? filename.substring(dot + 1).toLowerCase() : "";
    }

    /* ═══════════════════════════════════════════════════
       ViewPager2 adapter
       ═══════════════════════════════════════════════════ */

    private class FormPagerAdapter extends FragmentStateAdapter {
        /**
         * Pages are fragments created on demand from their position and held in the activity's
         * fragment state.
         */
        FormPagerAdapter(FragmentActivity activity) { super(activity); }

        @Override public Fragment createFragment(int position) {
            return FormTabFragment.newInstance(position);
        }

        /**
         * Must equal the tabLabels length in onCreate, because the mediator reads
         * tabLabels[position] for every page.
         */
        @Override public int getItemCount() { return 5; }
    }

    /* ═══════════════════════════════════════════════════
       Network check
       ═══════════════════════════════════════════════════ */

    private boolean isNetworkAvailable() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        // Any missing service, active network or capability set counts as offline.
        if (cm == null) return false;
        Network n = cm.getActiveNetwork();
        if (n == null) return false;
        NetworkCapabilities c = cm.getNetworkCapabilities(n);
        // Needs only the internet capability to be declared on the active network; it does not
        // test that the network actually reaches anything.
        return c != null && c.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    /* ═══════════════════════════════════════════════════
       Product type visibility management
       Shows/hides paper-book-specific fields based on type.
       ═══════════════════════════════════════════════════ */

    public void onProductTypeChanged(boolean isEbookType) {
        // An e-book hides every print-only spinner and the paperback and hardcover prices, and
        // shows the e-book price; any other type does the reverse.
        this.isEbook = isEbookType;

        // Paperback / Hardcover / Both fields
        int showPaperback = isEbookType ? View.GONE : View.VISIBLE;
        setViewVisibility(R.id.labelBookSize, showPaperback);
        setViewVisibility(R.id.spinnerBookSize, showPaperback);
        setViewVisibility(R.id.labelBindingType, showPaperback);
        setViewVisibility(R.id.spinnerBindingType, showPaperback);
        setViewVisibility(R.id.labelInteriorPrint, showPaperback);
        setViewVisibility(R.id.spinnerInteriorPrint, showPaperback);
        setViewVisibility(R.id.labelInteriorPaper, showPaperback);
        setViewVisibility(R.id.spinnerInteriorPaper, showPaperback);
        setViewVisibility(R.id.labelCoverFinish, showPaperback);
        setViewVisibility(R.id.spinnerCoverFinish, showPaperback);
        setViewVisibility(R.id.labelPaperback, showPaperback);
        setViewVisibility(R.id.edtPaperbackPrice, showPaperback);
        setViewVisibility(R.id.labelHardcover, showPaperback);
        setViewVisibility(R.id.edtHardcoverPrice, showPaperback);

        // Ebook-only fields
        setViewVisibility(R.id.labelEbookPrice, isEbookType ? View.VISIBLE : View.GONE);
        // The e-book price label and field always get the opposite visibility to the print fields
        // above.
        setViewVisibility(R.id.edtEbookPrice, isEbookType ? View.VISIBLE : View.GONE);
    }

    /** Helper to safely set visibility of a view by resource ID */
    private void setViewVisibility(int resId, int visibility) {
        View v = findViewById(resId);
        // All tab pages stay attached, so a view is only missing before the pager's first layout.
        if (v != null) v.setVisibility(visibility);
    }
}
