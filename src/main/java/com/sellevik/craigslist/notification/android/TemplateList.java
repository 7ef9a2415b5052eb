/*
 * Edits a list of text templates handed in as a serialized "templates" extra and hands the edited
 * list back as a result. `templates` and the display maps in `list` are parallel lists kept in
 * step by index, so every add, edit or remove touches both and then notifies the adapter. One
 * dialog at a time edits an entry; `etPopup` and `editPos` track it so that `onSaveInstanceState`
 * can reopen it with the typed text after recreation. The result is set on Save and on Back.
 */
package com.sellevik.craigslist.notification.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.sellevik.android.helper.GAHelper;
import com.sellevik.craigslist.notification.android.models.Template;

import java.util.ArrayList;
import java.util.HashMap;

public class TemplateList extends Activity {

	/**
	 * Passed as the result code to `setResult`, not as a request code.
	 */
	public static final int RESULT_CODE = 68231;
	ListView lvTemplateList;
	ArrayList<Template> templates;
	Button btnAdd;
	Button btnSave;
	Button btnClose;
	/**
	 * One map per template, holding its text under "text", in the same order as `templates`.
	 */
	ArrayList<HashMap<String, String>> list;
	SimpleAdapter adapter;
	EditText etPopup;
	/**
	 * Index of the template open in the dialog, or -1 when adding or when no dialog is open.
	 */
	int editPos = -1;
	AlertDialog di;
	String oldTemplateList;
	GAHelper ga;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ga = new GAHelper(this, "template-list");
		
		setTitle("Template list");
		setContentView(R.layout.template_list);
		String strTemplates = getIntent().getStringExtra("templates");
		// Saved state takes precedence over the launch extra, so edits survive recreation.
		if (savedInstanceState != null && savedInstanceState.containsKey("templates")) {
			strTemplates = savedInstanceState.getString("templates");
		}
		templates = Template.unserializeTemplateList(strTemplates);
		

		btnAdd = (Button) this.findViewById(R.id.template_list_btn_add);
		btnAdd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ga.trackClick("add");
				openEdit(-1, null);
			}
		});

		btnSave = (Button) this.findViewById(R.id.template_list_btn_save);
		btnSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ga.trackClick("save");
				save();
				finish();
			}
		});
		

		lvTemplateList = (ListView) findViewById(R.id.template_list);
		lvTemplateList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				ga.trackPopupView("edit");
				openEdit(pos, null);
			}
		});

		list = new ArrayList<HashMap<String, String>>();

		for (Template t : templates) {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("text", t.text);
			list.add(map);
		}

		adapter = new SimpleAdapter(this, list, R.layout.template_list_row, new String[]{"text"}, new int[]{R.id.template_list_row_text});
		lvTemplateList.setAdapter(adapter);
		
		// Reopens the dialog that was open before recreation, with the unsaved text; `edit_pos` is
		// -1 if it was an add dialog.
		if (savedInstanceState != null && savedInstanceState.containsKey("edit_value")) {
			String editValue = savedInstanceState.getString("edit_value");
			int pos = savedInstanceState.getInt("edit_pos");
			openEdit(pos, editValue);
		}
	}


	/**
	 * Only sets the result; the caller finishes the activity separately.
	 */
	protected void save() {
		String toSave = Template.serializeTemplateList(templates);
		Intent result = new Intent();
		result.putExtra("templates", toSave);
		setResult(RESULT_CODE, result);
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Sets the result on the first Back press only, ignoring key repeats; the default handling
		// still runs and closes the screen.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			save();
		}
		return super.onKeyDown(keyCode, event);
	}
	

	@Override
	protected void onResume() {
		ga.onResume();
		super.onResume();
	}
	

	@Override
	protected void onDestroy() {
		ga.destroy();
		// The dialog is closed with the screen; onSaveInstanceState has already kept its draft.
		if (di != null) {
			di.dismiss();
		}
		super.onDestroy();
	}
	
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putString("templates", Template.serializeTemplateList(templates));
		// `etPopup` is non-null only while a dialog is open, so the draft text and position are
		// saved only then.
		if (etPopup != null) {
			outState.putString("edit_value",  etPopup.getText().toString());
			outState.putInt("edit_pos", editPos);
		}
		super.onSaveInstanceState(outState);
	}


	/**
	 * Opens the add/edit dialog. `pos` of -1 means a new template; `txt`, when not null, replaces
	 * the initial text, such as a restored draft.
	 */
	public void openEdit(final int pos, String txt) {
		View addView = getLayoutInflater().inflate(R.layout.template_list_add, null);
		etPopup = (EditText) addView.findViewById(R.id.template_list_add_text);
		editPos = pos;
		String addCaption = "add";

		// For an existing entry the positive button is captioned "duplicate", because it still
		// appends a new template rather than changing this one.
		if (pos > -1) {
			addCaption = "duplicate";
			Template t = templates.get(pos);
			etPopup.setText(t.text);
		}
		if (txt != null) {
			etPopup.setText(txt);
		}
		
		

		AlertDialog.Builder builder = new AlertDialog.Builder(this)
			.setCancelable(true)
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					etPopup = null;
					editPos = -1;
				}
			})
			.setTitle("Template")
			.setView(addView)
			.setPositiveButton(addCaption, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					ga.trackClick("template-add");
					String txt = etPopup.getText().toString();
					Template t = new Template(txt);
					templates.add(t);
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("text", txt);
					list.add(map);
					adapter.notifyDataSetChanged();
					etPopup = null;
					editPos = -1;
				}
			});

		if (pos > -1) {
			builder
				.setNeutralButton("save", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						ga.trackClick("template-save");
						// Overwrites the template's text in place and mirrors it in the matching
						// display map, so both lists stay aligned.
						Template t = templates.get(pos);
						if (etPopup != null) {
							String txt = etPopup.getText().toString();
							t.text = txt;
							list.get(pos).put("text", txt);
							adapter.notifyDataSetChanged();
							etPopup = null;
							editPos = -1;
						}
					}
				})
				.setNegativeButton("remove", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						ga.trackClick("template-remove");
						// Removes by index from both lists together to keep them parallel.
						templates.remove(pos);
						list.remove(pos);
						adapter.notifyDataSetChanged();
						etPopup = null;
						editPos = -1;
					}
				});
		} else {
			builder
				.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						ga.trackClick("template-cancel");
						etPopup = null;
						editPos = -1;
					}
				});
		}
		
		di = builder.create();
		di.show();
	}
}
