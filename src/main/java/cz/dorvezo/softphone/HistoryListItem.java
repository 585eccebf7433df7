/*
 * Wraps one flat-list row: a group header holds only a group, while a record row holds a record
 * and, when it is a child, its group. Contact info is attached during binding.
 */
package cz.dorvezo.softphone;

import cz.dorvezo.libsoftphone2.CallHistory;

public class HistoryListItem {
	public CallHistory.Record record;
	public HistoryGroup group;
	public ContactInfo info;

	public HistoryListItem(CallHistory.Record record) {
		this.record = record;
	}

	public HistoryListItem(HistoryGroup group) {
		this.group = group;
	}

	public boolean isGroup() {
		return group != null && record == null;
	}

	public boolean isChild() {
		return group != null && record != null;
	}

	public void update(CallHistory.Record record) {
		this.record = record;
		if (group != null) {
			group.update();
		}
	}
}

/* vim:set ts=4 sw=4 noet cin: */
