/*
 * Opens the About screen for a returning user. It checks that the title carries the app name and
 * version 3.20 and that the text holds about_more. The e-mail button must start a chooser around a
 * plain-text send to the feedback address, with a subject ending in the version. The website
 * button must open a view intent that carries the user id and the version.
 */
package com.sellevik.craigslist.notification.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** About: the version, the text, feedback by e-mail and the website. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class AboutJobTest {

	@Test
	public void versionTextFeedbackAndWebsite() {
		Jobs.returningUser(RuntimeEnvironment.getApplication());
		About a = Robolectric.buildActivity(About.class).setup().get();
		assertEquals(a.getString(R.string.app_name) + " 3.20", ((TextView) a.findViewById(R.id.about_title)).getText().toString());
		assertTrue(((TextView) a.findViewById(R.id.about_txt)).getText().toString().contains(a.getString(R.string.about_more)));

		a.findViewById(R.id.about_btn_email).performClick();
		Intent chooser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the real send intent in EXTRA_INTENT, so the mail fields are read from
		// that inner intent.
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("text/plain", mail.getType());
		assertArrayEquals(new String[] {"feedback@notifier.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).endsWith(" 3.20 feedback"));

		a.findViewById(R.id.about_btn_website).performClick();
		Intent web = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("http://notifier.example/?uid=test-user&v=3.20", web.getDataString());
	}
}
