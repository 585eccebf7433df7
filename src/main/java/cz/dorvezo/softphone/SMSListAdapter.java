/*
 * Binds conversation messages to list rows. Each row shows an unread marker, recipient names, the
 * message text and a relative date, and a tap on the row opens that conversation's thread. getView
 * reuses recycled rows through a ViewHolder kept in the row's tag, and stores the recipients there
 * for onClick to read. getAddresses swaps addresses for contact names, and getDateLabel picks
 * between clock time, "yesterday", weekday and date.
 */
package cz.dorvezo.softphone;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cz.dorvezo.libsoftphoneEx.SMS;
import cz.dorvezo.util.SMSUtil;

import java.util.ArrayList;
import java.util.List;

public class SMSListAdapter extends ArrayAdapter<SMS.Message> implements View.OnClickListener {
	private List<SMS.Message> mItems = new ArrayList<SMS.Message>();
	private final Activity mActivity;

	/**
	 * The given list backs both the base ArrayAdapter and mItems, so getView reads the same items
	 * the base class counts.
	 */
	public SMSListAdapter(Activity activity, List<SMS.Message> items) {
		super(activity, R.layout.message_item, items);
		mItems = items;
		mActivity = activity;
	}

	/**
	* {@inheritDoc}
	*/
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;

		ViewHolder viewHolder;
		// A new row is inflated and its child views are looked up once; a recycled row brings its
		// ViewHolder back through getTag.
		if (rowView == null) {
			LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(R.layout.sms_item, parent, false);

			viewHolder = new ViewHolder();
			viewHolder.rowId = (LinearLayout) rowView.findViewById(R.id.rowId);
			viewHolder.status = (ImageView) rowView.findViewById(R.id.status);
			viewHolder.name = (TextView) rowView.findViewById(R.id.name);
			viewHolder.text = (TextView) rowView.findViewById(R.id.text_message);
			viewHolder.date = (TextView) rowView.findViewById(R.id.time);
			// The adapter itself handles the tap; onClick expects a ViewHolder in the clicked
			// view's tag.
			viewHolder.rowId.setOnClickListener(this);
			rowView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) rowView.getTag();
		}

		SMS.Message message = mItems.get(position);
		if(message != null) {
			// INVISIBLE rather than GONE, so the marker keeps its space in the layout.
			if (message.getUnreadCount() == 0)
				viewHolder.status.setVisibility(View.INVISIBLE);
			else
				viewHolder.status.setVisibility(View.VISIBLE);
			String recipients = message.getRecipientTitles();
			viewHolder.name.setText(getAddresses(recipients));
			// Kept on the holder so onClick can pass it to ListMessageActivity.
			viewHolder.recipients = message.getRecipients();
			viewHolder.text.setText(message.getText());
			viewHolder.date.setText(getDateLabel(mActivity.getApplicationContext(), message.getSentDate()));
		} else {
			rowView = null;
		}
		return rowView;
	}

	/**
	 * Same lookup as the activity's getAddresses: each comma-separated address becomes its contact
	 * name when one exists, and the trailing comma is removed.
	 */
	public String getAddresses(String recipients) {
		String addresses = "";
		String[] list = recipients.split(",");
		int n = list.length;
		for (int i = 0; i < n; i++){
			String name = SMSUtil.getContactName(mActivity, list[i]);
			if (name == null)
				name = list[i];
			addresses += name + ",";
		}
		if (!addresses.equals(""))
			addresses = addresses.substring(0, addresses.length() - 1);
		return addresses;
	}

	public String getDateLabel(Context context, long time) {
		// threshold starts at midnight today and is stepped back to mark each band. Example with
		// today the 10th: a time from the 10th 00:00 on shows the clock time, from the 9th shows
		// "yesterday", from the 3rd through the 8th shows the weekday, and anything earlier shows
		// the date.
		Time threshold = new Time();
		threshold.setToNow();
		threshold.hour = 0;
		threshold.minute = 0;
		threshold.second = 0;

		String label;

		if (time >= threshold.toMillis(false)) {  // Today
			label = DateUtils.formatDateTime(context, time,
					DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_CAP_AMPM | DateUtils.FORMAT_NO_NOON | DateUtils.FORMAT_NO_MIDNIGHT);
		} else {
			// toMillis folds a day of 0 or below into the previous month, so the steps work across
			// month starts.
			threshold.monthDay--;
			if (time >= threshold.toMillis(true)) {  // Yesterday
				label = context.getString(R.string.yesterday);
			} else {
				threshold.monthDay -= 6;
				if (time >= threshold.toMillis(true)) {  // Last week
					label = DateUtils.formatDateTime(context, time, DateUtils.FORMAT_SHOW_WEEKDAY);
				} else {
					label = DateUtils.formatDateTime(context, time, DateUtils.FORMAT_SHOW_DATE);
				}
			}
		}

		return label;
	}

	private static class ViewHolder {
		public LinearLayout rowId;
		public ImageView status;
		public TextView name;
		public TextView text;
		public TextView date;
		public String recipients;
	}

	@Override
	public void onClick(View view) {
		// Reads the recipients that getView stored for this row.
		ViewHolder rowHolder = (ViewHolder)view.getTag();
		Intent intent = new Intent(mActivity, ListMessageActivity.class);
		intent.putExtra(SMSUtil.MESSAGE_RECIPIENT, rowHolder.recipients);
		mActivity.startActivity(intent);
	}

}
