// Stand-in for the J2ME-to-Android bridge's javax.microedition.lcdui.TextField: shown as an EditText whose text it mirrors.
package javax.microedition.lcdui;

import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.ViewGroup;
import android.widget.EditText;

public class TextField extends Item {

	public static final int ANY = 0;
	public static final int PASSWORD = 0x10000;
	public static final int SENSITIVE = 0x40000;

	private final int maxSize;
	/** Any input constraint is taken as ANY (the project passes 2048 and 128); PASSWORD/SENSITIVE hide the text. */
	private final int constraints;
	/** Kept in step with the EditText, so it can be read from any thread. */
	private volatile String value;

	public TextField(String label, String text, int maxSize, int constraints) {
		super(label);
		this.maxSize = maxSize;
		this.constraints = constraints;
		value = clip(text);
	}

	public String getString() {
		return value;
	}

	/** Text longer than maxSize is cut to maxSize. */
	public void setString(String text) {
		value = clip(text);
		changed();
	}

	private String clip(String text) {
		if (text == null)
			return "";
		// Long text is cut here; MIDP's TextField throws IllegalArgumentException instead, in the
		// constructor and in setString.
		return text.length() > maxSize ? text.substring(0, maxSize) : text;
	}

	@Override
	void addViews(ViewGroup list) {
		addLabel(list);
		EditText e = new EditText(list.getContext());
		e.setTag(this);
		int type = InputType.TYPE_CLASS_TEXT;
		if ((constraints & (PASSWORD | SENSITIVE)) != 0)
			type |= InputType.TYPE_TEXT_VARIATION_PASSWORD;
		e.setInputType(type);
		e.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxSize) });
		e.setText(value);
		e.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable s) {
				value = s.toString();
			}
		});
		list.addView(e);
	}
}
