/*
 * Backs the call history list with a flat list of rows: group headers, the child rows that follow
 * a header while it is expanded, and standalone record rows. Full reloads arrive through
 * changeData and incremental results through updateData, both fed by the query task. Contact names
 * are looked up lazily per number during binding, and results come back through setContactInfo or
 * clearContactInfo from the query handler. Group expansion lives as a flag on each group and can
 * be saved, then handed back before the next full reload. Each row's call button carries the
 * number to dial in its tag, and onClick dials it.
 */
package cz.dorvezo.softphone;

import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cz.dorvezo.libsoftphone2.CallHistory;
import cz.dorvezo.provider.Contact;
import cz.dorvezo.settings.Settings;
import cz.dorvezo.util.QuickDialUtil;
import cz.dorvezo.util.Util;

import java.util.ArrayList;
import java.util.HashMap;

public class HistoryListAdapter extends BaseAdapter implements View.OnClickListener {
    /**
     * Headers and all other rows use separate view types, so a recycled view always keeps the
     * count and result visibility set when it was inflated.
     */
    private static final int ITEM_TYPE_GROUP = 0;
    private static final int ITEM_TYPE_CHILD = 1;
    private static final int ITEM_TYPE_COUNT = 2;
    HistoryListActivity mActivity;
    /**
     * The empty state set versus state_expanded, passed to setImageState so the group icon can
     * show a collapsed or expanded look.
     */
    private final int GROUP_STATE_COLLAPSED[] = new int[0];
    private final int GROUP_STATE_EXPANDED[] = {android.R.attr.state_expanded};
    private final LayoutInflater mLayoutInflater;
    private final HistoryList mList = new HistoryList();
    /**
     * Lookup cache keyed by phone number; a value may be the LOADING or REMOVED marker as well as
     * real contact info.
     */
    private final HashMap<String, ContactInfo> mInfo = new HashMap<String, ContactInfo>();
    private ProgressDialog mLoading;
    private final int mLayout;
    /**
     * Expansion flags restored from saved state; the next changeData consumes and clears them.
     */
    private Boolean[] mExpanded;
    private final Drawable mIconIncoming;
    private final Drawable mIconOutgoing;
    private final Drawable mIconForward;
    private final Drawable mIconMissed;
    private final Drawable mIconFailed;

    public HistoryListAdapter(HistoryListActivity activity, int layout) {
        mActivity = activity;
        Resources resources = mActivity.getResources();
        mIconIncoming = resources.getDrawable(R.drawable.ic_call_incoming);
        mIconOutgoing = resources.getDrawable(R.drawable.ic_call_outgoing);
        mIconForward = resources.getDrawable(R.drawable.ic_call_forward);
        mIconMissed = resources.getDrawable(R.drawable.ic_call_missed);
        mIconFailed = resources.getDrawable(R.drawable.ic_call_failed);
        mLayoutInflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mLayout = layout;
    }

    /**
     * Finds the row's child views once and keeps them in the view tag, so later binds of a
     * recycled view skip findViewById. The type arrow is found by an id taken from settings, which
     * may be the group icon's own id.
     */
    private ViewHolder getViewHolder(View view) {
        ViewHolder holder = (ViewHolder) view.getTag();
        if (holder == null) {
            holder = new ViewHolder();
            holder.date = (TextView) view.findViewById(R.id.date);
            holder.name = (TextView) view.findViewById(R.id.name);
            holder.count = (TextView) view.findViewById(R.id.count);
            holder.label = (TextView) view.findViewById(R.id.label);
            holder.number = (TextView) view.findViewById(R.id.number);
            holder.result = (TextView) view.findViewById(R.id.result);
            holder.recording = (ImageView) view.findViewById(R.id.recording);
            holder.groupIcon = (ImageView) view.findViewById(R.id.icon);
            holder.typeArrowIcon = (ImageView) view.findViewById(Settings.historyListCallTypeImageResource);
            holder.call = (ImageView) view.findViewById(R.id.call);
            view.setTag(holder);
        }
        return holder;
    }

    /**
     * Collects the expanded flag of each group header in list order; the flags are positional and
     * carry no group identity.
     */
    public Boolean[] onSaveInstanceState() {
        ArrayList<Boolean> expanded = new ArrayList<Boolean>();
        for (HistoryListItem item : mList) {
            if (item.isGroup()) {
                expanded.add(item.group.expanded);
            }
        }
        return expanded.toArray(new Boolean[expanded.size()]);
    }

    /**
     * Only stored here; it takes effect when the next changeData passes it to the list fill.
     */
    public void onRestoreInstanceState(Boolean[] expanded) {
        mExpanded = expanded;
    }

    /**
     * At most one indeterminate, cancellable dialog is shown: a true call while one is showing, or
     * with a null context, does nothing. False dismisses it and forgets it, which also lets
     * isEmpty report an empty list again.
     */
    public void setLoading(Context context, boolean loading) {
        if (loading) {
            if (context != null && mLoading == null) {
                mLoading = ProgressDialog.show(context, null, context.getString(R.string.loading), true, true);
            }
        } else if (mLoading != null) {
            mLoading.dismiss();
            mLoading = null;
        }
    }

    /**
     * Rebuilds everything from the records; the restored flags are used once and then dropped, so
     * later reloads do not reapply stale state.
     */
    public void changeData(CallHistory.Record[] records) {
        mList.clear();
        mList.fill(records, mExpanded);
        mExpanded = null;
        notifyDataSetChanged();
    }

    /**
     * Merges changed records into the top of the list. Records whose id is already shown are
     * updated in place and nulled out in the array, so only new ones are built into rows.
     */
    public void updateData(CallHistory.Record[] records) {
        for (int i = 0; i < records.length; i++) {
            if (records[i] == null) {
                continue;
            }
            HistoryListItem item = findItem(records[i].id);
            if (item == null) {
                continue;
            }
            item.update(records[i]);
            records[i] = null;
        }
        // If the last new row can be joined into the current first row, it is dropped instead of
        // being inserted separately.
        HistoryList list = new HistoryList(records);
        if (list.size() > 0 && mList.size() > 0 && mList.join(0, list.get(list.size() - 1))) {
            list.remove(list.size() - 1);
        }
        mList.addAll(0, list);
        notifyDataSetChanged();
        // Keeps the visible rows from jumping: the inserted rows push content down, so the
        // selection moves by their count at the same pixel offset. Example: first visible position
        // 5 with top -12 and 3 inserted rows gives setSelectionFromTop(8, -12).
        View child = mActivity.mListView.getChildAt(0);
        int first = mActivity.mListView.getFirstVisiblePosition();
        int top = child == null ? 0 : child.getTop();
        mActivity.mListView.setSelectionFromTop(first + list.size(), top);
    }

    /**
     * Searches the top-level rows and, for each header, all of its children whether or not the
     * group is expanded; returns null when no row has the id.
     */
    private HistoryListItem findItem(long id) {
        for (HistoryListItem item : mList) {
            if (item.isGroup()) {
                for (HistoryListItem child : item.group) {
                    if (child.record.id == id) {
                        return child;
                    }
                }
            } else if (item.record.id == id) {
                return item;
            }
        }
        return null;
    }

    /**
     * Position must point at a group header. Collapsing removes the child rows from the flat list
     * and expanding inserts them right after the header; the flag flips afterwards.
     */
    public void toggleGroup(int position) {
        HistoryListItem item = mList.get(position);
        if (item.group.expanded) {
            mList.removeAll(item.group);
        } else {
            mList.addAll(position + 1, item.group);
        }
        item.group.expanded ^= true;
        notifyDataSetChanged();
    }

    /**
     * Returns the record ids the removed row represented: every child's id for a header, one id
     * otherwise.
     */
    public long[] removeItem(int position) {
        long ids[];
        HistoryListItem item = mList.remove(position);
        if (item.isGroup()) {
            ids = new long[item.group.size()];
            for (int i = 0; i < ids.length; i++) {
                ids[i] = item.group.get(i).record.id;
            }
            // An expanded header also has its child rows in the flat list, and they must go with
            // it.
            if (item.group.expanded) {
                mList.removeAll(item.group);
            }
            // After the removal, the rows on either side of position are adjacent. If the row now
            // at position accepts the previous one through join, the previous row is removed.
            if (position > 0 && position < mList.size() && mList.join(position, mList.get(position - 1))) {
                mList.remove(position - 1);
            }
        } else {
            ids = new long[]{item.record.id};
            if (item.isChild()) {
                // Removing one of two children leaves a single record, so the group is dissolved.
                // Children follow their header in order, which puts the header at position - 1 -
                // index. Example: header at 4, children at 5 and 6; removing 6 (index 1) removes
                // the header at 4, and the other child (1 ^ 1 = 0) loses its group and becomes a
                // standalone row.
                if (item.group.size() == 2) {
                    HistoryGroup group = item.group;
                    int index = group.indexOf(item);
                    mList.remove(position - 1 - index);
                    group.get(index ^ 1).group = null;
                } else {
                    item.group.remove(item);
                }
            } else if (position > 0 && position < mList.size() && mList.join(position, mList.get(position - 1))) {
                mList.remove(position - 1);
            }
        }
        notifyDataSetChanged();
        return ids;
    }

    public boolean hasStableIds() {
        return true;
    }

    public boolean isEmpty() {
        // Reports non-empty while the loading dialog is up, so the list's empty view is not shown
        // before results arrive.
        return mLoading == null && mList.isEmpty();
    }

    public int getCount() {
        return mList.size();
    }

    public Object getItem(int position) {
        return mList.get(position);
    }

    public long getItemId(int position) {
        HistoryListItem item = mList.get(position);
        // A header uses the negated id of its first child, so the two never share an id for any
        // nonzero record id. Example: first child id 42 gives header id -42.
        return item.isGroup() ? -item.group.get(0).record.id : item.record.id;
    }

    @Override
    public int getItemViewType(int position) {
        HistoryListItem item = mList.get(position);
        return item.isGroup() ? ITEM_TYPE_GROUP : ITEM_TYPE_CHILD;
    }

    @Override
    public int getViewTypeCount() {
        return ITEM_TYPE_COUNT;
    }

    /**
     * Only a null convertView is inflated; a recycled view is just rebound, relying on the view
     * type split for the visibility set in newView.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        HistoryListItem item = mList.get(position);
        if (convertView == null) {
            convertView = newView(parent, item);
        }
        bindView(convertView, item);
        return convertView;
    }

    private View newView(ViewGroup parent, HistoryListItem item) {
        View view = mLayoutInflater.inflate(mLayout, parent, false);
        ViewHolder holder = getViewHolder(view);
        if (item.isGroup()) {
            view.findViewById(R.id.count).setVisibility(View.VISIBLE);
        } else {
            if (Settings.showHistoryListResult) {
                view.findViewById(R.id.result).setVisibility(View.VISIBLE);
            }
        }
        holder.call.setOnClickListener(this);
        return view;
    }

    /**
     * Every attribute that varies is set on each bind, because views are reused across different
     * rows.
     */
    private void bindView(View view, HistoryListItem item) {
        Context context = view.getContext();
        ViewHolder holder = getViewHolder(view);
        boolean group = item.isGroup();
        // Reset first, since a recycled view may still carry the missed color.
        holder.name.setTextColor(mActivity.getResources().getColor(R.color.history_list_name));

        if (group) {
            // A header shows its first child's data; item now refers to that child, whose group
            // field is the header's group, so the expansion and aggregate flags below still come
            // from the group.
            item = item.group.get(0);
            if (Settings.historyListBackgroundColorDT) {
                view.setBackgroundResource(item.group.expanded ? R.color.history_list_lightgrey : R.drawable.list_child_background);
            }
        } else if (item.isChild()) {
            view.setBackgroundResource(R.drawable.list_child_background);
        } else {
            view.setBackgroundResource(Settings.historyListBackgroundColorDT ? R.drawable.list_child_background : 0);
        }
        // The first time a number is seen it is marked LOADING and an async lookup starts, so
        // later binds do not query again. The result reaches the cache through setContactInfo or
        // clearContactInfo, and a data change then rebinds the row. While the number is LOADING,
        // item.info keeps whatever it already had.
        ContactInfo info = mInfo.get(item.record.number);
        if (info == null) {
            mInfo.put(item.record.number, ContactInfo.LOADING);
            Contact.Phone.Lookup.startQuery(mActivity.mQueryHandler, HistoryListActivity.QUERY_TOKEN, item.record.number, item.record.number);
        } else if (info == ContactInfo.REMOVED) {
            item.info = null;
        } else if (info != ContactInfo.LOADING) {
            item.info = info;
        }
        Bitmap photo = null;
        String name = null;
        String label = null;
        String number = null;
        QuickDialUtil.QuickDialItem quickDial = null;
        // Contact info wins; otherwise a quick dial entry for the number supplies the name, label,
        // number and photo.
        if (item.info != null) {
            name = item.info.name;
            label = item.info.label;
            number = item.info.number;
            photo = Contact.Utils.getPhoto(mActivity.getContentResolver(), ContentUris.withAppendedId(Contact.CONTENT_URI, item.info.id));
        } else {
            quickDial = QuickDialUtil.queryByNumber(item.record.number);
            if (quickDial != null) {
                name = quickDial.name;
                label = quickDial.label;
                number = quickDial.number;
                photo = QuickDialUtil.loadPhoto(context, quickDial.getPhotoFile());
            }
        }
        // When neither source knows the number, the record's own title is shown and the call
        // button is tagged with the raw recorded number.
        if (item.info == null && quickDial == null) {
            holder.name.setText(item.record.title);
            holder.label.setVisibility(View.GONE);
            holder.number.setVisibility(View.GONE);
            holder.call.setTag(item.record.number);
            holder.call.setImageResource(R.drawable.bitmap_history_list_no_contact);
            holder.call.setBackgroundResource(0);
        } else {
            holder.name.setText(name);
            // A header hides the label when the setting for showing the type on groups is off.
            if (!Settings.showHistoryListTypeGroup && group) {
                holder.label.setVisibility(View.GONE);
            } else {
                holder.label.setText(label);
                holder.label.setVisibility(View.VISIBLE);
            }
            if (Settings.showHistoryListNumber) {
                holder.number.setText(number);
                holder.number.setVisibility(View.VISIBLE);
            } else {
                holder.number.setVisibility(View.GONE);
            }
            // This tag is what onClick dials: here, the contact's or quick dial entry's number.
            holder.call.setTag(number);
            if (photo != null) {
                holder.call.setImageBitmap(photo);
            } else {
                holder.call.setImageResource(R.drawable.bitmap_history_list_no_photo);
            }
            holder.call.setBackgroundResource(Settings.historyContactBackground);
        }
        holder.date.setText(item.record.getDateLabel(context));
        if (group) {
            if (item.group.missed) {
                holder.name.setTextColor(mActivity.getResources().getColor(R.color.history_list_name_missed));
            }
            holder.count.setText(String.format(mActivity.getResources().getString(R.string.number_calls_formatter), item.group.size()));
            holder.recording.setVisibility(item.group.recording ? View.VISIBLE : View.INVISIBLE);
            holder.groupIcon.setImageState(item.group.expanded ? GROUP_STATE_EXPANDED : GROUP_STATE_COLLAPSED, true);
            // When the setting points the type arrow at the group icon's id, both holder fields
            // are the same view, so their visibility is left alone.
            if (Settings.historyListCallTypeImageResource != R.id.icon) {
                holder.groupIcon.setVisibility(View.VISIBLE);
                holder.typeArrowIcon.setVisibility(View.INVISIBLE);
            }
        } else {
            if (Settings.historyListCallTypeImageResource != R.id.icon) {
                holder.groupIcon.setVisibility(View.INVISIBLE);
                holder.typeArrowIcon.setVisibility(View.VISIBLE);
            }
            holder.result.setText(item.record.getResultLabel(context));
            holder.recording.setVisibility(item.record.recording != null ? View.VISIBLE : View.INVISIBLE);

            // The call result picks the arrow. A missed call also turns the name red and then
            // shares the missed icon with rejected. An error shows the missed icon for incoming
            // calls and the failed icon otherwise.
            switch (item.record.result) {
                case missed:
                    holder.name.setTextColor(mActivity.getResources().getColor(R.color.history_list_name_missed));
                    // fall through
                case rejected:
                    holder.typeArrowIcon.setImageDrawable(mIconMissed);
                    break;
                case canceled:
                case busy:
                case unanswered:
                    holder.typeArrowIcon.setImageDrawable(mIconFailed);
                    break;
                case error:
                    holder.typeArrowIcon.setImageDrawable(item.record.direction == CallHistory.Direction.incoming ? mIconMissed : mIconFailed);
                    break;
                case answered:
                case initiated:
                    holder.typeArrowIcon.setImageDrawable(mIconOutgoing);
                    break;
                case forwarded:
                    holder.typeArrowIcon.setImageDrawable(mIconForward);
                    break;
                case accepted:
                    holder.typeArrowIcon.setImageDrawable(mIconIncoming);
                    break;
            }
        }
    }

    /**
     * Dials the number stored in the button's tag, but only when the permission check passes.
     */
    public void onClick(View view) {
        boolean hasPermission = Util.canCall(true, mActivity);
        if (hasPermission) {
            Contact.prepareCall(mActivity, view.getTag());
        }
    }

    /**
     * Cached child views for one row, stored as that row's view tag.
     */
    public final class ViewHolder {
        public TextView date;
        public TextView name;
        public TextView count;
        public TextView label;
        public TextView number;
        public TextView result;
        public ImageView recording;
        public ImageView groupIcon;
        public ImageView typeArrowIcon;
        public ImageView call;
    }

    /**
     * Stores a lookup result; the query handler triggers the refresh afterwards.
     */
    public void setContactInfo(String number, ContactInfo info) {
        mInfo.put(number, info);
    }

    /**
     * Marks a number as having no contact, so bindView clears stale info and does not look the
     * number up again.
     */
    public void clearContactInfo(String number) {
        mInfo.put(number, ContactInfo.REMOVED);
    }

    /**
     * Dropping all entries makes each number be looked up again on its next bind.
     */
    public void clearContactInfo() {
        mInfo.clear();
    }
}

/* vim:set ts=4 sw=4 et cin: */
