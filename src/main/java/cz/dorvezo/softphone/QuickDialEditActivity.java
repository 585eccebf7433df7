/*
 * Edits one quick-dial entry that arrives as a serialized item in the launching intent, covering
 * its name, label, number and photo. onCreate fills the views from the item. Picking a photo or a
 * contact goes out through startActivityForResult and comes back through onActivityResult, which
 * updates mPhoto and the fields. Save checks that name and number are filled, writes or deletes
 * the photo file, copies the fields into the item and returns it with RESULT_OK. Delete removes
 * the photo file and returns RESULT_REMOVED. Settings.quickDialDescriptionEditText picks which
 * label view counts, both when saving and when storing instance state.
 */
package cz.dorvezo.softphone;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import cz.dorvezo.provider.Contact;
import cz.dorvezo.settings.Settings;
import cz.dorvezo.util.QuickDialUtil;
import cz.dorvezo.util.SoftphoneActivity;

public final class QuickDialEditActivity extends SoftphoneActivity implements View.OnClickListener
{
	/**
	 * Sits at RESULT_FIRST_USER so the caller can tell a deletion apart from RESULT_OK and
	 * RESULT_CANCELED.
	 */
	public final static int RESULT_REMOVED = RESULT_FIRST_USER;
	/**
	 * The same key carries the incoming item and the edited item that is returned.
	 */
	public final static String INTENT_EXTRA_ITEM = "item";
	
    /**
     * The order here must match the column index constants below, because rows are read by
     * position.
     */
    private static final String[] PROJECTION = {
        "_id",                 //0
        Contact.Phone.NAME,    //1
        Contact.Phone.TYPE,    //2
        Contact.Phone.LABEL,   //3
        Contact.Phone.NUMBER,  //4
        Contact.Phone.PRIMARY, //5
    };
    /**
     * Positions within PROJECTION, so reordering PROJECTION means updating these too.
     */
    private final static int
    	NAME_COLUMN_INDEX = 1,
    	TYPE_COLUMN_INDEX = 2,
    	LABEL_COLUMN_INDEX = 3,
    	NUMBER_COLUMN_INDEX = 4;
    /**
     * The single placeholder is filled with the contact id taken from the picked URI. The
     * ascending number order sets the row positions that the pick dialog reports.
     */
    private static final String 
    	SELECTION = Contact.Phone.CONTACT_ID + "=?",
    	ORDER = Contact.Phone.NUMBER + " ASC";
    /**
     * Shown whenever mPhoto is null.
     */
    private final static int NO_PHOTO_RESOURCE = R.drawable.qd_add_photo_bitmap;

    private static final String 
    	PHOTO_STATE_KEY = "photo",
    	LABEL_STATE_KEY = "label"; 
    
    /**
     * The photo currently shown. Null means no photo, and saving in that state deletes the stored
     * photo file.
     */
    private Bitmap mPhoto;

    private final static int REQUEST_PHOTO = 1;
    private final static int REQUEST_CONTACT = 2;
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
    	// A cancelled or empty result is ignored, so the fields keep their current values.
    	if (resultCode != RESULT_OK || data == null)
    		return;
    	
    	switch (requestCode) {
        case REQUEST_PHOTO:
            // The "data" extra holds the cropped bitmap because onClick asked for return-data.
            mPhoto = data.getParcelableExtra("data");
            mPhotoView.setImageBitmap(mPhoto);
        	break;
    	case REQUEST_CONTACT:
    		/* The cursor is closed once the pick dialog is dismissed, or right away when there is no dialog. */
	    	Uri uri = data.getData();
	    	// The last path segment is passed as the contact id that binds SELECTION.
	    	final String [] args = {uri.getLastPathSegment()};
	    	final ContentResolver contentResolver = getContentResolver();
    		final Cursor cursor = contentResolver.query(
    				Contact.Phone.CONTENT_URI,
    				PROJECTION,
    				SELECTION,
    				args,
    				ORDER);
    		if (cursor != null) {
	    		// getDefault may return null. The listener gets the chosen row position within
	    		// this cursor.
	    		final AlertDialog dialog = Contact.Phone.getDefault(this, cursor, new Contact.Phone.OnPickListener() {
	   				@Override
	   				public void onPick(int position) {
	   		    		// The photo comes from the contact URI, not from the cursor row. If there
	   		    		// is none, the placeholder is shown.
	   		    		mPhoto = Contact.Utils.getPhoto(contentResolver, Contact.Utils.getContactUri(uri));
	   	                if (mPhoto != null)
	   	                    mPhotoView.setImageBitmap(mPhoto);
	   	                else
	   	                    mPhotoView.setImageResource(NO_PHOTO_RESOURCE);
	   	                
	           			// The cursor is moved to the chosen row before any column is read.
	           			cursor.moveToPosition(position);
	           			final int
	           				type = cursor.getInt(TYPE_COLUMN_INDEX);
	           			final String
	           				label = cursor.getString(LABEL_COLUMN_INDEX);
	           			mNameView.setText(cursor.getString(NAME_COLUMN_INDEX));
	           			/* In case the user did not select a custom label, we should look up the localized label name */
	           			CharSequence contactType;
	           			// Turns the numeric type, plus the custom label when there is one, into
	           			// display text. Both label views get the same text.
	           			contactType = Contact.Utils.getPhoneLabel(QuickDialEditActivity.this, type, label);
	           			mLabelView.setText(contactType);
	           			mLabelEdit.setText(contactType);
	           			mNumberView.setText(cursor.getString(NUMBER_COLUMN_INDEX));
	           			// Clears errors left by an earlier failed save, since both fields have
	           			// just been filled.
	           			mNameView.setError(null);
	           			mNumberView.setError(null);
	   				}
	    		});
				if (dialog != null) {
					dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							cursor.close();
						}
					});
				} else {
					cursor.close();
				}
    		}
    		break;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) 
    {
        super.onSaveInstanceState(outState);
        outState.putParcelable(PHOTO_STATE_KEY, mPhoto);
        // Stores the label from whichever view the setting makes active, matching what save would
        // use.
        outState.putString(LABEL_STATE_KEY, (Settings.quickDialDescriptionEditText ? mLabelEdit : mLabelView).getText().toString());
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        
        // A null photo restores the placeholder. The stored label goes into both label views.
        mPhoto = savedInstanceState.getParcelable(PHOTO_STATE_KEY);
        if (mPhoto == null)
            mPhotoView.setImageResource(NO_PHOTO_RESOURCE); 
        else
        	mPhotoView.setImageBitmap(mPhoto);
        mLabelView.setText(savedInstanceState.getString(LABEL_STATE_KEY));	
        mLabelEdit.setText(savedInstanceState.getString(LABEL_STATE_KEY));	
    }

    /**
     * Ids passed to showDialog and built in onCreateDialog.
     */
    private final static int
    	DIALOG_SELECT_LABEL = 1,
    	DIALOG_CUSTOM_LABEL = 2,
    	DIALOG_DELETE = 3;
    
    private ImageView mPhotoView;

    private EditText mNameView;

    private Button mLabelView;

    private EditText mLabelEdit;

    private EditText mNumberView;
    
    /**
     * The entry being edited. Save changes its fields in place before it is returned.
     */
    private QuickDialUtil.QuickDialItem mItem;
    
	/**
	 * Hides the soft keyboard for each text field. The early return covers the case where onCreate
	 * finished before the views were looked up.
	 */
	private void cleanOnFinish()
	{
		// views are not set up when finishing without an item
		if (mNameView == null)
			return;
		final InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mNameView.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(mLabelEdit.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(mNumberView.getWindowToken(), 0);
	}
	
	@Override
	public void finish() {
		// Runs before super.finish() while the views still have their window tokens.
		cleanOnFinish();
		super.finish();
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        mItem = (QuickDialUtil.QuickDialItem)getIntent().getSerializableExtra(INTENT_EXTRA_ITEM);
        // Without an item the activity finishes before setContentView, so cleanOnFinish finds
        // mNameView null.
        if (mItem == null) {
        	finish();
        	return;
        }
        
        setContentView(R.layout.quick_dial_edit);
        
        // A null label marks a new entry, and only then does the configured caption replace the
        // default one.
        if (Settings.quickdialNewCaption != 0 && mItem.label == null)
        	setTextViewString(R.id.quick_dial_caption, Settings.quickdialNewCaption);
        
        mPhotoView = (ImageView)findViewById(R.id.photo);
        mNameView = (EditText)findViewById(R.id.name);
        mLabelView = (Button)findViewById(R.id.label);
        mLabelEdit = (EditText)findViewById(R.id.description);
        mNumberView = (EditText)findViewById(R.id.number);

        // Keeps the keyboard hidden on open, even though the name field can take focus.
        getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        
        /* Re-use the dial helper to filter the number */
        if (Settings.dialingNumberOnly)
            mNumberView.setKeyListener(Settings.accountManagement.getDialerKeyListener());

        // Loads any photo already stored for this item's photo file.
        mPhoto = QuickDialUtil.loadPhoto(this, mItem.getPhotoFile());
        if (mPhoto != null)
            mPhotoView.setImageBitmap(mPhoto);
        else
            mPhotoView.setImageResource(NO_PHOTO_RESOURCE); 

        mNameView.setText(mItem.name);
        if (mItem.label != null) {
        	mLabelView.setText(mItem.label);
        	mLabelEdit.setText(mItem.label);
        } else {
	        // A new entry's label falls back to the configured default, then to the localized
	        // label for TYPE_PRECEDENCE[1].
	        CharSequence contactType = Settings.defaultQuickdialDescription;
	        if (contactType == null)
	        	contactType = Contact.Utils.getPhoneLabel(this, Contact.Phone.TYPE_PRECEDENCE[1], null);
	        mLabelView.setText(contactType);
	        mLabelEdit.setText(contactType);
        }
        mNumberView.setText(mItem.number);
        
        mPhotoView.setOnClickListener(this);
        mLabelView.setOnClickListener(this);
        findViewById(R.id.save).setOnClickListener(this);
        findViewById(R.id.cancel).setOnClickListener(this);        
    }

    @Override
    protected Dialog onCreateDialog(int id) 
    {
        final Dialog dialog;

        switch (id) {
        case DIALOG_SELECT_LABEL: {
        	
            // The platform phone type labels. The last entry is treated as the custom-label
            // choice.
            final String[] labels = getResources().getStringArray(android.R.array.phoneTypes);
           
            dialog = new AlertDialog.Builder(this)
            	.setTitle(R.string.select_label)
	            .setItems(labels, new DialogInterface.OnClickListener() 
	        	{
	    		    @Override
	    			public void onClick(DialogInterface dialog, int which) 
	    		    {
	        			// With n labels, choosing index n-1 opens the custom-label dialog, and any
	        			// other index sets the label button text directly. Only mLabelView is
	        			// updated here, not mLabelEdit.
	        			if (which == labels.length - 1)
	        				showDialog(DIALOG_CUSTOM_LABEL);
	        			else
	    		            mLabelView.setText(labels[which]);
	    			}
	        	})
	            .create();
        } break;
        
        case DIALOG_CUSTOM_LABEL: {
        	// Managed dialogs are built once per id, so this EditText is reused each time the
        	// dialog is shown again.
        	final EditText labelView = new EditText(this);
        	labelView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
            
            dialog = new AlertDialog.Builder(this)
	        	.setTitle(R.string.custom_label)
	        	.setView(labelView)
	        	.setNegativeButton(android.R.string.cancel, null)
	        	.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() 
	        	{
	    		    @Override
	    			public void onClick(DialogInterface dialog, int which) 
	    		    {
	    		    	// Only the label button is updated. mLabelEdit keeps its own text.
	    		    	mLabelView.setText(labelView.getText());
	    			}
	        	})
	        	.create();
        } break;

        case DIALOG_DELETE: {
        	dialog = new AlertDialog.Builder(this)
            .setTitle(R.string.delete)
            .setMessage(R.string.delete_quickdial)            
            .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() 
            	{
	    			public void onClick(DialogInterface dialog, int whichButton) 
	    			{
	    				// Removes the photo and ends the activity with RESULT_REMOVED.
	    				clearEntry();
	    			}
	    		}
    		)
            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() 
            	{
	    			// Does nothing, so the dialog is simply dismissed.
	    			public void onClick(DialogInterface dialog, int whichButton) 
	    			{	    				
	    			}
	    		}
	    	)
            .create();
        } break;
      
        default: {
        	dialog = super.onCreateDialog(id);
        } break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
	    getMenuInflater().inflate(R.menu.quick_dial_edit, menu);
	    return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) 
    {
	    // Offers removing the icon only while a photo is set.
	    menu.findItem(R.id.menu_remove_icon).setVisible(mPhoto != null);
	    return super.onPrepareOptionsMenu(menu);
    }

    private void clearEntry() 
    {
        // The photo file is deleted right away, unlike a save. RESULT_REMOVED is returned with no
        // item extra.
        QuickDialUtil.removePhoto(this, mItem.getPhotoFile());
        setResult(RESULT_REMOVED);
		finish();
    }

    public boolean onOptionsItemSelected(MenuItem item) 
    {
    	boolean result = true;
    	
        final int res = item.getItemId();
        
		if (res == R.id.menu_contacts) {
            // The chosen contact comes back in onActivityResult under REQUEST_CONTACT.
            startActivityForResult(new Intent(this, ContactListActivity.class).setAction(Intent.ACTION_PICK), REQUEST_CONTACT);
        } else if (res == R.id.menu_clear) {
        	showDialog(DIALOG_DELETE);
        } else if (res == R.id.menu_remove_icon) {
            mPhotoView.setImageResource(NO_PHOTO_RESOURCE);
            mPhoto = null; // will be removed if the save button is pressed
        } else {
        	result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public void onClick(View view) 
    {
		final int res = view.getId();
		
		if (res == R.id.photo) {
            try {
	            // Asks for a square crop whose side equals the photo dimension, so for example a
	            // 96 pixel dimension gives a 96x96 bitmap.
	            int size = getResources().getDimensionPixelSize(R.dimen.photo);
	            Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
	            intent.setType("image/*");
	            intent.putExtra("crop", "true");
	            intent.putExtra("aspectX", 1);
	            intent.putExtra("aspectY", 1);
	            intent.putExtra("outputX", size);
	            intent.putExtra("outputY", size);
	            // Requests the bitmap inside the result extras, which onActivityResult reads as
	            // "data".
	            intent.putExtra("return-data", true);
	            startActivityForResult(intent, REQUEST_PHOTO);
	        } catch (ActivityNotFoundException e) {
	            // Shown when no installed app handles ACTION_GET_CONTENT for images.
	            Toast.makeText(this, R.string.photo_picker, Toast.LENGTH_LONG).show();
	        }
		} else if (res == R.id.label) {
        	showDialog(DIALOG_SELECT_LABEL);
		} else if (res == R.id.save) {
            // Both checks always run, so an empty name and an empty number are flagged together.
            boolean invalidData = false;
            
        	if (mNameView.getText().length() == 0) {
        		mNameView.setError(getString(R.string.invalid_name));
        		invalidData = true;
        	}

        	if (mNumberView.getText().length() == 0) {
        		mNumberView.setError(getString(R.string.invalid_number));
        		invalidData = true;
        	}

        	if (!invalidData) {
	            // The photo file is written or deleted before the text fields are copied into the
	            // item.
	            if (mPhoto != null) {                   
	                QuickDialUtil.savePhoto(this, mPhoto, mItem.getPhotoFile());
	            } else {
	                // clear
	                QuickDialUtil.removePhoto(this, mItem.getPhotoFile());
	            }

	            mItem.name = mNameView.getText().toString();
	            mItem.label = (Settings.quickDialDescriptionEditText ? mLabelEdit : mLabelView).getText().toString();
	            mItem.number = mNumberView.getText().toString();

	            // The caller gets the updated item back under INTENT_EXTRA_ITEM.
	            setResult(RESULT_OK, new Intent().putExtra(INTENT_EXTRA_ITEM, mItem));
	            finish();
        	}
            
		} else if (res == R.id.cancel) {
			// No setResult here, so the caller gets the default RESULT_CANCELED.
			finish();
		}
    }
}
