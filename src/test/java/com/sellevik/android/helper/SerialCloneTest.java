/*
 * Checks that SerialClone.clone returns a separate Notification with the same name, regions and
 * extras, that edits to the copy never reach the original, and that cloning null gives null.
 */
package com.sellevik.android.helper;

import static org.junit.Assert.*;

import com.sellevik.craigslist.notification.android.models.Notification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class SerialCloneTest {
	@Test
	public void copiesANotificationDeeply() {
		Notification n = new Notification();
		n.id = 7;
		n.name = "bike";
		n.setSerializedRegions("sfbay");
		n.addExtra("not_title", "broken");

		Notification copy = SerialClone.clone(n);
		assertNotSame(n, copy);
		assertEquals("bike", copy.name);
		assertEquals("sfbay", copy.getSerializedRegions());
		assertEquals("broken", copy.getExtra("not_title"));

		// Changing the regions and clearing the extra on the copy must leave the original's
		// values, so no state is shared between the two.
		copy.setSerializedRegions("newyork");
		copy.addExtra("not_title", null);
		assertEquals("sfbay", n.getSerializedRegions());
		assertEquals("broken", n.getExtra("not_title"));
		assertNull(SerialClone.clone(null));
	}
}
