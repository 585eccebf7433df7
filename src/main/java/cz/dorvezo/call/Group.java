/*
 * A list of calls that also acts as one list row. Adding or removing a call through these
 * overrides keeps its group field pointing at the list that holds it. call() returns the first
 * member.
 */
package cz.dorvezo.call;

import java.util.ArrayList;

public final class Group extends ArrayList<Call> implements CallItem {
	private static final long serialVersionUID = 4154838907340508097L;

	@Override public boolean add(final Call object) {
		object.group = this;
		return super.add(object);
	}

	@Override public boolean remove(final Object object) {
		((Call)object).group = null;
		return super.remove(object);
	}

	@Override public Call remove(final int index) {
		get(index).group = null;
		return super.remove(index);
	}

	@Override public boolean isGroup() {
		return true;
	}

	@Override public Group group() {
		return this;
	}

	@Override public Call call() {
		return get(0);
	}
}
