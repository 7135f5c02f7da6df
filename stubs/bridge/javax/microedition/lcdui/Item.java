// Stand-in for the J2ME-to-Android bridge's javax.microedition.lcdui.Item: a labelled form entry that adds its Android views to the form.
package javax.microedition.lcdui;

import android.view.ViewGroup;
import android.widget.TextView;

public abstract class Item {

	private final String label;
	/** The form holding this item, or null. */
	volatile Form owner;

	Item(String label) {
		this.label = label;
	}

	public String getLabel() {
		return label;
	}

	/** Adds this item's views, in order, to the form's vertical list (UI thread). */
	abstract void addViews(ViewGroup list);

	void addLabel(ViewGroup list) {
		if (label != null && label.length() > 0) {
			TextView t = new TextView(list.getContext());
			t.setText(label);
			list.addView(t);
		}
	}

	/** Asks the owning form to show the new state. */
	void changed() {
		Form f = owner;
		if (f != null)
			f.changed();
	}
}
