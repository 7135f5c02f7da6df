// Stand-in for the J2ME-to-Android bridge's javax.microedition.lcdui.StringItem: label and text, shown through R.layout.midpstringitem.
package javax.microedition.lcdui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import j2ab.android.appsg.R;

/**
 * Holds a fixed label and text, shown through one inflated layout.
 */
public class StringItem extends Item {

	private final String text;

	public StringItem(String label, String text) {
		super(label);
		this.text = text;
	}

	public String getText() {
		return text;
	}

	@Override
	void addViews(ViewGroup list) {
		View v = LayoutInflater.from(list.getContext()).inflate(R.layout.midpstringitem, list, false);
		TextView label = v.findViewById(R.id.midpstringitem_label);
		if (getLabel() == null || getLabel().length() == 0)
			label.setVisibility(View.GONE);
		else
			label.setText(getLabel());
		((TextView) v.findViewById(R.id.midpstringitem_value)).setText(text);
		v.setTag(this);
		list.addView(v);
	}
}
