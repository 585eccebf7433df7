/*
 * Feeds the in-call list from the static CallActivity.sList and sSelectedItem. Collapsed, the list
 * has one row, the selected item. Expanded, it has a row for each item, except that the selected
 * one is left out while another call is being picked. getView inflates a group or call layout by
 * item type, and bindView fills cached view holders from softphone call state; bindState,
 * bindTimer and bindBalance can also be called alone to refresh parts of a row. Contact names are
 * cached per number in mInfo, filled from quick dial or by an asynchronous query whose results
 * come back through setContactInfo and clearContactInfo.
 */
package cz.dorvezo.call;

import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TextView;

import cz.dorvezo.libsoftphone.Balance;
import cz.dorvezo.libsoftphone.CallRate;
import cz.dorvezo.libsoftphone.CallState;
import cz.dorvezo.libsoftphone.HoldState;
import cz.dorvezo.libsoftphone.HoldStates;
import cz.dorvezo.libsoftphone.NatTraversalStatus;
import cz.dorvezo.libsoftphone.Softphone;
import cz.dorvezo.libsoftphone2.RecordState;
import cz.dorvezo.libsoftphoneEx.InstanceEx;
import cz.dorvezo.provider.Contact;
import cz.dorvezo.settings.Settings;
import cz.dorvezo.softphone.CallActivity;
import cz.dorvezo.softphone.R;
import cz.dorvezo.util.Code2flag;
import cz.dorvezo.util.QuickDialUtil;

import java.util.HashMap;

public final class CallAdapter extends BaseAdapter {
	/**
	 * View type ids for the ListView recycler; each must be below ITEM_TYPE_COUNT, the value
	 * getViewTypeCount reports.
	 */
	private static final int ITEM_TYPE_GROUP_COLLAPSED = 0;
	private static final int ITEM_TYPE_GROUP_EXPANDED = 1;
	private static final int ITEM_TYPE_CHILD = 2;

	private static final int ITEM_TYPE_COUNT = 3;

	/**
	 * Pick modes passed to pickAnotherCall; each chooses the banner text shown in mConferenceView.
	 */
	public static final int PICK_TYPE_CONFERENCE = 1;
	public static final int PICK_TYPE_ATTENDED_TRANSFER = 2;
	public static final int PICK_TYPE_SWITCH = 3;

	private final LayoutInflater mLayoutInflater;
	private final int mGroupCollapsedLayout;
	private final int mGroupExpandedLayout;
	private final int mChildLayout;
	/**
	 * Contact cache keyed by call number; a value is real info or one of the LOADING and REMOVED
	 * markers.
	 */
	private final HashMap<String, ContactInfo> mInfo;
	private CallActivity mActivity;
	private final TextView mConferenceView;

	private boolean mExpanded;
	/**
	 * Index in sList of the call hidden while another call is picked; Integer.MAX_VALUE means no
	 * pick is in progress.
	 */
	private int mSelectedPosition;
	private int mPickType = PICK_TYPE_CONFERENCE;

	public CallAdapter(final CallActivity activity, final int groupCollapsedLayout, final int groupExpandedLayout,
			final int childLayout, final TextView conferenceView) {
		mInfo = new HashMap<String, ContactInfo>();
		mConferenceView = conferenceView;

		mActivity = activity;
		mLayoutInflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mGroupCollapsedLayout = groupCollapsedLayout;
		mGroupExpandedLayout = groupExpandedLayout;
		mChildLayout = childLayout;
	}

	/**
	 * Reuses the holder kept in the view tag, creating and tagging one on first use so
	 * findViewById runs once per view.
	 */
	private GroupViewHolder getGroupViewHolder(final View view) {
		GroupViewHolder holder = (GroupViewHolder)view.getTag();

		if (holder == null) {
			holder = new GroupViewHolder();
			holder.label = (TextView)view.findViewById(R.id.label);
			holder.calls = (TextView)view.findViewById(R.id.calls);
			view.setTag(holder);
		}

		return holder;
	}

	/**
	 * The click listeners are attached only when the holder is created. They read
	 * holderFinal.callId at click time, so they act on whatever call the recycled view was last
	 * bound to.
	 */
	private CallViewHolder getCallViewHolder(final View view) {
		CallViewHolder holder = (CallViewHolder)view.getTag();

		if (holder == null) {
			holder = new CallViewHolder();
			holder.photo = (ImageView)view.findViewById(R.id.photo);
			holder.dtmfText = (TextView)view.findViewById(R.id.dtmf_text);
			holder.dtmfLayout = view.findViewById(R.id.dtmf_layout);
			holder.name = (TextView)view.findViewById(R.id.name);
			holder.label = (TextView)view.findViewById(R.id.label);
			holder.country = (TextView)view.findViewById(R.id.country);
			holder.duration = (TextView)view.findViewById(R.id.duration);
			holder.state = (TextView)view.findViewById(R.id.state);
			holder.record = view.findViewById(R.id.record);
			holder.recorded = (TextView)view.findViewById(R.id.recorded);
			holder.recording = (CheckedTextView)view.findViewById(R.id.recording);
			holder.balance = (TextView)view.findViewById(R.id.balance);
			holder.account = (TextView)view.findViewById(R.id.account);
			holder.codec = (TextView)view.findViewById(R.id.codec);
			holder.dtmfXButton = view.findViewById(R.id.dtmf_xbutton);
			holder.secureLayout = view.findViewById(R.id.secure_layout);
			holder.secureText = (TextView)view.findViewById(R.id.secure_text);
			holder.secureImage = (ImageView)view.findViewById(R.id.secure_image);
			holder.signal = (ImageView)view.findViewById(R.id.signal);
			holder.moreCallsIndicator = view.findViewById(R.id.more_calls_indicator);

			final CallViewHolder holderFinal = holder;
			holder.dtmfXButton.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(final View view) {
					// callId is null until bindView has run on this view.
					if (holderFinal.callId != null) {
						Softphone.Calls.clearDTMFDigits(holderFinal.callId);
					}
				}
			});
			// The click only acts while the lock area is visible. Security data is handed over
			// through CallActivity statics. Removing the dialog first makes it be re-created with
			// the new values rather than reused.
			holder.secureLayout.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(final View view) {
					if (holderFinal.callId != null && view.getVisibility() == View.VISIBLE) {
						CallActivity.sSecurity = Softphone.Calls.getSecurity(holderFinal.callId);
						CallActivity.sZrtpCallerId = Softphone.Calls.getZrtpCallerId(holderFinal.callId);
						mActivity.removeDialog(CallActivity.DIALOG_SECURE_INFO);
						mActivity.showDialog(CallActivity.DIALOG_SECURE_INFO);
					}
				}
			});
			view.setTag(holder);
		}

		return holder;
	}
	
	/**
	 * Turns loss and jitter into 1 to 5 bars, using integer division. Example: loss 7 and jitter
	 * 95 give 7/5 + 95/40 = 1 + 2 = 3, which is below 4, so 4 bars.
	 */
	private int signalBarsFromPacketLoss(int packetLoss, int jitter) {
		int signalQuality = (packetLoss / 5) + (jitter / 40);

        if (signalQuality < 2) {
            return 5;
        } else if (signalQuality < 4) {
            return 4;
        } else if (signalQuality < 5) {
            return 3;
        } else if (signalQuality < 6) {
            return 2;
        } else {
            return 1;
        }			
	}
	
	private void setBars(int bars, CallViewHolder holder) {
		int res = 0;
		switch (bars) {
		case 1:
			res = R.drawable.signal1;
			break;
		case 2:
			res = R.drawable.signal2;
			break;
		case 3:
			res = R.drawable.signal3;
			break;
		case 4:
			res = R.drawable.signal4;
			break;
		case 5:
			res = R.drawable.signal5;
			break;
		}
		
		holder.signal.setImageResource(res);
		holder.signal.setVisibility(View.VISIBLE);
	}

	private void hideBars(CallViewHolder holder) {
		holder.signal.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Layouts without a signal view are skipped, and an unbound holder hides the bars.
	 */
	private void setBars(CallViewHolder holder) {
		if (holder.signal == null)
			return;
		
		if (holder.callId == null) {
			hideBars(holder);
			return;
		}

		cz.dorvezo.libsoftphone.Call.Statistics stat = Softphone.Calls.getStatistics(holder.callId);
		// maxJitter is rounded to the nearest integer by adding 0.5 before truncating, so 39.6
		// becomes 40.
		int bars= signalBarsFromPacketLoss(stat.jitterBufferPacketLossPercentage, (int)(stat.maxJitter+0.5));
		setBars(bars, holder);
	}

	public boolean isExpanded() {
		return mExpanded;
	}

	/**
	 * Changing mode ends any pick in progress, hides the pick banner, redraws the list and saves
	 * the choice in the account settings.
	 */
	public void setExpanded(final boolean expanded) {
		mExpanded = expanded;
		mSelectedPosition = Integer.MAX_VALUE;
		mConferenceView.setVisibility(View.GONE);
		notifyDataSetChanged();
		Settings.accountManagement.setExpanded(mActivity, expanded);
	}

	public boolean isPickingAnotherCall() {
		return mSelectedPosition != Integer.MAX_VALUE;
	}

	public void pickAnotherCall(int type) {
		mPickType = type;
		// Hides the currently selected item, so the rows offered for picking are only the other
		// calls.
		mSelectedPosition = CallActivity.sList.indexOf(CallActivity.sSelectedItem);
		int res = 0;
		switch (type) {
		case PICK_TYPE_CONFERENCE:
			res = R.string.conference;
			break;
		case PICK_TYPE_ATTENDED_TRANSFER:
			res = R.string.attended;
			break;
		case PICK_TYPE_SWITCH:
			res = R.string.pick_call_switch;
			break;
		}
		mConferenceView.setText(mActivity.getResources().getText(res));
		mConferenceView.setVisibility(View.VISIBLE);
	}
	
	public int getPickType() {
		return mPickType;
	}

	/**
	 * Maps a row to an sList index while one call is hidden: rows at or after the hidden index
	 * move up by one. With index 1 hidden, rows 0, 1 and 2 map to 0, 2 and 3. With no pick,
	 * MAX_VALUE leaves every row unchanged.
	 */
	public int fixPosition(final int position) {
		return position >= mSelectedPosition ? position + 1 : position;
	}

	@Override public int getCount() {
		// Collapsed mode always has one row. Expanded mode has one row for each item, minus the
		// hidden one during a pick.
		return mExpanded ? CallActivity.sList.size() - (mSelectedPosition == Integer.MAX_VALUE ? 0 : 1) : 1;
	}

	@Override public boolean areAllItemsEnabled() {
		return false;
	}

	/**
	 * Clickability does not depend on the row: all rows are enabled only when multiple calls are
	 * allowed and more than one item exists.
	 */
	@Override public boolean isEnabled(final int position) {
		return Settings.Features.Calls.multiple && CallActivity.sList.size() > 1;
	}

	@Override public CallItem getItem(final int position) {
		// Collapsed mode ignores the position and always returns the selected item.
		return mExpanded ? CallActivity.sList.get(fixPosition(position)) : CallActivity.sSelectedItem;
	}

	@Override public long getItemId(final int position) {
		return 0;
	}

	@Override public int getItemViewType(final int position) {
		return getItem(position).isGroup() ? (mExpanded ? ITEM_TYPE_GROUP_EXPANDED : ITEM_TYPE_GROUP_COLLAPSED)
				: ITEM_TYPE_CHILD;
	}

	@Override public int getViewTypeCount() {
		return ITEM_TYPE_COUNT;
	}

	@Override public View getView(final int position, final View view, final ViewGroup parent) {
		final CallItem item = getItem(position);
		// A recycled view is reused as it is. Collapsed groups, expanded groups and calls have
		// separate view types, so the ListView passes back a view of the matching layout.
		final View v = view != null ? view : mLayoutInflater.inflate(
				item.isGroup() ? (mExpanded ? mGroupExpandedLayout : mGroupCollapsedLayout) : mChildLayout,
				parent, false);
		bindView(v, item);
		return v;
	}

	private void bindView(final View view, final CallItem item) {
		if (mActivity.isFinishing()) return;

		if (item.isGroup()) {
			final GroupViewHolder holder = getGroupViewHolder(view);
			// Group rows carry no call id.
			holder.callId = null;
			holder.label.setText(String.format(mActivity.getString(R.string.group), item.group().size()));

			// Only the collapsed group layout lists member names, each taken from Call.toString.
			if (!mExpanded) {
				holder.calls.setText(TextUtils.join(", ", item.group()));
			}
		} else {
			final CallViewHolder holder = getCallViewHolder(view);
			final Call call = item.call();
			holder.accountId = call.accountId;
			holder.callId = call.callId;

			final Drawable bg = view.getBackground();
			if (bg != null) {
				if (call.isChild()) {
					// Grouped calls get a background level counting down from the group size. In a
					// group of three, the first call gets 3 and the last gets 1; calls not in a
					// group get 0.
					bg.setLevel(call.group.size() - call.group.indexOf(call));
				} else {
					bg.setLevel(0);
				}
			}

			ContactInfo info = mInfo.get(call.number);

			// On the first bind of a number, a quick dial hit is cached at once. Otherwise LOADING
			// is stored before the query starts, so later binds don't start another query.
			if (info == null) {
				final QuickDialUtil.QuickDialItem quickDialItem = QuickDialUtil.queryByNumber(call.number);
				if (quickDialItem == null) {
					mInfo.put(call.number, ContactInfo.LOADING);
					Contact.Phone.Lookup.startQuery(mActivity.mQueryHandler, CallActivity.QUERY_TOKEN, item,
							call.number);
				} else {
					final ContactInfo newInfo = new ContactInfo();
					newInfo.name = quickDialItem.name;
					newInfo.label = quickDialItem.label;
					newInfo.quickDial = true;
					newInfo.id = quickDialItem.photoId;
					mInfo.put(call.number, newInfo);
				}
			} else if (info == ContactInfo.REMOVED) {
				call.info = null;
			} else if (info != ContactInfo.LOADING) {
				call.info = info;
			}

			if (call.info != null) {
				Bitmap photo;
				// For quick dial entries the id names a stored photo under the QuickDial key;
				// otherwise it is a contact row id.
				if (call.info.quickDial) {
					photo = QuickDialUtil.loadPhoto(mActivity, "QuickDial." + call.info.id);
				} else {
					photo = Contact.Utils.getPhoto(mActivity.mContentResolver,
							ContentUris.withAppendedId(Contact.CONTENT_URI, call.info.id));
				}
				if (photo != null) {
					holder.photo.setImageBitmap(photo);
				} else {
					holder.photo.setImageResource(R.drawable.call_photo);
				}
				holder.photo.setVisibility(View.VISIBLE);
				holder.name.setText(call.info.name);
				holder.label.setText(call.info.label);
			} else {
				if (Settings.showPhotoOnCallIfNoContact) {
					holder.photo.setVisibility(View.VISIBLE);
					holder.photo.setImageResource(R.drawable.call_photo);
				} else {
					holder.photo.setVisibility(View.GONE);
				}
				holder.name.setText(call.name);
			}

			holder.account.setText(call.account);

			if (call.country != null) {
				holder.country.setText(call.country);
				holder.country.setCompoundDrawablesWithIntrinsicBounds(0, Code2flag.getFlagResource(call.country), 0, 0);
				holder.country.setVisibility(View.VISIBLE);
			} else {
				holder.country.setVisibility(View.GONE);
			}

			// The state is read once and passed to both binders, so they work from the same value.
			final CallState state = Softphone.Calls.getCallState(call.callId);
			bindState(view, call.callId, state);
			bindTimer(view, call.callId, state);
			bindBalance(view, call.callId, call.accountId);

			// Shows that more calls exist while only one row is displayed.
			holder.moreCallsIndicator
					.setVisibility(!isExpanded() && CallActivity.sList.size() > 1 ? View.VISIBLE : View.INVISIBLE);
		}
	}

	/**
	 * These overloads fetch whichever of call state or hold states the caller did not supply.
	 */
	public void bindState(View view, final String callId, final CallState state) {
		bindState(view, callId, state, Softphone.Calls.getHoldStates(callId));
	}

	public void bindState(View view, final String callId, final HoldStates hold) {
		bindState(view, callId, Softphone.Calls.getCallState(callId), hold);
	}

	public void bindState(View view, final String callId, final CallState state, final HoldStates hold) {
		CallViewHolder holder = getCallViewHolder(view);

		final String text = Softphone.Calls.getDTMFDigits(callId);
		// An empty digit string hides the DTMF area.
		if (text.equals(""))
			holder.dtmfLayout.setVisibility(View.GONE);
		else {
			holder.dtmfLayout.setVisibility(View.VISIBLE);
			holder.dtmfText.setText(text);
		}

		// Local hold is checked before remote hold. The photo is marked selected only for a call
		// that is established and not held locally. The established label appears only when
		// showCallEstablishedState is set.
		if (hold.local == HoldState.Held) {
			holder.photo.setSelected(false);
			holder.state.setText(R.string.on_hold);
		} else if (hold.remote == HoldState.Held) {
			holder.photo.setSelected(state == CallState.Established);
			holder.state.setText(R.string.placed_on_hold);
		} else if (state != CallState.Established) {
			holder.photo.setSelected(false);
			holder.state.setText(CallState.getLabel(view.getContext(), state));
		} else {
			holder.photo.setSelected(true);
			holder.state.setText(Settings.showCallEstablishedState ? CallState.getLabel(view.getContext(), state) : null);
		}

		// Duration shows for established calls, and for terminated calls with a non-zero recorded
		// duration; a terminated call with zero duration keeps its current visibility. Other
		// states hide it, keeping its space only when the established state text is in use.
		switch (state) {
		default:
			holder.duration.setVisibility(Settings.showCallEstablishedState ? View.INVISIBLE : View.GONE);
			break;
		case Established:
			holder.duration.setVisibility(View.VISIBLE);
			break;
		case Terminated:
			if (Softphone.Calls.getCallRecord(callId).duration != 0)
				holder.duration.setVisibility(View.VISIBLE);
			break;
		}

		final RecordState record = Softphone.Calls.getRecordState(callId);
		// The record area shows once recording has left its initial state; the check mark tells
		// whether it is recording now.
		if (record != RecordState.Initial) {
			holder.recording.setChecked(record == RecordState.Recording);
			holder.record.setVisibility(View.VISIBLE);
		} else {
			holder.record.setVisibility(View.INVISIBLE);
		}
	}

	public void bindTimer(final View view, final String callId, final CallState state) {
		final CallViewHolder holder = getCallViewHolder(view);
		
		int resImg;
		int textRes;
		boolean isZrtp;
		
		final InstanceEx.Calls.RTPSecurity sec = Softphone.Calls.getSecurity(callId);		
		// The lock shows only for calls that are not Unencrypted. ZRTP with the mitm flag uses the
		// green lock when the cache flags have PbxAccepted set and the red lock otherwise.
		if (sec != null && sec.state != InstanceEx.Calls.RTPSecurity.State.Unencrypted) {				
			isZrtp = (sec.keyExchange == InstanceEx.Calls.RTPSecurity.KeyExchange.Zrtp);
			if (isZrtp && sec.zrtp.mitm) {
				if ((sec.zrtp.cacheEntryFlags & InstanceEx.Calls.RTPSecurity.Flags.PbxAccepted) != 0)
					resImg = R.drawable.locked_green_m;
				else 
					resImg = R.drawable.locked_red_m;
			}	else {
				// Without the ZRTP mitm case, the closed lock means the Encrypted state and the
				// open lock any other state that is not Unencrypted.
				if (sec.state == InstanceEx.Calls.RTPSecurity.State.Encrypted)
					resImg = R.drawable.locked;
				else
					resImg = R.drawable.unlocked;				
			}
			
			// Any key exchange other than ZRTP is labelled SDES.
			textRes = isZrtp ? R.string.zrtp : R.string.sdes;
			holder.secureText.setText(textRes);
			holder.secureImage.setImageResource(resImg);					
			holder.secureLayout.setVisibility(View.VISIBLE);
			
		} else {
			holder.secureLayout.setVisibility(View.INVISIBLE);
		}		
		
		// Elapsed time, recorded time, codec and signal bars update only for established calls; in
		// other states these views keep their last text.
		switch (state) {
		default:
			break;
		case Established:
			holder.duration.setText(Softphone.Calls.getCallRecord(callId).getElapsedLabel());
			holder.recorded.setText(DateUtils.formatElapsedTime(Softphone.Calls.getRecordedDuration(callId)));
			
			if (Settings.Show.Calls.codec) {
				final NatTraversalStatus status = Softphone.Calls.getNatTraversalStatus(callId);
				// Puts the NAT traversal name and a colon before the codec text when a name
				// exists.
				holder.codec.setText((status.friendlyName == null ? "" : status.friendlyName + ":")
						+ Softphone.Calls.getCodecString(callId));
			}
			
			setBars(holder);
			
			break;
		}
	}

	public void bindBalance(final View view, final String callId, final String accountId) {
		final CallViewHolder holder = getCallViewHolder(view);

		// A per-call rate takes precedence over the account balance; if neither exists, the
		// previous text stays.
		final CallRate.Record rate = Softphone.Calls.getCallRate(callId);
		if (rate != null) {
			holder.balance.setText(rate.formattedRate);
		} else {
			final Balance.Record accountBalance = InstanceEx.Registration.getBalance(accountId);
			if (accountBalance != null) {
				holder.balance.setText(accountBalance.balanceString);
			}
		}
	}

	/**
	 * Receives query results; the next bind attaches them to the call.
	 */
	public void setContactInfo(final String phone, final ContactInfo info) {
		mInfo.put(phone, info);
	}

	public void clearContactInfo(final String phone) {
		// Marks the number as having no contact, so the next bind drops its name. A missing key
		// would instead start a new lookup.
		mInfo.put(phone, ContactInfo.REMOVED);
	}

	public void clearContactInfo() {
		// Clears the whole cache, so every number is looked up again on its next bind.
		mInfo.clear();
	}
}
