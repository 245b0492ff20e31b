/*
 * Robolectric tests of AdsStore persistence. Categories come back in the order they were added,
 * and an ad without categories comes back with an empty list rather than null. An expired ad stays
 * readable while the store is open. Once the store is closed and a new instance is opened, the
 * expired ad is gone and the valid one remains.
 */
package com.ixtetra.adslibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.ixtetra.rebecchivolley.TestSupport;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdsStoreTest {
	private Context app;

	@Before
	public void setUp() throws Exception {
		TestSupport.resetSingletons();
		app = RuntimeEnvironment.getApplication();
	}

	@Test
	public void categoriesSurviveTheStore() {
		Ad sport = ad(System.currentTimeMillis() + 3600000);
		sport.addCategory("sport");
		sport.addCategory("volley");
		Ad plain = ad(sport.getExpiration());
		AdsStore store = AdsStore.getInstance(app);
		store.addAds(Arrays.asList(sport, plain));
		assertEquals(Arrays.asList("sport", "volley"), store.getAd(sport.getId()).getCategories());
		assertTrue(store.getAd(plain.getId()).getCategories().isEmpty());
	}

	@Test
	public void expiredAdsRemovedWhenStoreOpens() throws Exception {
		Ad expired = ad(System.currentTimeMillis() - 1);
		Ad valid = ad(System.currentTimeMillis() + 3600000);
		AdsStore store = AdsStore.getInstance(app);
		store.addAds(Arrays.asList(expired, valid));
		assertNotNull(store.getAd(expired.getId()));
		store.close();
		// Without the reset, getInstance would return the store just closed instead of opening it
		// again.
		TestSupport.resetSingletons();
		store = AdsStore.getInstance(app);
		assertNull(store.getAd(expired.getId()));
		assertNotNull(store.getAd(valid.getId()));
	}

	private static Ad ad(long expiration) {
		Ad ad = new Ad();
		ad.setContentType("image/png");
		// One byte of content is enough; the bytes are never decoded here.
		ad.setContent(new byte[] {1});
		ad.setExpiration(expiration);
		return ad;
	}
}
