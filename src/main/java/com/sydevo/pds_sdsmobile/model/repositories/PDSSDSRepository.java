/*
 * Fetches product data-sheet lists and PDF files from a remote JSON service for a product code.
 * Results go back asynchronously through one PDSSDSRepositoryListener, and only when a listener is
 * set. Each lookup checks connectivity first. It then builds a GET URL from a base URL and the
 * product code, using either the first ten characters or the first five. The base URL is read from
 * a system property, with a built-in default. The JSON reply becomes a vector of Language, Country
 * or SDSDocument objects, or is written as a cached PDF file. findProduct chains three requests
 * (PDS languages, then AI languages, then SDS countries for codes of ten or more characters) and
 * passes one result map along the chain. Document calls look in the "documents" folder of the app
 * cache first and only go to the network when no non-empty file of that name exists.
 */
package com.sydevo.pds_sdsmobile.model.repositories;

import android.content.Context;
import android.net.Uri;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONArrayRequestListener;
import com.androidnetworking.interfaces.StringRequestListener;
import com.sydevo.pds_sdsmobile.helpers.Utilities;
import com.sydevo.pds_sdsmobile.interfaces.PDSSDSRepositoryListener;
import com.sydevo.pds_sdsmobile.model.businessobjects.Country;
import com.sydevo.pds_sdsmobile.model.businessobjects.Language;
import com.sydevo.pds_sdsmobile.model.businessobjects.SDSDocument;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no state besides the listener and the context. Network replies arrive later through the
 * listener, while a cached document is reported from inside the call itself.
 */
public class PDSSDSRepository {

    /* statics */
    public static final int ERROR_NO_NETWORK = 1;
    /**
     * Sent when any of the three chained findProduct requests fails at the network level. An empty
     * reply is not an error there.
     */
    public static final int ERROR_PRODUCT_NOT_FOUND = 2;
    /**
     * Shared by the PDS, AI and SDS language lookups, so this code alone does not tell which of
     * them failed.
     */
    public static final int ERROR_COULD_NOT_LOAD_LANGUAGES = 3;
    public static final int ERROR_COULD_NOT_LOAD_COUNTRIES = 4;
    /**
     * Used by all three document calls, both for a failed request and for an empty reply body.
     */
    public static final int ERROR_COULD_NOT_LOAD_DOCUMENT = 5;
    /**
     * Sent only by getAvailableSDSDocuments.
     */
    public static final int ERROR_COULD_NOT_LOAD_SDS_DOCUMENTS = 6;

    /* constants */
    private static final String WEB_SERVER_URL = System.getProperty("pds_sdsmobile.server", "https://sds-service.example/SDS/");
    /**
     * These names are the cache keys that fileExists checks, so changing a format makes earlier
     * cached files invisible. The slots take the language name and the trimmed code, plus the
     * country identifier for SDS.
     */
    private static final String PDS_FILE_NAME_FORMAT = "PDS_%s_%s.pdf";
    private static final String AI_FILE_NAME_FORMAT = "AI_%s_%s.pdf";
    private static final String SDS_FILE_NAME_FORMAT = "SDS_%s_%s_%s.pdf";
    /**
     * Sent on every request, document downloads included; those replies are JSON arrays too,
     * parsed in convertJsonDataToFile.
     */
    private static final String ACCEPT_HEADER = "application/json";

    /* members */
    private PDSSDSRepositoryListener listener;
    /**
     * Used for the connectivity check and for the cache directory, so it must be set before any
     * lookup or document call.
     */
    private Context context;

    /* public access methods */
    public void setContext(Context context) {
        this.context = context;
    }

    public void setListener(PDSSDSRepositoryListener listener) {
        // Replacing the listener while requests are in flight redirects their results, because
        // each callback reads this field when it fires rather than capturing it.
        this.listener = listener;
    }

    public PDSSDSRepositoryListener getListener() {
        return listener;
    }

    /**
     * Starts the chain that finds out which document kinds exist for a code. "PDSSuccess" and
     * "AISuccess" are only ever put as true, when the matching list is non-empty, so a missing key
     * means nothing was found. "SDSSuccess" is false for codes under ten characters, and otherwise
     * true or absent. A failing step ends the chain with ERROR_PRODUCT_NOT_FOUND, and
     * onFindProductFinished is not called.
     */
    public void findProduct(final String productCode) {
        // Checked before any substring call, so an offline call reports ERROR_NO_NETWORK even for
        // a code too short to query.
        if (Utilities.isNetworkConnectionAvailable(this.context)) {
            String productCodeToUse = productCode;
            // Codes longer than ten characters are cut, e.g. "ABCDE12345XY" becomes "ABCDE12345".
            if (productCode.length() > 10) {
                productCodeToUse = productCode.substring(0, 10);
            }

            // the Quality parameter is formed by the first FIVE positions of the product code
            String productCodeParameter = productCodeToUse.substring(0, 5);
            String urlExtension = String.format("GetPDSLang?quality=%s", productCodeParameter);
            String url = String.format("%s%s", WEB_SERVER_URL, urlExtension);
            AndroidNetworking.get(url)
                    .addHeaders("Accept", ACCEPT_HEADER)
                    .setPriority(Priority.HIGH)
                    .build()
                    .getAsJSONArray(new JSONArrayRequestListener() {

                        @Override
                        public void onResponse(JSONArray jsonArray) {
                            // Created fresh for each call and handed down the chain, so concurrent
                            // findProduct calls never share a map.
                            HashMap<String, Boolean> result = new HashMap<>();

                            // check if pdf service was ok
                            Vector<Language> languages = translateToLanguages(jsonArray);
                            // An empty or unparsable reply just leaves the key out; the chain
                            // continues either way.
                            if (languages != null && languages.size() > 0) {
                                result.put("PDSSuccess", true);
                            }

                            // we continue to find the AI
                            findAIProduct(productCode, result);
                        }

                        @Override
                        public void onError(ANError anError) {
                            // A failure here stops the chain, so neither the AI step nor the SDS
                            // step runs.
                            if (listener != null) {
                                listener.onRepositoryFailed(ERROR_PRODUCT_NOT_FOUND);
                            }
                        }
                    });
        } else {
            if (this.listener != null) {
                this.listener.onRepositoryFailed(ERROR_NO_NETWORK);
            }
        }
    }

    /**
     * Second step: asks for AI languages with the code trimmed to ten characters rather than five,
     * then either finishes or moves on to the SDS step. The connectivity check is repeated because
     * the first reply has already come back by then.
     */
    private void findAIProduct(final String productCode, final HashMap<String, Boolean> resultSoFar) {
        if (Utilities.isNetworkConnectionAvailable(this.context)) {
            String productCodeToUse = productCode;
            if (productCode.length() > 10) {
                productCodeToUse = productCode.substring(0, 10);
            }
            String urlExtension = String.format("GetAILang?quality=%s", productCodeToUse);
            String url = String.format("%s%s", WEB_SERVER_URL, urlExtension);
            AndroidNetworking.get(url)
                    .addHeaders("Accept", ACCEPT_HEADER)
                    .setPriority(Priority.HIGH)
                    .build()
                    .getAsJSONArray(new JSONArrayRequestListener() {

                        @Override
                        public void onResponse(JSONArray jsonArray) {
                        // check if pdf service was ok
                        Vector<Language> languages = translateToLanguages(jsonArray);
                        if (languages != null && languages.size() > 0) {
                            // Added to the map left by the PDS step, so a map without "PDSSuccess"
                            // can still gain "AISuccess".
                            resultSoFar.put("AISuccess", true);
                        }
                            // a short product code (less than 10 chars) has no SDS documents
                            if(productCode.length()<10) {
                                resultSoFar.put("SDSSuccess", false);
                                if (listener != null) {
                                    listener.onFindProductFinished(productCode, resultSoFar);
                                }
                            }
                            else {
                                // now find the SDS product
                                findSDSProduct(productCode, resultSoFar);
                            }
                        }

                        @Override
                        public void onError(ANError anError) {
                            if (listener != null) {
                                listener.onRepositoryFailed(ERROR_PRODUCT_NOT_FOUND);
                            }
                        }
                    });
        } else {
            if (listener != null) {
                listener.onRepositoryFailed(ERROR_NO_NETWORK);
            }
        }
    }

    /**
     * Last step: marks SDSSuccess when the country list is non-empty, then reports the whole map.
     * If the list is empty, the key stays absent rather than false.
     */
    private void findSDSProduct(final String productCode, final HashMap<String, Boolean> resultSoFar) {
        final String productCodeToUse;
        if (Utilities.isNetworkConnectionAvailable(this.context)) {
            if(productCode.length()>10) {
                productCodeToUse = productCode.substring(0, 10);
            } else {
                productCodeToUse = productCode;
            }

            // the Quality parameter is formed by the first TEN positions of the product code
            String urlExtension = String.format("GetSDSCountries?quality=%s", productCodeToUse);
            String url = String.format("%s%s", WEB_SERVER_URL, urlExtension);
            AndroidNetworking.get(url)
                    .addHeaders("Accept", ACCEPT_HEADER)
                    .setPriority(Priority.HIGH)
                    .build()
                    .getAsJSONArray(new JSONArrayRequestListener() {

                        @Override
                        public void onResponse(JSONArray jsonArray) {

                            // check if sds service was ok
                            Vector<Country> countries = translateToCountries(jsonArray);
                            if (countries != null && countries.size() > 0) {
                                resultSoFar.put("SDSSuccess", true);
                            }

                            // report the collected results
                            if (listener != null) {
                                // The original, untrimmed code is reported back, so callers get
                                // the same string they passed to findProduct.
                                listener.onFindProductFinished(productCode, resultSoFar);
                            }
                        }

                        @Override
                        public void onError(ANError anError) {
                            if (listener != null) {
                                listener.onRepositoryFailed(ERROR_PRODUCT_NOT_FOUND);
                            }
                        }
                    });
        } else {
            if (listener != null) {
                listener.onRepositoryFailed(ERROR_NO_NETWORK);
            }
        }
    }

    /**
     * Sends the same request as the first findProduct step, but passes the parsed list to
     * onPDSLanguagesFinished instead of only testing it for emptiness.
     */
    public void getPDSLanguages(String productCode) {
        if (Utilities.isNetworkConnectionAvailable(this.context)) {
            String productCodeToUse = productCode;
            if (productCode.length() > 10) {
                productCodeToUse = productCode.substring(0, 10);
            }

            // the Quality parameter is formed by the first FIVE positions of the product code
            String productCodeParameter = productCodeToUse.substring(0, 5);
            String urlExtension = String.format("GetPDSLang?quality=%s", productCodeParameter);
            String url = String.format("%s%s", WEB_SERVER_URL, urlExtension);
            AndroidNetworking.get(url)
                    .addHeaders("Accept", ACCEPT_HEADER)
                    .setPriority(Priority.HIGH)
                    .build()
                    .getAsJSONArray(new JSONArrayRequestListener() {

                        @Override
                        public void onResponse(JSONArray jsonArray) {
                            if (listener != null) {
                                // The list is empty when the server returns no entries or when the
                                // first entry cannot be parsed.
                                listener.onPDSLanguagesFinished(translateToLanguages(jsonArray));
                            }
                        }

                        @Override
                        public void onError(ANError anError) {
                            if (listener != null) {
                                listener.onRepositoryFailed(ERROR_COULD_NOT_LOAD_LANGUAGES);
                            }
                        }
                    });
        } else {
            if (listener != null) {
                listener.onRepositoryFailed(ERROR_NO_NETWORK);
            }
        }
    }

    /**
     * Maps each element's "Code" and "Name" into a Language. A JSONException, such as a missing
     * key or a non-object element, stops the loop and returns the languages read so far. A reply
     * whose third entry lacks "Name" yields two languages and no error.
     */
    private Vector<Language> translateToLanguages(JSONArray jsonArray) {
        Vector<Language> languages = new Vector<>();
        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonLanguage = jsonArray.getJSONObject(i);
                Language language = new Language();
                language.setCode(jsonLanguage.getString("Code"));
                language.setName(jsonLanguage.getString("Name"));
                languages.add(language);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return languages;
    }

    /**
     * Unlike the PDS lookup there is no five-character cut, so codes shorter than five characters
     * do not throw here.
     */
    public void getAILanguages(String productCode) {
        if (Utilities.isNetworkConnectionAvailable(this.context)) {
            String productCodeToUse = productCode;
            if (productCode.length() > 10) {
                productCodeToUse = productCode.substring(0, 10);
            }

            // the Quality parameter is formed by the first TEN positions of the product code
            String urlExtension = String.format("GetAILang?quality=%s", productCodeToUse);
            String url = String.format("%s%s", WEB_SERVER_URL, urlExtension);
            AndroidNetworking.get(url)
                    .addHeaders("Accept", ACCEPT_HEADER)
                    .setPriority(Priority.HIGH)
                    .build()
                    .getAsJSONArray(new JSONArrayRequestListener() {

                        @Override
                        public void onResponse(JSONArray jsonArray) {
                            if (listener != null) {
                                listener.onAILanguagesFinished(translateToLanguages(jsonArray));
                            }
                        }

                        @Override
                        public void onError(ANError anError) {
                            if (listener != null) {
                                listener.onRepositoryFailed(ERROR_COULD_NOT_LOAD_LANGUAGES);
                            }
                        }
                    });
        } else {
            if (listener != null) {
                listener.onRepositoryFailed(ERROR_NO_NETWORK);
            }
        }
    }

    /**
     * Sends up to ten characters and passes the parsed countries to onSDSCountriesFinished;
     * failures report ERROR_COULD_NOT_LOAD_COUNTRIES.
     */
    public void getSDSCountries(String productCode) {
        if (Utilities.isNetworkConnectionAvailable(this.context)) {
            String productCodeToUse = productCode;
            if (productCode.length() > 10) {
                productCodeToUse = productCode.substring(0, 10);
            }

            // the Quality parameter is formed by the first TEN positions of the product code
            String urlExtension = String.format("GetSDSCountries?quality=%s", productCodeToUse);
            String url = String.format("%s%s", WEB_SERVER_URL, urlExtension);
            AndroidNetworking.get(url)
                    .addHeaders("Accept", ACCEPT_HEADER)
                    .setPriority(Priority.HIGH)
                    .build()
                    .getAsJSONArray(new JSONArrayRequestListener() {

                        @Override
                        public void onResponse(JSONArray jsonArray) {
                            if (listener != null) {
                                listener.onSDSCountriesFinished(translateToCountries(jsonArray));
                            }
                        }

                        @Override
                        public void onError(ANError anError) {
                            if (listener != null) {
                                listener.onRepositoryFailed(ERROR_COULD_NOT_LOAD_COUNTRIES);
                            }
                        }
                    });
        } else {
            if (listener != null) {
                listener.onRepositoryFailed(ERROR_NO_NETWORK);
            }
        }
    }

    /**
     * Reads "CountryId" into the identifier and "Name" into the name. As with languages, a parse
     * error returns the countries built before it.
     */
    private Vector<Country> translateToCountries(JSONArray jsonArray) {
        Vector<Country> countries = new Vector<>();
        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonCountry = jsonArray.getJSONObject(i);
                Country country = new Country();
                country.setIdentifier(jsonCountry.getString("CountryId"));
                country.setName(jsonCountry.getString("Name"));
                countries.add(country);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return countries;
    }

    /**
     * The country's name is placed into the query, encoded, not its identifier. The same goes for
     * the other calls that take a country.
     */
    public void getSDSLanguages(String productCode, Country country) {
        if (Utilities.isNetworkConnectionAvailable(this.context)) {
            String productCodeToUse = productCode;
            if (productCode.length() > 10) {
                productCodeToUse = productCode.substring(0, 10);
            }

            // Uri.encode escapes spaces and other reserved characters in the country name, e.g. a
            // space becomes %20, so the name cannot break the query. The product code is inserted
            // unescaped.
            String urlExtension = String.format("GetSDSLang?pid=%s&country=%s", productCodeToUse, Uri.encode(country.getName()));
            String url = String.format("%s%s", WEB_SERVER_URL, urlExtension);
            AndroidNetworking.get(url)
                    .addHeaders("Accept", ACCEPT_HEADER)
                    .setPriority(Priority.HIGH)
                    .build()
                    .getAsJSONArray(new JSONArrayRequestListener() {

                        @Override
                        public void onResponse(JSONArray jsonArray) {
                            if (listener != null) {
                                // SDS languages go through the same Code/Name parser as the PDS
                                // and AI languages.
                                listener.onSDSLanguagesFinished(translateToLanguages(jsonArray));
                            }
                        }

                        @Override
                        public void onError(ANError anError) {
                            if (listener != null) {
                                listener.onRepositoryFailed(ERROR_COULD_NOT_LOAD_LANGUAGES);
                            }
                        }
                    });
        } else {
            if (listener != null) {
                listener.onRepositoryFailed(ERROR_NO_NETWORK);
            }
        }
    }

    /**
     * Resolves a PDS PDF to a cache file name. A non-empty cached file is reported at once;
     * otherwise the file is downloaded and written, and its name reported.
     */
    public void getPDSDocument(final String productCode, Language language) {
        String productCodeToUse = productCode;
        if (productCode.length() > 10) {
            productCodeToUse = productCode.substring(0, 10);
        }

        // the Quality parameter is formed by the first FIVE positions of the product code
        final String productCodeToUseAsParameter = productCodeToUse.substring(0, 5);
        // The file name keeps up to ten characters while the request sends only five. "ABCDE12345"
        // and "ABCDE99999" therefore fetch the same document but cache it in two files.
        final String fileName = String.format(PDS_FILE_NAME_FORMAT, language.getName(), productCodeToUse);
        if (fileExists(fileName)) {
            if (listener != null) {
                listener.onPDFDocumentFinished(fileName);
            }
        } else if (Utilities.isNetworkConnectionAvailable(this.context)) {
            String urlExtension = String.format("GetPDS?quality=%s&lang=%s", productCodeToUseAsParameter, language.getCode());
            String url = String.format("%s%s", WEB_SERVER_URL, urlExtension);
            AndroidNetworking.get(url)
                    .addHeaders("Accept", ACCEPT_HEADER)
                    .setPriority(Priority.HIGH)
                    .build()
                    .getAsString(new StringRequestListener() {
                        @Override
                        public void onResponse(String response) {
                            // An empty body is treated as failure. A non-empty body that cannot be
                            // converted still reaches onPDFDocumentFinished, but with null.
                            if (response != null && response.length() > 0) {
                                if (listener != null) {
                                    listener.onPDFDocumentFinished(translatePDFData(response, fileName));
                                }
                            } else {
                                if (listener != null) {
                                    listener.onRepositoryFailed(ERROR_COULD_NOT_LOAD_DOCUMENT);
                                }
                            }
                        }

                        @Override
                        public void onError(ANError anError) {
                            if (listener != null) {
                                listener.onRepositoryFailed(ERROR_COULD_NOT_LOAD_DOCUMENT);
                            }
                        }
                    });
        } else {
            if (listener != null) {
                listener.onRepositoryFailed(ERROR_NO_NETWORK);
            }
        }
    }

    /**
     * Returns the file name after a successful write and null otherwise, which is why
     * onPDFDocumentFinished can receive null.
     */
    private String translatePDFData(String jsonData, String fileName) {
        boolean success = convertJsonDataToFile(jsonData, fileName);
        if (!success) {
            return null;
        }

        return fileName;
    }

    /**
     * Same flow as getPDSDocument with the AI name format and endpoint. Here too only five
     * characters go into the query, unlike getAILanguages, which sends ten.
     */
    public void getAIDocument(final String productCode, Language language) {
        String productCodeToUse = productCode;
        if (productCode.length() > 10) {
            productCodeToUse = productCode.substring(0, 10);
        }

        // the Quality parameter is formed by the first FIVE positions of the product code
        final String productCodeToUseAsParameter = productCodeToUse.substring(0, 5);
        final String fileName = String.format(AI_FILE_NAME_FORMAT, language.getName(), productCodeToUse);
        if (fileExists(fileName)) {
            if (listener != null) {
                listener.onPDFDocumentFinished(fileName);
            }
        } else if (Utilities.isNetworkConnectionAvailable(this.context)) {
            String urlExtension = String.format("GetAI?quality=%s&lang=%s", productCodeToUseAsParameter, language.getCode());
            String url = String.format("%s%s", WEB_SERVER_URL, urlExtension);
            AndroidNetworking.get(url)
                    .addHeaders("Accept", ACCEPT_HEADER)
                    .setPriority(Priority.HIGH)
                    .build()
                    .getAsString(new StringRequestListener() {
                        @Override
                        public void onResponse(String response) {
                            if (response != null && response.length() > 0) {
                                if (listener != null) {
                                    listener.onPDFDocumentFinished(translatePDFData(response, fileName));
                                }
                            } else {
                                if (listener != null) {
                                    listener.onRepositoryFailed(ERROR_COULD_NOT_LOAD_DOCUMENT);
                                }
                            }
                        }

                        @Override
                        public void onError(ANError anError) {
                            if (listener != null) {
                                listener.onRepositoryFailed(ERROR_COULD_NOT_LOAD_DOCUMENT);
                            }
                        }
                    });
        } else {
            if (listener != null) {
                listener.onRepositoryFailed(ERROR_NO_NETWORK);
            }
        }
    }

    /**
     * The request sends the code of up to ten characters. The file name holds the language name,
     * the country identifier and the code, so each country's sheet is cached on its own.
     */
    public void getSDSDocument(final String productCode, Language language, Country country) {
        String productCodeToUse = productCode;
        if (productCode.length() > 10) {
            productCodeToUse = productCode.substring(0, 10);
        }

        // The country identifier in the name keeps one cache file per country, while the request
        // itself carries the encoded country name.
        final String fileName = String.format(SDS_FILE_NAME_FORMAT, language.getName(), country.getIdentifier(), productCodeToUse);
        if (fileExists(fileName)) {
            if (listener != null) {
                listener.onPDFDocumentFinished(fileName);
            }
        } else if (Utilities.isNetworkConnectionAvailable(this.context)) {
            // the Quality parameter is formed by the first TEN positions of the product code
            String urlExtension = String.format("GetSDS?pid=%s&country=%s&lang=%s", productCodeToUse, Uri.encode(country.getName()), language.getCode());
            String url = String.format("%s%s", WEB_SERVER_URL, urlExtension);
            AndroidNetworking.get(url)
                    .addHeaders("Accept", ACCEPT_HEADER)
                    .setPriority(Priority.HIGH)
                    .build()
                    .getAsString(new StringRequestListener() {
                        @Override
                        public void onResponse(String response) {
                            // Same empty-body rule as the PDS and AI downloads: empty means
                            // ERROR_COULD_NOT_LOAD_DOCUMENT, while anything else goes to
                            // conversion.
                            if (response != null && response.length() > 0) {
                                if (listener != null) {
                                    listener.onPDFDocumentFinished(translatePDFData(response, fileName));
                                }
                            } else {
                                if (listener != null) {
                                    listener.onRepositoryFailed(ERROR_COULD_NOT_LOAD_DOCUMENT);
                                }
                            }
                        }

                        @Override
                        public void onError(ANError anError) {
                            if (listener != null) {
                                listener.onRepositoryFailed(ERROR_COULD_NOT_LOAD_DOCUMENT);
                            }
                        }
                    });
        } else {
            if (listener != null) {
                listener.onRepositoryFailed(ERROR_NO_NETWORK);
            }
        }
    }

    /**
     * Lists the SDS documents for the first five characters of the code in one country and reports
     * the parsed vector to onSDSAvailableDocumentsFinished. There is no cache here, so every call
     * needs the network.
     */
    public void getAvailableSDSDocuments(String productCode, Country country) {
        if (Utilities.isNetworkConnectionAvailable(this.context)) {

            String productCodeToUse = productCode;
            if (productCode.length() > 10) {
                productCodeToUse = productCode.substring(0, 10);
            }

            // the Quality parameter is formed by the first FIVE positions of the product code
            String quality = productCodeToUse.substring(0, 5);
            // This parameter is named quality and takes five characters, while getSDSLanguages and
            // getSDSDocument send up to ten characters as pid.
            String urlExtension = String.format("GetSDSDocuments?quality=%s&country=%s", quality, Uri.encode(country.getName()));
            String url = String.format("%s%s", WEB_SERVER_URL, urlExtension);
            AndroidNetworking.get(url)
                    .addHeaders("Accept", ACCEPT_HEADER)
                    .setPriority(Priority.HIGH)
                    .build()
                    .getAsJSONArray(new JSONArrayRequestListener() {
                        @Override
                        public void onResponse(JSONArray jsonArray) {
                            if (listener != null) {
                                listener.onSDSAvailableDocumentsFinished(translateToSDSDocuments(jsonArray));
                            }
                        }

                        @Override
                        public void onError(ANError anError) {
                            if (listener != null) {
                                listener.onRepositoryFailed(ERROR_COULD_NOT_LOAD_SDS_DOCUMENTS);
                            }
                        }
                    });
        } else {
            if (listener != null) {
                listener.onRepositoryFailed(ERROR_NO_NETWORK);
            }
        }
    }

    /**
     * Returns an empty vector for a null or empty array. Every listed key must be present and
     * readable as the requested type, or the loop stops and keeps only the documents added before
     * the bad entry.
     */
    private Vector<SDSDocument> translateToSDSDocuments(JSONArray jsonArray) {
        Vector<SDSDocument> documents = new Vector<>();

        if (jsonArray != null && jsonArray.length() > 0) {
            try {
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonItem = jsonArray.getJSONObject(i);
                    SDSDocument document = new SDSDocument();
                    document.setCode(jsonItem.getString("Code"));
                    document.setCountryID(jsonItem.getString("CountryId"));
                    document.setCountryName(jsonItem.getString("CountryName"));
                    document.setFileSize(jsonItem.getInt("FileSize"));
                    document.setFileType(jsonItem.getString("FileType"));
                    document.setActive(jsonItem.getBoolean("IsActive"));
                    document.setIssueDate(jsonItem.getString("IssueDate"));
                    document.setLanguage(jsonItem.getString("Lang"));
                    document.setName(jsonItem.getString("Name"));
                    document.setParentCode(jsonItem.getString("ParentCode"));
                    document.setSDSID(jsonItem.getString("SDSId"));
                    document.setType(jsonItem.getString("Type"));
                    documents.add(document);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return documents;
    }

    /**
     * Treats the reply as a JSON array of integers, one per byte, and writes them to the cache
     * file. Returns true only after the write completes; any parse or I/O failure is printed and
     * yields false.
     */
    private boolean convertJsonDataToFile(String jsonData, String fileName) {
        boolean success = false;
        try {
            JSONArray jsonArray = new JSONArray(jsonData);

            int numberOfBytes = jsonArray.length();
            byte[] bytesArray = new byte[numberOfBytes];
            for (int i = 0; i < numberOfBytes; i++) {
                // Integer.parseInt rejects values such as "1.5", which ends in
                // NumberFormatException and false. The cast keeps the low eight bits, so 255
                // becomes -1 and 300 becomes 44.
                int byteValue = Integer.parseInt(jsonArray.getString(i));
                bytesArray[i] = (byte) byteValue;
            }

            File internalCacheFolder = new File(context.getCacheDir(), "documents");
            // mkdir returns false when the folder already exists, and the result is ignored. A
            // real failure shows up as FileNotFoundException when the stream is opened.
            internalCacheFolder.mkdir();
            File internalFile = new File(internalCacheFolder, fileName);
            // An existing file of the same name is overwritten. The stream is closed even if write
            // throws, and a file that was not written whole is removed.
            try (FileOutputStream fos = new FileOutputStream(internalFile)) {
                fos.write(bytesArray);
            } catch (IOException e) {
                internalFile.delete();
                // Rethrown so that, once the partial file is removed, the outer catch returns
                // false.
                throw e;
            }
            // Reached only when every byte was written and the stream closed without error.
            success = true;
        } catch (NumberFormatException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return success;
    }

    /**
     * Also creates the "documents" cache folder if it is missing. An empty file does not count as
     * cached.
     */
    private boolean fileExists(String fileName) {
        // Same folder that convertJsonDataToFile writes to, so files written there are found here.
        File internalCacheFolder = new File(context.getCacheDir(), "documents");
        internalCacheFolder.mkdir();
        File internalFile = new File(internalCacheFolder, fileName);

        // File.length() returns 0 for a file that does not exist, so this one test covers both
        // missing and empty files.
        return internalFile.length() > 0;
    }
}
