/*
 * Full-screen editor for a note's text and color. It reads the "note" and "color" extras from the
 * launching intent and lets the user pick a color, either from the 14 entries of the colors array
 * through the seek bar or from three fixed colors on the buttons. Pressing OK returns the text and
 * color with result code 9999. m_TextColor is the state that every picker writes and OK sends
 * back, and ColorArray is held for the activity's life and recycled in onDestroy.
 */
package com.zaldabex.wifiviewerV2;

import android.app.Activity;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;

public class NoteEditor extends Activity {
	private EditText m_NoteEditText;
	private Button m_OkBtn;
	private Button m_ClearBtn;
	private SeekBar m_ColorSeekBar;
	private ImageButton mRedButton;
	private ImageButton mGreenButton;
	private ImageButton mBlueButton;

	private int m_TextColor;
	private int m_ColorIndex;
	private final int COLOR_RED = Color.argb(0xFF, 0xFF, 0x17, 0x00);
	private final int COLOR_GREEN = Color.argb(0xFF, 0x68, 0xF3, 0x00);
	private final int COLOR_BLUE = Color.argb(0xFF, 0x40, 0x57, 0xFF);

	private TypedArray ColorArray;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		setContentView(R.layout.note_edit);

		m_NoteEditText = (EditText) findViewById(R.id.IdNoteEditorEditText);
		m_OkBtn = (Button) findViewById(R.id.IdNoteEditorOkBtn);
		m_ClearBtn = (Button) findViewById(R.id.IdNoteEditorClearBtn);

		m_ColorSeekBar = (SeekBar) findViewById(R.id.ColorPickerSeekBar);
		// Progress runs 0 to 13, so every seek position indexes one of the 14 array entries read
		// below and in the listeners.
		m_ColorSeekBar.setMax(13);

		mRedButton = (ImageButton) findViewById(R.id.NoteEditColorRed);
		mGreenButton = (ImageButton) findViewById(R.id.NoteEditColorGreen);
		mBlueButton = (ImageButton) findViewById(R.id.NoteEditColorBlue);

		ColorArray = getResources().obtainTypedArray(R.array.colors);

		// get passed bundle
		Bundle extras = getIntent().getExtras();
		// set text field
		m_NoteEditText.setText(extras.getString("note"));
		// set color
		m_TextColor = extras.getInt("color");

		Log.d("test", "text color passed: 0x" + Integer.toHexString(m_TextColor));

		int color;
		int i;
		// Finds the index whose color matches the passed one on the low 24 bits only, so alpha is
		// ignored; for example, a passed 0x80FF1700 matches an entry 0xFFFF1700. If no entry
		// matches, i ends at 14.
		for (i = 0; i < 14; i++) {
			color = ColorArray.getColor(i, 0);
			Log.d("test", "color read: 0x" + Integer.toHexString(color));
			if ((m_TextColor & 0xFFFFFF) == (color & 0xFFFFFF))
				break;
		}

		Log.d("test", "text color passed: 0x" + Integer.toHexString(i));
		// set seek bar
		m_ColorIndex = i;
		m_ColorSeekBar.setProgress(m_ColorIndex);

		// set edit text color
		m_NoteEditText.setTextColor(m_TextColor);

		// The listeners are attached only after setProgress above, so that initial call does not
		// run the seek bar listener and the passed color is kept.
		NoteEditor_event_listern();

		// Both the during-edit and after-edit hooks reapply m_TextColor, so newly typed text shows
		// the latest picked color.
		m_NoteEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable arg0) {

				m_NoteEditText.setTextColor(m_TextColor);
				Log.d("test", "set color:" + Integer.toHexString(m_ColorIndex));
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				m_NoteEditText.setTextColor(m_TextColor);
				Log.d("test", "set color:" + Integer.toHexString(m_ColorIndex));
			}
		});
	}

	/**
	 * Wires every control. It must run after the views and ColorArray are set in onCreate, because
	 * the listeners read them.
	 */
	public void NoteEditor_event_listern() {
		m_OkBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Reuses the launching intent as the result; the "note" and "color" keys put here
				// overwrite the incoming values.
				Intent intent = getIntent();
				Bundle bundle = new Bundle();
				Log.d("test", "pass " + m_NoteEditText.getText().toString());
				bundle.putString("note", m_NoteEditText.getText().toString());
				bundle.putInt("color", m_TextColor);
				intent.putExtras(bundle);
				// Callers must test for this code, which is not RESULT_OK.
				setResult(9999, intent);
				finish();
			}
		});

		m_ClearBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				m_NoteEditText.setText("");
			}
		});

		m_ColorSeekBar
				.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

					// Maps the progress index straight to an array color; for example, progress 3
					// takes the color at index 3. onStopTrackingTouch repeats the same mapping.
					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						int seek = seekBar.getProgress();
						int color = ColorArray.getColor(seek, 0);
						m_TextColor = color;
						m_ColorIndex = seek;

						m_NoteEditText.setTextColor(color);
						
						Log.d("test", "chage color " + Integer.toHexString(color));
					}

					@Override
					public void onStartTrackingTouch(SeekBar arg0) {

					}

					@Override
					public void onStopTrackingTouch(SeekBar arg0) {
						int seek = arg0.getProgress();
						int color = ColorArray.getColor(seek, 0);
						m_TextColor = color;
						m_ColorIndex = seek;
						
						Log.d("test", "chage color " + Integer.toHexString(color));

						m_NoteEditText.setTextColor(color);

					}
				});

		// The fixed button colors set m_TextColor directly without moving the seek bar or
		// m_ColorIndex. Only the pressed button gets its selected drawable, and the other two are
		// reset.
		mRedButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				mRedButton.setBackgroundResource(R.drawable.ic_color_red_select);
				mGreenButton.setBackgroundResource(R.drawable.ic_color_green);
				mBlueButton.setBackgroundResource(R.drawable.ic_color_blue);
				m_TextColor = COLOR_RED;
				
				m_NoteEditText.setTextColor(m_TextColor);
			}
		});
		mGreenButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				mRedButton.setBackgroundResource(R.drawable.ic_color_red);
				mGreenButton
						.setBackgroundResource(R.drawable.ic_color_green_select);
				mBlueButton.setBackgroundResource(R.drawable.ic_color_blue);
				m_TextColor = COLOR_GREEN;

				m_NoteEditText.setTextColor(m_TextColor);
			}
		});
		mBlueButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				mRedButton.setBackgroundResource(R.drawable.ic_color_red);
				mGreenButton.setBackgroundResource(R.drawable.ic_color_green);
				mBlueButton
						.setBackgroundResource(R.drawable.ic_color_blue_select);

				m_TextColor = COLOR_BLUE;

				m_NoteEditText.setTextColor(m_TextColor);
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the TypedArray obtained in onCreate, so ColorArray must not be read after this
		// point.
		ColorArray.recycle();
	}

}
