/*
 * Fills the rows of a conversation list from MessageItem entries, and each row takes one of three
 * forms. A null item becomes a header row with call, contact and load-earlier buttons. An item
 * whose text matches the SIGN marker becomes a time line. Any other item becomes a message bubble
 * placed by direction, with a sending spinner or a failure icon. Rows are recycled through
 * ViewHolder tags, so each branch sets the visibility of its widgets again. The activity supplies
 * the contact name, whether earlier messages can be loaded, and the loading itself.
 */
package cz.dorvezo.softphone;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cz.dorvezo.libsoftphoneEx.SMS;
import cz.dorvezo.provider.Contact;
import cz.dorvezo.util.SMSUtil;
import cz.dorvezo.util.Util;

import java.util.ArrayList;
import java.util.List;

public class ListMessageAdapter extends ArrayAdapter<MessageItem>
{ 
     
	/**
	 * Marks a text as a date separator rather than a real message: the text must split on '&' into
	 * this prefix and a millisecond timestamp, such as "datedatedate&1000".
	 */
	public static final String SIGN = "datedatedate&";
	private final List<MessageItem> mValues;
	private final ListMessageActivity mActivity;
	private String mRecipients = null;
	/**
	 * Recipient numbers taken from the recipients string. Only a list of exactly one enables the
	 * call and contact buttons in the header row.
	 */
	private List<String> mNumbers = new ArrayList<String>();
	
    /**
     * recipients must not be null, since it is split at once. Values is the same list the
     * ArrayAdapter base holds, so positions line up with mValues.
     */
    public ListMessageAdapter(ListMessageActivity activity,final List<MessageItem> values,
    		final String recipients) 
    {
        super(activity, R.layout.message_item, values);
        this.mValues = values;
        this.mActivity = activity;
        this.mRecipients = recipients;
        // String.split drops trailing empty strings, so "123&" gives one number and the call
        // buttons still show, while "123&456" gives two and hides them.
        String[] recipientNumbers = this.mRecipients.split("[&]");
        for(int i = 0, len = recipientNumbers.length; i < len; i++){
        	this.mNumbers.add(recipientNumbers[i]);
        }
    }
    
    @Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View messageItemView = convertView;
		final ViewHolder holder;
		// A new row caches all widget lookups in a ViewHolder stored as the view tag; a recycled
		// row reads them back from the tag, which avoids repeated findViewById calls.
		if ( messageItemView == null ) {
			LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			messageItemView = inflater.inflate(R.layout.message_item, parent, false);
			holder = new ViewHolder();
			holder.mTextTheirMessage = (TextView) messageItemView.findViewById(R.id.their_message);
			holder.mTextMessageTimeLine = (TextView) messageItemView.findViewById(R.id.message_time_line);
			holder.mTextMineMessage = (TextView) messageItemView.findViewById(R.id.mine_message);
			holder.mButtonCall = (Button) messageItemView.findViewById(R.id.message_call);
			holder.mButtonAddToContact = (Button) messageItemView.findViewById(R.id.message_add_to_contact);
			holder.mButtonLoadEarlierMessages = (Button) messageItemView.findViewById(R.id.message_load_earlier_messages);
			holder.mLayoutMessageTexts = (LinearLayout) messageItemView.findViewById(R.id.message_layout_texts);
			holder.mTextIconSendFail = (TextView) messageItemView.findViewById(R.id.text_icon_fail);
			holder.mProgressBar = (ProgressBar)messageItemView.findViewById(R.id.progress_bar_send);
			messageItemView.setTag(holder);
		} else { //recycle
			holder = (ViewHolder) messageItemView.getTag();
		}

		//get message
		MessageItem messageItem = mValues.get(position);
		
        // A null entry in the list stands for the header row above the messages, not for a
        // message.
        if(messageItem == null)
        { 
        	if(mNumbers.size() == 1)
        	{
        		if(holder.mButtonCall != null && holder.mButtonAddToContact != null){
	        		final String number = mNumbers.get(0);
	        		holder.mButtonCall.setVisibility(View.VISIBLE);
	        		holder.mButtonAddToContact.setVisibility(View.VISIBLE);
	        		holder.mButtonCall.setOnClickListener(new View.OnClickListener() {
						
						public void onClick(View arg0) {
							if (Util.canCall(false, ListMessageAdapter.this.mActivity))
		        				Contact.prepareCall(mActivity,number);
						}
					});
	        		
	        		// The button label and its click action both check getContactName at the time
	        		// they run, so "create" and "view" stay in step with the contact's current
	        		// state.
	        		if(mActivity.getContactName() == null){ //if it's not exist into contact list -> show "add contact" button
	        			holder.mButtonAddToContact.setText(mActivity.getString(R.string.menu_create_contact));
	        		} else { //otherwise -> show button "view details". 
	        			holder.mButtonAddToContact.setText(mActivity.getString(R.string.menu_view_contact));
	        		}
	        		
	        		holder.mButtonAddToContact.setOnClickListener(new View.OnClickListener() {
						
						public void onClick(View arg0) {
							if(mActivity.getContactName() == null){ //if it's not exist into contact list -> create new contact for that number
								SMSUtil.addToContact(ListMessageAdapter.this.mActivity, number);
		        			} else { //otherwise view detail of exist contact
		        				SMSUtil.viewContact(ListMessageAdapter.this.mActivity, number);
		        			}
						}
					});
        		}
        		} else {
        			// With zero or several recipients there is no single number to call or save,
        			// so both buttons are hidden.
        			holder.mButtonCall.setVisibility(View.GONE);
	        		holder.mButtonAddToContact.setVisibility(View.GONE);
        		}
	        		
	        	if(holder.mButtonLoadEarlierMessages != null)
	        	{
	        		if(mActivity.isShowButtonLoadMoreMessages()){ //if can load more -> show button "load more message"
	        			holder.mButtonLoadEarlierMessages.setVisibility(View.VISIBLE);
	        		} else {
	        			holder.mButtonLoadEarlierMessages.setVisibility(View.GONE);
	        		}
	        			
	        		// After getMoreMessage the activity is asked again, so the button hides itself
	        		// once nothing earlier is left to load.
	        		holder.mButtonLoadEarlierMessages.setOnClickListener(new View.OnClickListener() {
						public void onClick(View arg0) {
							//load more message
	        				ListMessageAdapter.this.mActivity.getMoreMessage();
	
	        				//check again
	        				if(mActivity.isShowButtonLoadMoreMessages()){ //if can load more -> show button "load more message"
	    	        			holder.mButtonLoadEarlierMessages.setVisibility(View.VISIBLE);
	    	        		} else {
	    	        			holder.mButtonLoadEarlierMessages.setVisibility(View.GONE);
	    	        		}
						}
					});
	        	}
        	
        	// The header shows only buttons, so any text left over from a recycled message row is
        	// hidden.
        	holder.mTextMessageTimeLine.setVisibility(View.GONE);
        	holder.mTextMineMessage.setVisibility(View.GONE);
        	holder.mTextTheirMessage.setVisibility(View.GONE);
        	holder.mLayoutMessageTexts.setVisibility(View.GONE);

        }
        else
        {
			SMS.Message message = messageItem.mMessage;
	        String messageText = message != null ? message.getText() : null;
	        
	        if(message != null && messageText != null)
	        {
	        	holder.mLayoutMessageTexts.setVisibility(View.VISIBLE);
	        	String[] dateParts = messageText.split("[&]" );
	        	// Adding back the '&' that split removed lets the prefix be compared with SIGN
	        	// whole; the comparison ignores case, so "DATEDATEDATE&5" also counts as a marker.
	        	if(dateParts.length == 2 && (dateParts[0] + "&").equalsIgnoreCase(SIGN))
	    		{
	    			// -1 stays as the value when parsing fails, and then the time line is hidden
	    			// instead of showing a wrong date.
	    			long sentDate = -1;
	    			try{
	    			sentDate = Long.parseLong(dateParts[1]);
	    			} catch(Exception e)
	    			{
	    				e.printStackTrace();
	    			}
	    			if(sentDate  != -1)
	    			{
	    				java.util.Date date = new java.util.Date(sentDate);
	    				// The timestamp is read as milliseconds since the epoch and shown in GMT,
	    				// so 1000 would show as one second after midnight, 1 January 1970, GMT.
	    				holder.mTextMessageTimeLine.setText(date.toGMTString());
	    				holder.mTextMessageTimeLine.setVisibility(View.VISIBLE);
	    			} else 
	    				holder.mTextMessageTimeLine.setVisibility(View.GONE);
	    				
	    			holder.mTextMineMessage.setVisibility(View.GONE);
	    			holder.mTextTheirMessage.setVisibility(View.GONE);
	    			holder.mProgressBar.setVisibility(View.GONE);
	        		holder.mTextIconSendFail.setVisibility(View.GONE);
	    		} else if(messageText != null && !messageText.equalsIgnoreCase("") && message.getDirection() != null)
	    		{
			        SMS.Direction direction = message.getDirection();
			        String accountTitle = messageItem.mAccountTitle;
			        
			        // Text and account title are HTML-escaped so markup in them shows literally;
			        // the title goes on a second line in grey.
			        Spanned spannedMessageText = Html.fromHtml(TextUtils.htmlEncode(messageText) + (accountTitle == null ? "":"<br /><font color=#7b6666>" + TextUtils.htmlEncode(accountTitle) + "</font>"));
					// Incoming messages use the "their" view, and every other direction uses the
					// "mine" view; the other view is hidden so a recycled row never shows both.
					if(direction == SMS.Direction.incoming)
					{
						holder.mTextTheirMessage.setText(spannedMessageText);
						holder.mTextTheirMessage.setVisibility(View.VISIBLE);
						holder.mTextMineMessage.setVisibility(View.GONE);
					} else 
					{
						holder.mTextMineMessage.setText(spannedMessageText);
						holder.mTextMineMessage.setVisibility(View.VISIBLE);
						holder.mTextTheirMessage.setVisibility(View.GONE);
					}
					holder.mTextMessageTimeLine.setVisibility(View.GONE);
			        // Both sending states show the spinner. Only SendFailed shows the fail icon,
			        // and delivered or other states show neither.
			        if(message.getStatus() == SMS.Status.Sending || message.getStatus() == SMS.Status.SendingPartialSuccess)
			        {
			        	holder.mProgressBar.setVisibility(View.VISIBLE);
			        	holder.mTextIconSendFail.setVisibility(View.GONE);
			        } else {
			        	if(message.getStatus() == SMS.Status.SendFailed)
			        	{
			        		holder.mTextIconSendFail.setVisibility(View.VISIBLE);
			        	} else 
			        		holder.mTextIconSendFail.setVisibility(View.GONE);
			        	
			        	holder.mProgressBar.setVisibility(View.GONE);
			        }
        		
	    		} else
	        	{
					// Keeps the text layout visible but empty, so a row with unusable text still
					// takes its slot.
					holder.mTextMineMessage.setVisibility(View.GONE);
	    			holder.mTextTheirMessage.setVisibility(View.GONE);
					holder.mTextMessageTimeLine.setVisibility(View.GONE);
	    			holder.mProgressBar.setVisibility(View.GONE);
	        		holder.mTextIconSendFail.setVisibility(View.GONE);
	        	}
	        	
	        	// Message rows never show the header buttons, which a recycled header row may have
	        	// left visible.
	        	holder.mButtonCall.setVisibility(View.GONE);
        		holder.mButtonAddToContact.setVisibility(View.GONE);
	        	holder.mButtonLoadEarlierMessages.setVisibility(View.GONE);
	
	        } else {
	        	// An item with no message or no text hides everything and leaves an empty row.
	        	holder.mLayoutMessageTexts.setVisibility(View.GONE);
	        	holder.mButtonCall.setVisibility(View.GONE);
	        	holder.mButtonAddToContact.setVisibility(View.GONE);
	        	holder.mButtonLoadEarlierMessages.setVisibility(View.GONE);
	        }
        }
        return messageItemView;
	}
    
	/**
	 * Holds the widget references for one row; a recycled row gets its widgets from this holder
	 * through the view tag.
	 */
	private static class ViewHolder { 
		TextView mTextMessageTimeLine = null;
		TextView mTextTheirMessage = null;
		TextView mTextMineMessage = null;
		TextView mTextIconSendFail = null;
		ProgressBar mProgressBar = null;
		Button mButtonCall = null;
		Button mButtonAddToContact = null;
		Button mButtonLoadEarlierMessages = null;
		LinearLayout mLayoutMessageTexts = null;
	}
}
