/*
 * Builds one page of a multi-tab product form. The integer tab argument, 0 to 4, picks which
 * layout to inflate and which setup method to run. The setup methods fill spinners from fixed
 * option lists and send events to the hosting OfflineFormActivity: product-type changes go to
 * onProductTypeChanged, and file buttons launch the activity's pickers. Tab 3 (pricing) is only
 * inflated. When the host is not an OfflineFormActivity, these events are dropped.
 */
package com.cysatia.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.RadioGroup;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

public class FormTabFragment extends Fragment {

    /**
     * Key under which newInstance stores the tab index and from which both lifecycle methods read
     * it.
     */
    private static final String ARG_TAB = "tab_position";

    /**
     * Use this rather than the constructor so the tab index survives fragment re-creation through
     * the arguments bundle.
     */
    public static FormTabFragment newInstance(int tabPosition) {
        FormTabFragment fragment = new FormTabFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_TAB, tabPosition);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Returns null when the fragment is detached or hosted by another activity, and every caller
     * checks for this.
     */
    private OfflineFormActivity getFormActivity() {
        if (getActivity() instanceof OfflineFormActivity) {
            return (OfflineFormActivity) getActivity();
        }
        return null;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        // With no arguments the fragment defaults to the type tab.
        int tabPosition = 0;
        if (getArguments() != null) {
            tabPosition = getArguments().getInt(ARG_TAB, 0);
        }

        int layoutRes;
        // For example, 3 selects the pricing layout, while -1 or 7 fall through to the type
        // layout.
        switch (tabPosition) {
            case 1: layoutRes = R.layout.form_tab_details; break;
            case 2: layoutRes = R.layout.form_tab_copyright; break;
            case 3: layoutRes = R.layout.form_tab_pricing; break;
            case 4: layoutRes = R.layout.form_tab_files; break;
            case 0:
            default: layoutRes = R.layout.form_tab_type; break;
        }

        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(layoutRes, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Uses the same default as onCreateView so the layout and its setup always match.
        int tabPosition = getArguments() != null ? getArguments().getInt(ARG_TAB, 0) : 0;

        // Setup product type spinner listener for Ebook detection
        if (tabPosition == 0) {
            setupTypeTab(view);
        }

        if (tabPosition == 1) {
            setupDetailsTab(view);
        }

        if (tabPosition == 2) {
            setupCopyrightTab(view);
        }

        // Tab 3 gets no wiring here, and its inflated layout is used as it is.
        if (tabPosition == 4) {
            setupFilesTab(view);
        }
    }

    private void setupTypeTab(View view) {
        // Product type spinner
        Spinner spinnerProductType = view.findViewById(R.id.spinnerProductType);
        // "Ebook" is matched by its label below, so changing this text would stop the ebook
        // detection.
        setupSpinner(spinnerProductType, new String[]{
            "Print Book", "Photo Book", "Comic Book", "Magazine", "Yearbook", "Calendar", "Ebook"
        });

        // Book size spinner
        Spinner spinnerBookSize = view.findViewById(R.id.spinnerBookSize);
        setupSpinner(spinnerBookSize, new String[]{
            "5×8", "5.25×8", "5.5×8.5", "6×9", "6.14×9.21", "7×10", "7.44×9.69", "8×10",
            "8.25×11", "8.5×11", "A4", "A5", "A6", "Landscape", "Square8", "Square8.5", "Square10", "Square11", "CoffeeTable"
        });

        // Binding type spinner
        Spinner spinnerBindingType = view.findViewById(R.id.spinnerBindingType);
        setupSpinner(spinnerBindingType, new String[]{
            "Paperback", "Hardcover", "Casebound Hardcover", "Spiral Bound", "Saddle Stitched"
        });

        // Edition spinner
        Spinner spinnerEdition = view.findViewById(R.id.spinnerEdition);
        String[] editions = {
            "First Edition", "Second Edition", "Third Edition", "Fourth Edition", "Fifth Edition",
            "Revised Edition", "Updated Edition", "Expanded Edition", "Anniversary Edition",
            "Collector's Edition", "Deluxe Edition", "Special Edition", "Limited Edition",
            "International Edition", "Student Edition", "Teacher's Edition", "Library Edition",
            "Author's Edition", "Illustrated Edition", "Large Print Edition", "Pocket Edition",
            "Abridged Edition", "Unabridged Edition", "Digital Edition", "Audiobook Edition",
            "Mass Market Paperback Edition", "Trade Paperback Edition", "Reprint Edition", "New Edition"
        };
        setupSpinner(spinnerEdition, editions);

        // Tell the activity whether Ebook is selected
        spinnerProductType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View selectedView, int position, long id) {
                // A Spinner usually reports its initial selection once it is laid out, so the
                // activity also hears about the first item, "Print Book", as not an ebook.
                String selectedType = parent.getItemAtPosition(position).toString();
                boolean isEbook = "Ebook".equals(selectedType);
                OfflineFormActivity activity = getFormActivity();
                // Null when the fragment has been detached, in which case the change is not
                // reported.
                if (activity != null) {
                    activity.onProductTypeChanged(isEbook);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
    }

    /**
     * Only fills the spinners; no selection listeners are attached on this tab.
     */
    private void setupDetailsTab(View view) {
        // Interior print spinner
        Spinner spinnerInteriorPrint = view.findViewById(R.id.spinnerInteriorPrint);
        setupSpinner(spinnerInteriorPrint, new String[]{
            "Premium Black & White", "Standard Black & White", "Premium Color", "Standard Color"
        });

        // Paper type spinner
        Spinner spinnerInteriorPaper = view.findViewById(R.id.spinnerInteriorPaper);
        setupSpinner(spinnerInteriorPaper, new String[]{
            "White Paper", "Cream Paper", "Premium White Paper", "Coated White Paper"
        });

        // Cover finish spinner
        Spinner spinnerCoverFinish = view.findViewById(R.id.spinnerCoverFinish);
        setupSpinner(spinnerCoverFinish, new String[]{
            "Glossy Finish", "Matte Finish", "Soft Touch Lamination", "Linen Finish"
        });

        // Language spinner
        Spinner spinnerLanguage = view.findViewById(R.id.spinnerLanguage);
        setupSpinner(spinnerLanguage, new String[]{
            "English", "Spanish", "French", "German", "Portuguese", "Italian",
            "Dutch", "Russian", "Chinese", "Japanese", "Korean", "Arabic",
            "Hindi", "Turkish", "Other Language"
        });
    }

    private void setupCopyrightTab(View view) {
        // Copyright status spinner
        Spinner spinnerCopyrightStatus = view.findViewById(R.id.spinnerCopyrightStatus);
        setupSpinner(spinnerCopyrightStatus, new String[]{
            "All Rights Reserved", "Creative Commons", "Public Domain", "Copyright Pending",
            "Licensed Content", "Government Work"
        });

        // Distribution rights spinner
        Spinner spinnerDistribution = view.findViewById(R.id.spinnerDistribution);
        setupSpinner(spinnerDistribution, new String[]{
            "Worldwide Rights", "North America", "Europe", "Africa", "Asia", "Australia",
            "Exclusive Rights", "Non-Exclusive Rights"
        });

        // Target audience spinner
        Spinner spinnerAudience = view.findViewById(R.id.spinnerAudience);
        setupSpinner(spinnerAudience, new String[]{
            "General Readers",
            "Children (0-12 Years)",
            "Young Adults (13-25 Years)",
            "Adults",
            "Senior Citizens",
            "Parents & Families",
            "Students",
            "Teachers & Educators",
            "Researchers & Academics",
            "Librarians",
            "Business & Entrepreneurship",
            "Writers, Authors & Publishers",
            "Religious & Faith-Based Readers",
            "Nigerian Audience",
            "Other"
        });

        // ISBN option radio group
        RadioGroup rgIsbnOption = view.findViewById(R.id.rgIsbnOption);
        View labelIsbnNumber = view.findViewById(R.id.labelIsbnNumber);
        View txtIsbnFee = view.findViewById(R.id.txtIsbnFee);

        // Checking "have ISBN" shows the number label and hides the fee notice. Any other id,
        // including -1 when the group is cleared, does the reverse. Before the first change,
        // visibility is whatever the layout sets.
        rgIsbnOption.setOnCheckedChangeListener((group, checkedId) -> {
            boolean hasIsbn = checkedId == R.id.rbHaveIsbn;
            labelIsbnNumber.setVisibility(hasIsbn ? View.VISIBLE : View.GONE);
            txtIsbnFee.setVisibility(hasIsbn ? View.GONE : View.VISIBLE);
        });
    }

    private void setupFilesTab(View view) {
        view.findViewById(R.id.btnPickInterior).setOnClickListener(v -> {
            OfflineFormActivity activity = getFormActivity();
            if (activity != null) activity.pickInterior.launch("*/*");
        });
        view.findViewById(R.id.btnPickFrontCover).setOnClickListener(v -> {
            OfflineFormActivity activity = getFormActivity();
            if (activity != null) activity.pickFrontCover.launch("image/*");
        });
        view.findViewById(R.id.btnPickBackCover).setOnClickListener(v -> {
            OfflineFormActivity activity = getFormActivity();
            if (activity != null) activity.pickBackCover.launch("image/*");
        });
        view.findViewById(R.id.btnPickCoverWrap).setOnClickListener(v -> {
            OfflineFormActivity activity = getFormActivity();
            if (activity != null) activity.pickCoverWrap.launch("*/*");
        });
        view.findViewById(R.id.btnPickSpine).setOnClickListener(v -> {
            OfflineFormActivity activity = getFormActivity();
            if (activity != null) activity.pickSpine.launch("image/*");
        });
    }

    /**
     * requireContext throws if the fragment is not attached, which holds here because it runs from
     * onViewCreated. Setting a new adapter starts the spinner at its first option.
     */
    private void setupSpinner(Spinner spinner, String[] options) {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(requireContext(),
                android.R.layout.simple_spinner_item, options);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
    }
}
