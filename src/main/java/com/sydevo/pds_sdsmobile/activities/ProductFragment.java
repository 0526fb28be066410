/*
 * Shows one product in three panes (PDS, AI, SDS) that toggle buttons switch inside a ViewFlipper,
 * and lets the user pick a language, plus a country for SDS, and open the matching PDF. The host
 * sets the product code and a map of per-type availability before the fragment starts, and onStart
 * opens the first pane with data. Every lookup goes through the shared PDSSDSRepository with this
 * fragment as its listener, and the callbacks below fill spinners or open the downloaded file. For
 * SDS, countries load first, then a country is chosen from the saved choice or from the device
 * location, then its languages load. Spinner choices are saved on pause and on tab switches, and
 * restored after each list arrives.
 */
package com.sydevo.pds_sdsmobile.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;
import android.widget.ToggleButton;
import android.widget.ViewFlipper;

import com.sydevo.pds_sdsmobile.R;
import com.sydevo.pds_sdsmobile.helpers.Utilities;
import com.sydevo.pds_sdsmobile.interfaces.LocationManagerListener;
import com.sydevo.pds_sdsmobile.interfaces.PDSSDSRepositoryListener;
import com.sydevo.pds_sdsmobile.model.businessobjects.BaseObject;
import com.sydevo.pds_sdsmobile.model.businessobjects.Country;
import com.sydevo.pds_sdsmobile.model.businessobjects.Language;
import com.sydevo.pds_sdsmobile.model.businessobjects.SDSDocument;
import com.sydevo.pds_sdsmobile.model.managers.LocationManager;
import com.sydevo.pds_sdsmobile.model.managers.Registry;
import com.sydevo.pds_sdsmobile.model.repositories.PDSSDSRepository;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

/**
 * This fragment is for presenting 3 buttons as separate tabs (PDS, AI, SDS)
 * and display data based on that tab - download languages and downloading an entire document to display it on screen
 */

public class ProductFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemSelectedListener,
                                            PDSSDSRepositoryListener, LocationManagerListener {

    /**
     * Product the panes describe; it must be set before onCreateView, which copies it into the
     * three edit texts, and every repository request uses it.
     */
    private String productCode;

    private ToggleButton PDSButton;
    private ToggleButton AIButton;
    private ToggleButton SDSButton;
    private Button openPDSButton;
    private Button openAIButton;
    private Button openSDSButton;
    private EditText productCodeEditTextPDS;
    private EditText productCodeEditTextAI;
    private EditText productCodeEditTextSDS;

    private ViewFlipper viewFlipper;
    /**
     * Availability flags copied from the result map in onStart; a false flag makes the matching
     * toggle show a dialog instead of opening its pane.
     */
    private boolean isPDSTabActive;
    private boolean isAITabActive;
    private boolean isSDSTabActive;
    /**
     * Set in onStart and cleared after the first SDS language list arrives, so the saved SDS
     * language is restored only once per start.
     */
    private boolean isFirstRun;

    /**
     * Choices captured when the SDS open button is pressed; onSDSAvailableDocumentsFinished reuses
     * them for the follow-up document request.
     */
    private Language selectedSDSLanguage;
    private Country selectedSDSCountry;
    private Country requestedSDSCountry; // the country whose SDS languages were last requested

    private Vector<Country> countries; // countries for match of data from locationManager

    /**
     * Keyed by "PDSSuccess", "AISuccess" and "SDSSuccess"; a missing key leaves the matching flag
     * at its previous value.
     */
    private HashMap<String, Boolean> result; // availability of PDS, AI and SDS data for the product

    // spinners
    private Spinner PDSLanguageSpinner;
    private Spinner AILanguageSpinner;
    private Spinner SDSCountrySpinner;
    private Spinner SDSLanguageSpinner;

    private ProgressDialog progressDialog;

    /**
     * Must be called before the view is created, because onCreateView writes this value into the
     * edit texts.
     */
    public void setProductCode(String productCode) {
        this.productCode = productCode;
    }
    /**
     * Must be called before onStart, which reads this map without a null check.
     */
    public void setResult(HashMap<String, Boolean> result) {this.result = result;}

    /**
     * Inflates the layout, fills the three product code fields, wires the six buttons to onClick
     * and keeps references to the four spinners. The SDS country spinner gets its selection
     * listener only later, once countries are loaded.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_product, container, false);

        productCodeEditTextPDS = (EditText) view.findViewById(R.id.productCodeEditTextPDS);
        productCodeEditTextPDS.setText(productCode);

        productCodeEditTextAI = (EditText) view.findViewById(R.id.productCodeEditTextAI);
        productCodeEditTextAI.setText(productCode);

        productCodeEditTextSDS = (EditText) view.findViewById(R.id.productCodeEditTextSDS);
        productCodeEditTextSDS.setText(productCode);

        PDSButton = (ToggleButton) view.findViewById(R.id.PDSButton);
        PDSButton.setOnClickListener(this);

        AIButton = (ToggleButton) view.findViewById(R.id.AIButton);
        AIButton.setOnClickListener(this);

        SDSButton = (ToggleButton) view.findViewById(R.id.SDSButton);
        SDSButton.setOnClickListener(this);

        openPDSButton = (Button) view.findViewById(R.id.productPDSDocumentButton);
        openPDSButton.setOnClickListener(this);

        openAIButton = (Button) view.findViewById(R.id.productAIDocumentButton);
        openAIButton.setOnClickListener(this);

        openSDSButton = (Button) view.findViewById(R.id.productSDSDocumentButton);
        openSDSButton.setOnClickListener(this);

        viewFlipper = (ViewFlipper) view.findViewById(R.id.viewFlipper);
        viewFlipper.setFlipInterval(200);

        PDSLanguageSpinner = (Spinner) view.findViewById(R.id.PDSLanguageSpinner);
        AILanguageSpinner = (Spinner) view.findViewById(R.id.AILanguageSpinner);
        SDSCountrySpinner = (Spinner) view.findViewById(R.id.SDSCountrySpinner);
        SDSLanguageSpinner = (Spinner) view.findViewById(R.id.SDSLanguageSpinner);

        return view;
    }

    /**
     * Chooses the starting pane with PDS first, then SDS, then AI. For example, flags PDS=false,
     * AI=true, SDS=true open the SDS pane. The PDS case only loads languages, and the flipper's
     * first child (index 0) is the PDS pane.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Re-armed on every start, so returning to the fragment restores the saved SDS language
        // again.
        isFirstRun = true;

        // Null checks guard against unboxing a missing key; the map itself must already be set.
        if(result.get("PDSSuccess") != null) {
            isPDSTabActive = result.get("PDSSuccess");
        }

        if(result.get("AISuccess") != null) {
            isAITabActive = result.get("AISuccess");
        }

        if(result.get("SDSSuccess") != null) {
            isSDSTabActive = result.get("SDSSuccess");
        }

        if(isPDSTabActive){
            loadPDSLanguages(productCode);
        }
        else if(isSDSTabActive){
            showSDSTab();
        }
        else if(isAITabActive){
            showAITab();
        }
    }

    /**
     * Persists all current spinner choices so the next list load can restore them.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveSelectedPDSLanguage();
        saveSelectedAILanguage();
        saveSelectedSDSCountryAndLanguage();
    }

    // click listener
    @Override
    public void onClick(View view) {
        // This check stands outside the else-if chain below. Since the view ids differ, one click
        // still reaches at most one branch.
        if(view.getId() == R.id.PDSButton ) {
            // show PDS tab
            if(isPDSTabActive) {
                showPDSTab();
            }
            else
            {
                PDSButton.setChecked(false);
                Utilities.showDialog(getActivity(), getString(R.string.product_sorry_title),
                        getString(R.string.product_no_pds_data));
            }
        }

        // Unchecking the toggle on refusal undoes the check state the click itself just toggled.
        if(view.getId() == R.id.AIButton ) {
            // show AI tab
            if(isAITabActive) {
                showAITab();
            }
            else
            {
                AIButton.setChecked(false);
                Utilities.showDialog(getActivity(), getString(R.string.product_sorry_title),
                                    getString(R.string.product_no_ai_data));
            }
        }
        else if (view.getId() == R.id.SDSButton ) {
            // show SDS tab (and load countries)
            if(isSDSTabActive) {
                showSDSTab();
            }
            else
            {
                SDSButton.setChecked(false);
                String errorMessage;
                // Product codes of five characters or fewer get a specific message. For example,
                // "12345" gives the short-number text, while "123456" gives the generic
                // no-SDS-data text.
                if (productCode.length() > 5) {
                    errorMessage = getString(R.string.product_no_sds_data);
                }
                else
                {
                    errorMessage = getString(R.string.product_no_sds_short_number);
                }

                Utilities.showDialog(getActivity(), getString(R.string.product_sorry_title),
                        errorMessage);
            }
        }
        else if(view.getId() == R.id.productPDSDocumentButton) {
            // collect data from the language spinner
            Language pdsLanguage = (Language) PDSLanguageSpinner.getSelectedItem();

            // A null selection means the language list has not loaded or was empty.
            if(pdsLanguage != null) {
                loadPDSDocument(productCode, pdsLanguage);
            }
            else
            {
                PDSButton.setChecked(false);
                Utilities.showDialog(getActivity(), getString(R.string.warning),
                                            getString(R.string.product_not_selected_language));
            }
        }
        else if(view.getId() == R.id.productAIDocumentButton) {
            // collect data from the language spinner
            Language aiLanguage = (Language) AILanguageSpinner.getSelectedItem();

            if(aiLanguage != null) {
                loadAIDocument(productCode, aiLanguage);
            }
            else
            {
                AIButton.setChecked(false);
                Utilities.showDialog(getActivity(), getString(R.string.warning),
                        getString(R.string.product_not_selected_language));
            }
        }
        else if(view.getId() == R.id.productSDSDocumentButton) {
            // collect data from the 2 spinners
            Language sdsLanguage = (Language) SDSLanguageSpinner.getSelectedItem();
            Country sdsCountry = (Country) SDSCountrySpinner.getSelectedItem();

            // keep selected language and country for later use
            selectedSDSLanguage = sdsLanguage;
            selectedSDSCountry = sdsCountry;

            // Both spinners need a selection. The fields above are assigned even when one is null,
            // so they always mirror the last press.
            if(sdsLanguage != null && sdsCountry != null) {
                loadSDSDocument(productCode, sdsLanguage, sdsCountry);
            }
            else
            {
                Utilities.showDialog(getActivity(), getString(R.string.warning),
                                            getString(R.string.product_not_selected_language_and_country));
            }
        }
    }

    /**
     * Flipper child 0 is PDS, 1 is SDS and 2 is AI. Each show method checks its own toggle, clears
     * the other two, and saves the other panes' spinner choices before leaving them.
     */
    private void showPDSTab() {
        PDSButton.setChecked(true);
        AIButton.setChecked(false);
        SDSButton.setChecked(false);
        viewFlipper.setDisplayedChild(0);
        saveSelectedSDSCountryAndLanguage();
        saveSelectedAILanguage();
    }

    /**
     * Each visit reloads the AI languages, so the progress dialog appears on every switch to this
     * pane.
     */
    private void showAITab() {
        PDSButton.setChecked(false);
        AIButton.setChecked(true);
        SDSButton.setChecked(false);
        viewFlipper.setDisplayedChild(2);
        loadAILanguages(productCode);
        saveSelectedPDSLanguage();
        saveSelectedSDSCountryAndLanguage();
    }

    /**
     * Each visit reloads the countries, which then drives the country choice and the language load
     * in the callbacks.
     */
    private void showSDSTab() {
        PDSButton.setChecked(false);
        AIButton.setChecked(false);
        SDSButton.setChecked(true);
        viewFlipper.setDisplayedChild(1);
        loadSDSCountries(productCode);
        saveSelectedPDSLanguage();
        saveSelectedAILanguage();
    }

    /**
     * Each call replaces the adapter, so any previous selection is lost until
     * loadLastSelectedPDSLanguage restores it by name.
     */
    private void populatePDSLanguagesSpinner(Vector<Language> languages) {
        ArrayAdapter<Language> spinnerArrayAdapter = new ArrayAdapter<Language>(getActivity(),
                R.layout.fragment_product_spinner_item, languages);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        PDSLanguageSpinner.setAdapter(spinnerArrayAdapter);
    }

    private void populateAILanguagesSpinner(Vector<Language> languages) {
        ArrayAdapter<Language> spinnerArrayAdapter = new ArrayAdapter<Language>(getActivity(),
                R.layout.fragment_product_spinner_item, languages);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        AILanguageSpinner.setAdapter(spinnerArrayAdapter);
    }

    /**
     * The countries vector is handed to the adapter as its backing list, while the caller also
     * keeps it in the countries field for fixCountryName.
     */
    private void populateSDSCountriesSpinner(Vector<Country> countries) {
        ArrayAdapter<Country> spinnerArrayAdapter = new ArrayAdapter<Country>(getActivity(),
                R.layout.fragment_product_spinner_item, countries);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        SDSCountrySpinner.setAdapter(spinnerArrayAdapter);
        // The listener is attached after the adapter is set, and the spinner then reports its
        // selection on its own; loadSDSLanguages requests the languages of that country once, so
        // one answer fills the language spinner.
        SDSCountrySpinner.setOnItemSelectedListener(this);
    }

    private void populateSDSLanguagesSpinner(Vector<Language> languages) {
        ArrayAdapter<Language> spinnerArrayAdapter = new ArrayAdapter<Language>(getActivity(),
                R.layout.fragment_product_spinner_item, languages);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        SDSLanguageSpinner.setAdapter(spinnerArrayAdapter);
    }

    /**
     * All loaders follow the same pattern: show the dialog, point the singleton repository's
     * listener and context at this fragment, then start the request. The result comes back through
     * the matching callback.
     */
    private void loadPDSLanguages(String productCode) {
        showProgressDialog();

        PDSSDSRepository repository = Registry.getInstance().getPDSSDSRepository();
        repository.setListener(this);
        repository.setContext(getActivity());
        repository.getPDSLanguages(productCode);
    }

    private void loadAILanguages(String productCode) {
        showProgressDialog();

        PDSSDSRepository repository = Registry.getInstance().getPDSSDSRepository();
        repository.setListener(this);
        repository.setContext(getActivity());
        repository.getAILanguages(productCode);
    }

    /**
     * The comparison is by reference. A fresh country list holds new objects, so the same country
     * name requested after a reload counts as new and is fetched again.
     */
    private void loadSDSLanguages(String productCode, Country selectedCountry) {
        // The spinner reports the selection that onSDSCountriesFinished requests too, before or
        // after it; the languages of a country are requested once.
        if (selectedCountry == requestedSDSCountry) {
            return;
        }
        // This is recorded before the request is sent, so a spinner event that arrives while the
        // request is pending is dropped by the check above.
        requestedSDSCountry = selectedCountry;
        showProgressDialog();

        PDSSDSRepository repository = Registry.getInstance().getPDSSDSRepository();
        repository.setListener(this);
        repository.setContext(getActivity());
        repository.getSDSLanguages(productCode, selectedCountry);
    }

    private void loadSDSCountries(String productCode) {
        showProgressDialog();

        PDSSDSRepository repository = Registry.getInstance().getPDSSDSRepository();
        repository.setListener(this);
        repository.setContext(getActivity());
        repository.getSDSCountries(productCode);
    }

    /**
     * The analytics event is logged right after the request starts, whether or not it succeeds.
     * For example, it records ProductCode and Language under "PDSDocumentRequest".
     */
    private void loadPDSDocument(String productCode, Language selectedLanguage) {
        showProgressDialog();

        PDSSDSRepository repository = Registry.getInstance().getPDSSDSRepository();
        repository.setListener(this);
        repository.setContext(getActivity());
        repository.getPDSDocument(productCode, selectedLanguage);

        // The language must be non-null here; onClick only calls this after checking the spinner
        // selection.
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("ProductCode", productCode);
        params.put("Language", selectedLanguage.getName());

        Utilities.logEvent(getActivity(), "PDSDocumentRequest", params);
    }

    private void loadAIDocument(String productCode, Language selectedLanguage) {
        showProgressDialog();

        PDSSDSRepository repository = Registry.getInstance().getPDSSDSRepository();
        repository.setListener(this);
        repository.setContext(getActivity());
        repository.getAIDocument(productCode, selectedLanguage);

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("ProductCode", productCode);
        params.put("Language", selectedLanguage.getName());

        Utilities.logEvent(getActivity(), "AIDocumentRequest", params);
    }

    private void loadSDSDocument(String productCode, Language selectedLanguage, Country selectedCountry) {
        showProgressDialog();

        PDSSDSRepository repository = Registry.getInstance().getPDSSDSRepository();
        repository.setListener(this);
        repository.setContext(getActivity());
        repository.getSDSDocument(productCode, selectedLanguage, selectedCountry);

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("ProductCode", productCode);
        params.put("Language", selectedLanguage.getName());
        params.put("Country", selectedCountry.getName());

        Utilities.logEvent(getActivity(), "SDSDocumentRequest", params);
    }

    /**
     * Looks for the file under the app cache's "documents" folder, builds a content URI with the
     * package name as FileProvider authority, and asks any PDF viewer to open it. If the file is
     * absent, nothing is shown.
     */
    private void showPDFDocument(String filename) {
        File cacheDir = new File(getActivity().getCacheDir(), "documents");
        File file = new File(cacheDir, filename);

        if(file != null && file.exists()) {
            Uri uriPath = null;
            try {
                // Fails with an exception when the file lies outside the paths configured for that
                // provider authority; the user then gets a toast.
                uriPath = FileProvider.getUriForFile(getActivity(), getActivity().getPackageName(), file);
            } catch (Exception ex) {
                ex.printStackTrace();
                Toast.makeText(getActivity(), getString(R.string.product_unable_to_open_document), Toast.LENGTH_SHORT).show();
            }

            if(uriPath != null) {
                Intent pdfIntent = new Intent();
                // The viewer needs read permission on the content URI, since it cannot open the
                // app's private cache file directly.
                pdfIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                pdfIntent.setAction(Intent.ACTION_VIEW);
                pdfIntent.setDataAndType(uriPath, "application/pdf");

                try {
                    startActivity(pdfIntent);
                } catch (ActivityNotFoundException ex) {
                    ex.printStackTrace();
                    showPDFDownloadDialog();
                }
            }
        }
    }

    /**
     * Offered only when no activity handles a PDF view intent. Either button ends with the user
     * informed, through the store or through a toast.
     */
    private void showPDFDownloadDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.product_information));
        builder.setMessage(getString(R.string.product_no_pdf_viewer_available));
        builder.setPositiveButton(R.string.product_download, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                // open Play Store with Adobe reader app
                Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("market://details?id=com.adobe.reader"));
                // The market scheme needs an app store installed; without one the same
                // unable-to-open toast is shown.
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    ex.printStackTrace();
                    Toast.makeText(getActivity(), getString(R.string.product_unable_to_open_document), Toast.LENGTH_SHORT).show();
                }
            }
        });
        builder.setNegativeButton(R.string.product_cancel_download, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Toast.makeText(getActivity(), getString(R.string.product_unable_to_open_document), Toast.LENGTH_SHORT).show();
            }
        });
        builder.create().show();
    }

    /**
     * Keeps a single lazily created dialog shared by all requests. ProgressDialog.show both
     * creates and displays it, and later calls only re-show it if it was dismissed.
     */
    private void showProgressDialog() {
        // Several requests can overlap, such as the country list and the location lookup. With one
        // shared dialog, the first callback that hides it ends the wait indicator for all of them.
        if(progressDialog == null) {
            progressDialog = ProgressDialog.show(getActivity(), null, getString(R.string.please_wait), true);
        }
        if(!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    /**
     * Assumes showProgressDialog has run at least once, since progressDialog is created only
     * there.
     */
    private void hideProgressDialog() {
        if(progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Saves only a non-null choice, so leaving an unloaded pane does not overwrite a stored
     * language.
     */
    private void saveSelectedAILanguage() {
        Language selectedAILanguage = (Language) AILanguageSpinner.getSelectedItem();
        if(selectedAILanguage != null) {
            Utilities.saveObject(getActivity(), selectedAILanguage,
                    "lastSelectedAILanguage");
        }
    }

    private void saveSelectedPDSLanguage() {
        Language selectedPDSLanguage = (Language) PDSLanguageSpinner.getSelectedItem();
        if(selectedPDSLanguage != null) {
            Utilities.saveObject(getActivity(), selectedPDSLanguage,
                    "lastSelectedPDSLanguage");
        }
    }

    /**
     * Stores the language and country under separate keys. Each is saved on its own, so a null
     * country does not block saving the language.
     */
    private void saveSelectedSDSCountryAndLanguage() {
        Language selectedSDSLanguage = (Language) SDSLanguageSpinner.getSelectedItem();
        if(selectedSDSLanguage != null) {
            Utilities.saveObject(getActivity(), selectedSDSLanguage,
                    "lastSelectedSDSLanguage");
        }

        Country selectedCountry = (Country) SDSCountrySpinner.getSelectedItem();
        if(selectedCountry != null) {
            Utilities.saveObject(getActivity(), selectedCountry,
                    "lastSelectedSDSCountry");
        }
    }

    /**
     * Matching is by name through setSelectedItemByObject; a saved language missing from the new
     * list leaves the default first item selected.
     */
    private void loadLastSelectedPDSLanguage() {

        Language lastSelectedPDSLanguage = Utilities.getLastSavedLanguage(getActivity(),
                "lastSelectedPDSLanguage");
        if(lastSelectedPDSLanguage != null) {
            setSelectedItemByObject(lastSelectedPDSLanguage, PDSLanguageSpinner);
        }
    }

    private void loadLastSelectedAILanguage() {

        Language lastSelectedAILanguage = Utilities.getLastSavedLanguage(getActivity(),
                "lastSelectedAILanguage");
        if(lastSelectedAILanguage != null) {
            setSelectedItemByObject(lastSelectedAILanguage, AILanguageSpinner);
        }
    }

    private void loadLastSelectedSDSLanguage() {

        // language
        Language lastSelectedSDSLanguage = Utilities.getLastSavedLanguage(getActivity(),
                "lastSelectedSDSLanguage");
        if(lastSelectedSDSLanguage != null) {
            setSelectedItemByObject(lastSelectedSDSLanguage, SDSLanguageSpinner);
        }
    }

    /**
     * With no saved country, the device location picks one. That answer arrives later in
     * onGetUserCountryFinished, after the language request for the default country has already
     * been sent.
     */
    private void loadLastSelectedSDSCountry() {

        // country
        Country lastSelectedSDSCountry = Utilities.getLastSavedCountry(getActivity(),
                "lastSelectedSDSCountry");
        if(lastSelectedSDSCountry != null) {
            setSelectedItemByObject(lastSelectedSDSCountry, SDSCountrySpinner);
        }
        else
        {
            // get country by locationManager..
            loadUserCountry();
        }
    }

    /**
     * The location lookup shows the same shared dialog. Its success callback does not hide it; the
     * SDS language callback does.
     */
    private void loadUserCountry() {
        showProgressDialog();

        LocationManager locationManager = LocationManager.getInstance();
        locationManager.setContext(getActivity());
        locationManager.setListener(this);
        locationManager.getUserCountry();
    }

    /**
     * Items are cast to BaseObject, so every spinner passed here must hold BaseObject instances.
     * The first item whose name equals the target's is selected; with no match, the selection is
     * left unchanged.
     */
    private void setSelectedItemByObject(BaseObject objectToSelect, Spinner spinner) {

        // find object in spinner elements
        int count = spinner.getCount();
        // The linear scan is fine for spinner-sized lists. Equality is exact and case-sensitive on
        // getName().
        for(int i=0; i<count; i++){
            BaseObject baseObject = (BaseObject) spinner.getItemAtPosition(i);
            if(objectToSelect.getName().equals(baseObject.getName())) {
                spinner.setSelection(i);
                break;
            }
        }
    }

    /**
     * Relies on countries having been set in onSDSCountriesFinished, which runs before any
     * location request is started. For example, a located name "Germany" becomes "Federal Republic
     * of Germany" if that is the first list entry containing it.
     */
    private void fixCountryName(Country countryToFix) {
        // Change country name returned by the location manager to the first
        // country name from the fetched list that contains it.
        for(Country country : countries) {
            if(country.getName().contains(countryToFix.getName())) {
                countryToFix.setName(country.getName());
                break;
            }
        }
    }

    // PDSSDSRepositoryListener interface methods
    @Override
    public void onRepositoryFailed(int errorCode) {
        // Any failure ends the wait, even if other requests are still pending, because the dialog
        // is shared.
        hideProgressDialog();
        switch (errorCode) {

            case PDSSDSRepository.ERROR_NO_NETWORK:
                Utilities.showDialog(getActivity(), getString(R.string.product_sorry_title),
                                    getString(R.string.repository_error_no_network));
                break;

            case PDSSDSRepository.ERROR_COULD_NOT_LOAD_COUNTRIES:
                Utilities.showDialog(getActivity(), getString(R.string.product_sorry_title),
                                    getString(R.string.repository_error_downloading_countries));
                break;

            case PDSSDSRepository.ERROR_COULD_NOT_LOAD_LANGUAGES:
                Utilities.showDialog(getActivity(), getString(R.string.product_sorry_title),
                                    getString(R.string.repository_error_downloading_languages));
                break;

            case PDSSDSRepository.ERROR_COULD_NOT_LOAD_DOCUMENT:
                Utilities.showDialog(getActivity(), getString(R.string.product_sorry_title),
                                    getString(R.string.repository_error_downloading_document));
                break;

            case PDSSDSRepository.ERROR_COULD_NOT_LOAD_SDS_DOCUMENTS:
                Utilities.showDialog(getActivity(), getString(R.string.product_sorry_title),
                                    getString(R.string.product_no_sds_documents));
                break;

            // Unknown codes only hide the dialog and show nothing.
            default:
                break;
        }
    }

    @Override
    public void onFindProductFinished(String productCode, HashMap<String, Boolean> result) {
        // not used in this fragment
    }

    /**
     * An empty or null list is treated the same as a download failure.
     */
    @Override
    public void onPDSLanguagesFinished(Vector<Language> languages) {
        hideProgressDialog();

        // The spinner is filled first so that restoring the saved language by name has items to
        // search.
        if(languages != null && languages.size() > 0) {
            populatePDSLanguagesSpinner(languages);
            loadLastSelectedPDSLanguage();
        }
        else
        {
            Utilities.showDialog(getActivity(), getString(R.string.warning),
                                getString(R.string.repository_error_downloading_languages));
        }
    }

    @Override
    public void onAILanguagesFinished(Vector<Language> languages) {
        hideProgressDialog();

        if(languages != null && languages.size() > 0) {
            populateAILanguagesSpinner(languages);
            loadLastSelectedAILanguage();
        }
        else
        {
            Utilities.showDialog(getActivity(), getString(R.string.warning),
                                getString(R.string.repository_error_downloading_languages));
        }
    }

    /**
     * The dialog is not hidden on success, because the language request that follows keeps the
     * user waiting; onSDSLanguagesFinished hides it.
     */
    @Override
    public void onSDSCountriesFinished(Vector<Country> countries) {
        // Kept for fixCountryName, which needs the full list when the location answer arrives.
        if(countries != null && countries.size() > 0) {
            this.countries = countries;
            populateSDSCountriesSpinner(countries);
            loadLastSelectedSDSCountry();
            // The selection here may be the default first item or the restored country. If the
            // spinner already reported the same object, the dedup check in loadSDSLanguages skips
            // this call.
            loadSDSLanguages(productCode, (Country) SDSCountrySpinner.getSelectedItem());
        }
        else
        {
            // Without countries no language request follows, so the dialog must be hidden here.
            hideProgressDialog();
            Utilities.showDialog(getActivity(), getString(R.string.warning),
                                getString(R.string.repository_error_downloading_countries));
        }
    }

    @Override
    public void onSDSLanguagesFinished(Vector<Language> languages) {
        // Fires for the first load and again for each later country change.
        hideProgressDialog();

        if(languages != null && languages.size() > 0) {
            populateSDSLanguagesSpinner(languages);
            // Only the first list after onStart restores the saved language. Later lists, loaded
            // after a country change, keep the adapter's default first item.
            if(isFirstRun) {
                loadLastSelectedSDSLanguage();
                isFirstRun = false;
            }
        }
        else
        {
            Utilities.showDialog(getActivity(), getString(R.string.warning),
                                getString(R.string.repository_error_downloading_languages));
        }
    }

    @Override
    public void onSDSAvailableDocumentsFinished(Vector<SDSDocument> documents) {
        // Picks the first document in list order that is active and whose parent code equals the
        // current product. Inactive documents and other parents are skipped.
        SDSDocument matchingDocument = null;

        if(documents != null && documents.size() > 0) {

            // A null or empty list skips the loop and falls through to the no-documents dialog.
            for(SDSDocument sdsDocument : documents) {

                if(sdsDocument.isActive()) {
                    if(productCode.equals(sdsDocument.getParentCode())) {
                        matchingDocument = sdsDocument;
                        break;
                    }
                }
            }
        }

        if(matchingDocument != null) {
            // Requests again using the matched document's own code, with the language and country
            // stored when the open button was pressed. The dialog stays up through this second
            // request.
            loadSDSDocument(matchingDocument.getCode(), selectedSDSLanguage, selectedSDSCountry);
        }
        else
        {
            // Hidden only on this branch, because the other branch starts a new request.
            hideProgressDialog();
            Utilities.showDialog(getActivity(), getString(R.string.warning),
                    getString(R.string.product_no_sds_documents));
        }
    }

    @Override
    public void onPDFDocumentFinished(String filename) {
        hideProgressDialog();

        // A null or empty filename means the download gave no file.
        if(filename != null && filename.length() > 0) {
            showPDFDocument(filename);
        }
        else
        {
            Utilities.showDialog(getActivity(), getString(R.string.warning),
                    getString(R.string.repository_error_downloading_document));
        }
    }

    // AdapterView.OnItemSelectedListener interface methods - called when SDS country is selected
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Fires once when the adapter is first attached and again on each user or programmatic
        // change; loadSDSLanguages drops repeats of the same country object.
        loadSDSLanguages(productCode, (Country) parent.getSelectedItem());
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    // LocationManagerListener interface methods
    @Override
    public void onGetUserCountryFinished(Country country) {
        // A null country leaves the current selection, and the languages already requested for it,
        // in place.
        if(country != null) {
            fixCountryName(country);
            // The name is rewritten first so that the exact name match in setSelectedItemByObject
            // can succeed. A changed selection then triggers onItemSelected and a new language
            // load.
            setSelectedItemByObject(country, SDSCountrySpinner);
        }
    }

    @Override
    public void onLocationManagerFailed(int errorCode) {
        // Closes the dialog opened by loadUserCountry; the SDS pane keeps the default country
        // already selected.
        hideProgressDialog();
        switch (errorCode) {

            case LocationManager.LOCATION_MANAGER_ERROR_NO_SERVICES_AVAILABLE:
                Utilities.showDialog(getActivity(), getString(R.string.warning),
                        getString(R.string.location_manager_error_no_location_services));
                break;

            case LocationManager.LOCATION_MANAGER_ERROR_LOCATION_SERVICE_TURNED_OFF:
                Utilities.showDialog(getActivity(), getString(R.string.warning),
                        getString(R.string.location_manager_error_location_service_turned_off));
                break;

            case LocationManager.LOCATION_MANAGER_ERROR_PROVIDER_OUT_OF_SERVICE:
                Utilities.showDialog(getActivity(), getString(R.string.warning),
                        getString(R.string.location_manager_error_provider_out_of_service));
                break;

            case LocationManager.LOCATION_MANAGER_ERROR_NO_GEOCODING_SERVICE_AVAILABLE:
                Utilities.showDialog(getActivity(), getString(R.string.warning),
                        getString(R.string.location_manager_error_no_geocoding_service));
                break;

            // Unknown location error codes only hide the dialog and show no message.
            default:
                break;
        }
    }
}
