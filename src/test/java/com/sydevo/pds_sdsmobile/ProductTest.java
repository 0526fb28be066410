/*
 * Robolectric tests of the product screen reached through a search. They cover which of the PDS,
 * SDS and AI toggle tabs opens first and its flipper page, and the dialogs shown when data is
 * missing. They also cover the spinners filled from the test service, documents opened as cached
 * PDFs through a content URI, reuse of the cache without a network, messages with the service
 * stopped, and how long codes are cut. assertOpens compares the cached file byte for byte with the
 * service's PDF.
 */
package com.sydevo.pds_sdsmobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.ToggleButton;
import android.widget.ViewFlipper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class ProductTest extends AppRunner {

	private List<String> items(int spinnerId) {
		Spinner spinner = spinner(spinnerId);
		List<String> items = new ArrayList<>();
		for (int i = 0; i < spinner.getCount(); i++) {
			items.add(spinner.getItemAtPosition(i).toString());
		}
		return items;
	}

	private boolean checked(int toggle) {
		return ((ToggleButton) activity.findViewById(toggle)).isChecked();
	}

	/**
	 * The flipper child index: 0 for PDS, 1 for SDS and 2 for AI, matching how the tests below
	 * pair pages with tabs.
	 */
	private int page() {
		return ((ViewFlipper) activity.findViewById(R.id.viewFlipper)).getDisplayedChild();
	}

	/**
	 * Opens the document with the button: the cached file holds the stand-in's PDF, and the viewer
	 * gets it as a readable content URI.
	 */
	private void assertOpens(int button, String fileName, String pdf) throws Exception {
		File cached = new File(new File(activity.getCacheDir(), "documents"), fileName);
		click(button);
		// Waits until the download is in the cache before comparing bytes and taking the viewer
		// intent.
		waitFor(cached::exists);
		byte[] expected = Files.readAllBytes(new File("stubs/sdsservice", pdf).toPath());
		assertArrayEquals(expected, Files.readAllBytes(cached.toPath()));
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("application/pdf", view.getType());
		assertEquals("content://com.sydevo.pds_sdsmobile/documents/" + fileName, view.getDataString());
		// The viewer needs the read-grant flag to open a content URI that points into the app's
		// cache.
		assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		// Reading through the content resolver proves the URI resolves to the same cached bytes.
		try (InputStream in = activity.getContentResolver().openInputStream(view.getData())) {
			assertArrayEquals(expected, in.readAllBytes());
		}
	}

	@Test
	public void theFirstAvailableTabOpensAndEveryTabShowsTheCode() {
		openProduct("ABCDE12345");
		assertTrue(checked(R.id.PDSButton));
		assertEquals(0, page());
		for (int id : new int[] { R.id.productCodeEditTextPDS, R.id.productCodeEditTextSDS, R.id.productCodeEditTextAI }) {
			assertEquals("ABCDE12345", ((EditText) activity.findViewById(id)).getText().toString());
		}
		openProduct("KLMNO67890");
		// KLMNO67890 opens on SDS, so it has no PDS data and the first tab that has data is
		// chosen.
		assertTrue(checked(R.id.SDSButton) && !checked(R.id.PDSButton));
		assertEquals(1, page());
		assertEquals(List.of("United Kingdom", "Germany"), items(R.id.SDSCountrySpinner));
	}

	@Test
	public void aTabWithoutDataSaysSorry() {
		openProduct("FGHIJ");
		click(R.id.AIButton);
		assertEquals(activity.getString(R.string.product_no_ai_data), waitForDialog());
		click(R.id.SDSButton);
		// The SDS tab refuses the five-character code with its own message, and the page stays at
		// 0 (PDS).
		assertEquals(activity.getString(R.string.product_no_sds_short_number), waitForDialog());
		assertEquals(0, page());
		openProduct("ABCDE99999");
		click(R.id.SDSButton);
		assertEquals(activity.getString(R.string.product_no_sds_data), waitForDialog());
		// A tab that has no data is left unchecked.
		assertTrue(!checked(R.id.SDSButton));
	}

	@Test
	public void thePDSDocumentOpensAndIsThenTakenFromTheCache() throws Exception {
		openProduct("ABCDE12345");
		assertEquals(List.of("English", "German"), items(R.id.PDSLanguageSpinner));
		select(R.id.PDSLanguageSpinner, "German");
		assertOpens(R.id.productPDSDocumentButton, "PDS_German_ABCDE12345.pdf", "pds.pdf");
		assertTrue(analytics().contains("event PDSDocumentRequest {Language=German, ProductCode=ABCDE12345}"));
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
		assertOpens(R.id.productPDSDocumentButton, "PDS_German_ABCDE12345.pdf", "pds.pdf");
	}

	@Test
	public void withoutAPDFViewerAViewerIsOffered() {
		// No activity resolves the PDF view intent, so the app shows its no-viewer message.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		openProduct("ABCDE12345");
		click(R.id.productPDSDocumentButton);
		assertEquals(activity.getString(R.string.product_no_pdf_viewer_available), waitForDialog());
	}

	@Test
	public void theAIDocumentOpens() throws Exception {
		openProduct("ABCDE12345");
		click(R.id.AIButton);
		settle();
		assertEquals(2, page());
		assertEquals(List.of("English", "Danish"), items(R.id.AILanguageSpinner));
		assertOpens(R.id.productAIDocumentButton, "AI_English_ABCDE12345.pdf", "ai.pdf");
		assertTrue(analytics().contains("event AIDocumentRequest {Language=English, ProductCode=ABCDE12345}"));
	}

	@Test
	public void theSDSDocumentOpensForTheChosenCountryAndLanguage() throws Exception {
		openProduct("ABCDE12345");
		click(R.id.SDSButton);
		settle();
		assertEquals(List.of("Denmark", "Germany", "United States of America"), items(R.id.SDSCountrySpinner));
		assertEquals(List.of("Danish", "English"), items(R.id.SDSLanguageSpinner));
		select(R.id.SDSLanguageSpinner, "English");
		assertOpens(R.id.productSDSDocumentButton, "SDS_English_DK_ABCDE12345.pdf", "sds.pdf");
		select(R.id.SDSCountrySpinner, "United States of America");
		// Changing the country reloads the languages; the US list holds only English.
		assertEquals(List.of("English"), items(R.id.SDSLanguageSpinner));
		// Denmark's cached sheet is not another country's: the US sheet has to be downloaded.
		withServiceDown(() -> {
			click(R.id.productSDSDocumentButton);
			assertEquals(activity.getString(R.string.repository_error_downloading_document), waitForDialog());
		});
		assertOpens(R.id.productSDSDocumentButton, "SDS_English_US_ABCDE12345.pdf", "sds.pdf");
		assertTrue(analytics().contains("event SDSDocumentRequest {Country=United States of America, Language=English, ProductCode=ABCDE12345}"));
	}

	@Test
	public void failingCallsShowTheirMessages() throws Exception {
		openProduct("ABCDE12345");
		withServiceDown(() -> {
			click(R.id.AIButton);
			assertEquals(activity.getString(R.string.repository_error_downloading_languages), waitForDialog());
			click(R.id.productAIDocumentButton);
			// The language list failed to load, so the AI document button finds no language
			// selected.
			assertEquals(activity.getString(R.string.product_not_selected_language), waitForDialog());
			click(R.id.SDSButton);
			assertEquals(activity.getString(R.string.repository_error_downloading_countries), waitForDialog());
			click(R.id.PDSButton);
			// The PDS languages loaded before the service stopped, so only the document download
			// itself fails here.
			click(R.id.productPDSDocumentButton);
			assertEquals(activity.getString(R.string.repository_error_downloading_document), waitForDialog());
		});
	}

	@Test
	public void codesAreCutToTenCharactersAndThePDSQualityToFive() throws Exception {
		openProduct("FGHIJ67890");
		// The PDS languages come from the code's first five characters, FGHIJ, which give English
		// and French.
		assertEquals(List.of("English", "French"), items(R.id.PDSLanguageSpinner));
		// ABCDE12345XYZ is cut to ten characters, ABCDE12345, so it yields the same three SDS
		// countries and the same PDS file name as that code.
		openProduct("ABCDE12345XYZ");
		click(R.id.SDSButton);
		settle();
		assertEquals(3, items(R.id.SDSCountrySpinner).size());
		click(R.id.PDSButton);
		assertOpens(R.id.productPDSDocumentButton, "PDS_English_ABCDE12345.pdf", "pds.pdf");
	}
}
