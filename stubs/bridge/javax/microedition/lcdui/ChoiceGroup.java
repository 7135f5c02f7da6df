// Stand-in for the J2ME-to-Android bridge's javax.microedition.lcdui.ChoiceGroup: RadioButtons (EXCLUSIVE/POPUP) or CheckBoxes (MULTIPLE).
package javax.microedition.lcdui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

public class ChoiceGroup extends Item implements Choice {

	private final int type;
	private final List<String> strings = new ArrayList<>();
	private final BitSet selected = new BitSet();

	public ChoiceGroup(String label, int choiceType) {
		this(label, choiceType, new String[0], null);
	}

	/** Images are not shown. */
	public ChoiceGroup(String label, int choiceType, String[] stringElements, Image[] imageElements) {
		super(label);
		// choiceType is not checked; MIDP throws IllegalArgumentException for any type but
		// EXCLUSIVE, MULTIPLE or POPUP.
		type = choiceType;
		for (String s : stringElements)
			add(s);
	}

	/** In an EXCLUSIVE or POPUP group the first element appended becomes the selected one. */
	public int append(String stringPart, Image imagePart) {
		int i = add(stringPart);
		changed();
		return i;
	}

	private synchronized int add(String s) {
		strings.add(s);
		int i = strings.size() - 1;
		if (type != MULTIPLE && selected.isEmpty())
			selected.set(i);
		return i;
	}

	/** MULTIPLE sets or clears the element; the other types select it (false is ignored). */
	public void setSelectedIndex(int elementNum, boolean selected) {
		synchronized (this) {
			if (elementNum < 0 || elementNum >= strings.size())
				throw new IndexOutOfBoundsException("element " + elementNum);
			select(elementNum, selected);
		}
		changed();
	}

	private void select(int i, boolean on) {
		if (type == MULTIPLE) {
			selected.set(i, on);
		} else if (on) {
			selected.clear();
			selected.set(i);
		}
	}

	/** The selected element, -1 if none or if the group is MULTIPLE. */
	public synchronized int getSelectedIndex() {
		return type == MULTIPLE ? -1 : selected.nextSetBit(0);
	}

	public synchronized boolean isSelected(int elementNum) {
		// An index past the last element gives false here; MIDP throws IndexOutOfBoundsException.
		return selected.get(elementNum);
	}

	/**
	 * One container tagged with this ChoiceGroup (a RadioGroup, or a vertical LinearLayout for
	 * MULTIPLE) whose i-th child is the CompoundButton of element i.
	 */
	@Override
	void addViews(ViewGroup list) {
		addLabel(list);
		String[] s;
		BitSet on;
		synchronized (this) {
			s = strings.toArray(new String[0]);
			on = (BitSet) selected.clone();
		}
		LinearLayout group = type == MULTIPLE ? new LinearLayout(list.getContext()) : new RadioGroup(list.getContext());
		group.setOrientation(LinearLayout.VERTICAL);
		group.setTag(this);
		for (int i = 0; i < s.length; i++) {
			CompoundButton b = type == MULTIPLE ? new CheckBox(list.getContext()) : new RadioButton(list.getContext());
			b.setId(View.generateViewId());
			b.setText(s[i]);
			b.setChecked(on.get(i));
			int index = i;
			b.setOnCheckedChangeListener((v, checked) -> userChanged(index, checked));
			group.addView(b);
		}
		list.addView(group);
	}

	/** A change made on the screen: update the state, then tell the form's ItemStateListener. */
	private void userChanged(int i, boolean checked) {
		if (type != MULTIPLE && !checked)
			return;
		synchronized (this) {
			select(i, checked);
		}
		Form f = owner;
		ItemStateListener l = f == null ? null : f.itemStateListener;
		if (l != null)
			l.itemStateChanged(this);
	}
}
