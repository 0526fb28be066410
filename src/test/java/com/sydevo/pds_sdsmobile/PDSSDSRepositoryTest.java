/*
 * Calls private PDSSDSRepository methods through reflection to check two decoding rules: how a
 * JSON array of byte values becomes a file in the cache's documents folder, and how a list
 * translation stops at a malformed item.
 */
package com.sydevo.pds_sdsmobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.sydevo.pds_sdsmobile.model.businessobjects.Language;
import com.sydevo.pds_sdsmobile.model.repositories.PDSSDSRepository;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.List;

/**
 * The repository's decoding rules, through its private translations.
 */
@RunWith(RobolectricTestRunner.class)
public class PDSSDSRepositoryTest {

	private final PDSSDSRepository repository = new PDSSDSRepository();

	private Object call(String name, Class<?> type, Object... arguments) throws Exception {
		// A String type selects the two-String overload (data and file name); any other type
		// selects the one-argument method that takes that type.
		Method method = type == String.class
				? PDSSDSRepository.class.getDeclaredMethod(name, String.class, String.class)
				: PDSSDSRepository.class.getDeclaredMethod(name, type);
		method.setAccessible(true);
		return method.invoke(repository, arguments);
	}

	@Test
	public void documentByteValuesKeepTheirLowEightBits() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		repository.setContext(context);
		assertEquals(true, call("convertJsonDataToFile", String.class, "[37,200,-56,256,127]", "a.pdf"));
		// Only the low eight bits survive: 200 is 0xC8, -56 is 0xFFFFFFC8 and so also 0xC8, and
		// 256 is 0x100, which gives 0.
		assertArrayEquals(new byte[] { 37, (byte) 0xC8, (byte) 0xC8, 0, 127 },
				Files.readAllBytes(new File(context.getCacheDir(), "documents/a.pdf").toPath()));
		assertEquals(false, call("convertJsonDataToFile", String.class, "[37,1.5]", "b.pdf"));
		// A non-integer entry makes the conversion return false and leaves no file behind.
		assertEquals(false, new File(context.getCacheDir(), "documents/b.pdf").exists());
	}

	@Test
	public void aMalformedListItemKeepsTheItemsBeforeIt() throws Exception {
		@SuppressWarnings("unchecked")
		List<Language> languages = (List<Language>) call("translateToLanguages", JSONArray.class, new JSONArray(
				"[{\"Code\":\"EN\",\"Name\":\"English\"},{\"Code\":\"DE\"},{\"Code\":\"FR\",\"Name\":\"French\"}]"));
		// The second item has no Name, so only English, which comes before it, is kept and French
		// is dropped.
		assertEquals(1, languages.size());
		assertEquals("English", languages.get(0).getName());
	}
}
