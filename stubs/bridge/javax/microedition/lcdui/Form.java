// Stand-in for the J2ME-to-Android bridge's javax.microedition.lcdui.Form: its items and commands shown as Android views in R.layout.midpform.
package javax.microedition.lcdui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import j2ab.android.appsg.R;

public class Form extends Displayable {

	private final List<Item> items = new ArrayList<>();
	volatile ItemStateListener itemStateListener;
	/** The ScrollView of R.layout.midpform and its vertical LinearLayout; made on first show in an activity. */
	private volatile View root;
	private ViewGroup list;
	private boolean rebuildPending;

	public Form(String title) {
		setTitle(title);
	}

	public int append(Item item) {
		int index;
		synchronized (items) {
			if (item.owner != null)
				throw new IllegalStateException("item already in a form");
			item.owner = this;
			items.add(item);
			index = items.size() - 1;
		}
		changed();
		return index;
	}

	/** A string is shown as a StringItem without label. */
	public int append(String str) {
		return append(new StringItem(null, str));
	}

	public void deleteAll() {
		synchronized (items) {
			for (Item it : items)
				it.owner = null;
			items.clear();
		}
		changed();
	}

	public void setItemStateListener(ItemStateListener l) {
		itemStateListener = l;
	}

	@Override
	public View getView() {
		if (root == null || root.getContext() != Display.activity()) {
			View v = LayoutInflater.from(Display.activity()).inflate(R.layout.midpform, null);
			list = v.findViewById(R.id.midpform_linearlayout);
			root = v;
		}
		rebuild();
		return root;
	}

	/** Rebuilds the shown views on the UI thread; changes made in a row are shown once. */
	@Override
	void changed() {
		if (root == null)
			return;
		synchronized (this) {
			if (rebuildPending)
				return;
			rebuildPending = true;
		}
		Display.runOnUi(() -> {
			synchronized (this) {
				rebuildPending = false;
			}
			rebuild();
		});
	}

	/** Title TextView, each item's views in order, then a row with one Button per command. */
	private void rebuild() {
		Item[] its;
		synchronized (items) {
			its = items.toArray(new Item[0]);
		}
		list.removeAllViews();
		String t = getTitle();
		if (t != null && t.length() > 0) {
			TextView tv = new TextView(list.getContext());
			tv.setText(t);
			list.addView(tv);
		}
		for (Item it : its)
			it.addViews(list);
		addCommandButtons(list);
	}
}
