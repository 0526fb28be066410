/*
 * Picks languages and a country on the spinners behind the PDS, AI and SDS buttons, reopens the
 * same product and asserts that each spinner shows its earlier pick once its list reloads.
 */
package com.sydevo.pds_sdsmobile;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SavedChoicesTest extends AppRunner {

	/**
	 * getSelectedItem is null on an empty spinner, so this throws rather than failing an
	 * assertion.
	 */
	private String selected(int spinner) {
		return spinner(spinner).getSelectedItem().toString();
	}

	@Test
	public void choicesAreSelectedAgainWhenTheirListsLoad() {
		openProduct("ABCDE12345");
		select(R.id.PDSLanguageSpinner, "German");
		click(R.id.AIButton);
		settle();
		select(R.id.AILanguageSpinner, "Danish");
		click(R.id.SDSButton);
		settle();
		select(R.id.SDSCountrySpinner, "Germany");
		select(R.id.SDSLanguageSpinner, "English");
		openProduct("ABCDE12345");
		assertEquals("German", selected(R.id.PDSLanguageSpinner));
		click(R.id.AIButton);
		settle();
		assertEquals("Danish", selected(R.id.AILanguageSpinner));
		click(R.id.SDSButton);
		settle();
		assertEquals("Germany", selected(R.id.SDSCountrySpinner));
		assertEquals("English", selected(R.id.SDSLanguageSpinner));
	}
}
