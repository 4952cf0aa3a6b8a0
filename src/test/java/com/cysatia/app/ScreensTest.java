/*
 * Builds each activity through create, start and resume with the extras its callers supply, and
 * asserts that its content frame exists. A crash on a missing or wrong extra therefore fails here.
 * The class does not extend SiteTest, so no site or network is set up and only opening is checked.
 */
package com.cysatia.app;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertNotNull;

/** Each activity opens its screen with the extras its callers pass. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private static <T extends Activity> void opens(Class<T> type, Intent extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type).putExtras(extras);
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        // The simple class name is the assertion message, so a failure names the activity that
        // came up without content.
        assertNotNull(type.getSimpleName(), activity.findViewById(android.R.id.content));
    }

    @Test
    public void everyActivityOpens() {
        opens(MainActivity.class, new Intent());
        opens(ShopActivity.class, new Intent());
        opens(CategoryBooksActivity.class, new Intent().putExtra("category", "Fiction"));
        opens(LibraryActivity.class, new Intent());
        opens(ReaderActivity.class, new Intent().putExtra("id", 101)
                .putExtra("link", "https://cysatia.com/product/x/").putExtra("title", "X"));
        opens(CheckoutActivity.class, new Intent().putExtra(CheckoutActivity.EXTRA_PRODUCT_ID, 101)
                .putExtra(CheckoutActivity.EXTRA_TITLE, "X"));
        opens(OfflineFormActivity.class, new Intent());
    }
}
