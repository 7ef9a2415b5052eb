/*
 * Drives the TemplateList screen and its edit dialog under Robolectric. The helpers open the add
 * or edit dialog, type into its text field and press one of its buttons. After each press they
 * idle the main looper so the list is updated before the next step. Templates go in and come out
 * as one string joined with <#ts>, both through the templates extra and through the templates
 * preference.
 */
package com.sellevik.craigslist.notification.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** Reply templates: listed from the preferences, added, edited, duplicated, removed and stored back. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class TemplatesJobTest {

	static EditText text() {
		return (EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.template_list_add_text);
	}

	/**
	 * Idling after the click lets work posted by the button handler run before the test reads the
	 * list.
	 */
	static void press(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void add(TemplateList t, String s) {
		t.findViewById(R.id.template_list_btn_add).performClick();
		text().setText(s);
		press(AlertDialog.BUTTON_POSITIVE);
	}

	static void tap(TemplateList t, int pos) {
		// Clicks list position pos with pos as its id, which opens the edit dialog for that
		// template.
		t.lvTemplateList.performItemClick(null, pos, pos);
	}

	static ActivityController<TemplateList> list(String templates) {
		return Robolectric.buildActivity(TemplateList.class, new Intent().putExtra("templates", templates)).setup();
	}

	@Test
	public void editTheTemplatesAndStoreThem() {
		// Follows the app's own path: the templates preference starts TemplateList, and the screen
		// is built from the very intent it sent.
		PreferencesEdit p = Robolectric.buildActivity(PreferencesEdit.class).setup().get();
		Preference pr = p.findPreference("templates");
		pr.getOnPreferenceClickListener().onPreferenceClick(pr);
		Intent started = shadowOf(p).getNextStartedActivity();
		TemplateList t = Robolectric.buildActivity(TemplateList.class, started).setup().get();
		add(t, "Hi");
		add(t, "Bye");
		// Template 0 is changed to Hello and kept with the neutral button. Positive on Bye adds a
		// third entry, and negative on that entry leaves two.
		tap(t, 0);
		assertEquals("Hi", text().getText().toString());
		text().setText("Hello");
		press(AlertDialog.BUTTON_NEUTRAL);
		tap(t, 1);
		press(AlertDialog.BUTTON_POSITIVE);
		tap(t, 2);
		press(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(2, t.lvTemplateList.getAdapter().getCount());
		t.findViewById(R.id.template_list_btn_save).performClick();
		assertTrue(t.isFinishing());
		// Feeds the result back to the preferences screen, which stores the joined string
		// Hello<#ts>Bye.
		shadowOf(p).receiveResult(started, shadowOf(t).getResultCode(), shadowOf(t).getResultIntent());
		assertEquals("Hello<#ts>Bye", PreferenceManager.getDefaultSharedPreferences(p).getString("templates", null));
	}

	@Test
	public void backHandsTheListBackWithoutEmptyTemplates() {
		TemplateList t = list("A<#ts>B").get();
		// The empty template still counts in the list, giving three, but back returns a string
		// without it.
		add(t, "");
		assertEquals(3, t.templates.size());
		t.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(TemplateList.RESULT_CODE, shadowOf(t).getResultCode());
		assertEquals("A<#ts>B", shadowOf(t).getResultIntent().getStringExtra("templates"));
	}

	@Test
	public void anOpenEditKeepsItsDraftOnRecreation() {
		ActivityController<TemplateList> c = list("A<#ts>B");
		tap(c.get(), 1);
		text().setText("draft");
		// After recreation the open dialog comes back with its typed draft, and the neutral button
		// then saves the draft into template 1.
		c.recreate();
		assertEquals("draft", text().getText().toString());
		press(AlertDialog.BUTTON_NEUTRAL);
		assertEquals("draft", c.get().templates.get(1).text);
	}
}
