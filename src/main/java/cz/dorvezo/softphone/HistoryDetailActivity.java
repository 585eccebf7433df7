/*
 * Shows one call-history record: its direction, time and outcome, a contact photo, and a short
 * action list. The first row of the list calls the number, the second views or creates a contact,
 * and an optional third plays the call recording. onCreate loads the record by the id extra and
 * opens a contact lookup cursor on its number. bindContact fills the first two rows and the photo
 * from that cursor or, if no contact matches, from quick dial, and it runs again whenever the
 * cursor's data changes. Choosing remove from the menu returns RESULT_REMOVED so that the calling
 * list deletes the record.
 */
package cz.dorvezo.softphone;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cz.dorvezo.components.BackToCallListActivity;
import cz.dorvezo.libsoftphone2.CallHistory;
import cz.dorvezo.provider.Contact;
import cz.dorvezo.service.SoftphoneApplication;
import cz.dorvezo.settings.Settings;
import cz.dorvezo.theme.ThemeManager;
import cz.dorvezo.util.QuickDialUtil;
import cz.dorvezo.util.Util;

public final class HistoryDetailActivity extends BackToCallListActivity
{
   /**
    * The record shown, loaded once in onCreate from the id extra and never reloaded.
    */
   private CallHistory.Record mRecord;
   /**
    * Contact lookup on the record's number. It stays null if onCreate ends early, is deactivated
    * in onStop and is requeried in onRestart.
    */
   private Cursor mCursor;
   private ContentResolver mContentResolver;
   private ImageView mPhotoView;
   /**
    * Rows are in a fixed order: 0 calls, 1 views or creates a contact, and 2 plays the recording
    * when there is one. The menu, click and key handlers rely on these positions.
    */
   private ArrayAdapter<HistoryDetailItem> mAdapter;

   public static final String INTENT_EXTRA_ID = "id";

   /**
    * Result code telling the caller to delete the record; it is set together with finish() from
    * the options menu.
    */
   public static final int RESULT_REMOVED = 1;

   @Override
   protected Dialog onCreateDialog( int id )
   {
      // Util supplies call-error dialogs for the ids it knows and returns null for any other,
      // which then falls through to the superclass.
      Dialog result = Util.createCallErrorDialog( id, this );

      if( result == null )
      {
         result = super.onCreateDialog( id );
      }

      return result;
   }

   @Override
   protected void onCreate( Bundle savedInstanceState )
   {
      super.onCreate( savedInstanceState );

      SoftphoneApplication.start();

      // A missing extra also reads as 0, so both cases end the activity before any view is set.
      long id = getIntent().getLongExtra( INTENT_EXTRA_ID, 0 );

      if( id == 0 )
      {
         finish();
      }
      else
      {
         mRecord = CallHistory.getRecord( id );

         if( mRecord == null )
         {
            finish();
         }
         else
         {
            setContentView( R.layout.history_detail );

            mPhotoView = (ImageView)findViewById( R.id.photo );
            mContentResolver = getContentResolver();
            mAdapter = new HistoryDetailAdapter( this, R.layout.history_detail_item, R.id.action );
            // Auto-notify is off so that the adds below and later field changes cause a single
            // refresh; every change must therefore be followed by notifyDataSetChanged.
            mAdapter.setNotifyOnChange( false );
            // The call row keeps this icon; bindContact fills only its text, label and number.
            mAdapter.add( new HistoryDetailItem( android.R.drawable.sym_action_call ) );
            // Placeholder for the contact row, whose icon, text and intent bindContact sets in
            // every branch.
            mAdapter.add( new HistoryDetailItem() );

            // Only a record with a recording gets the third row at index 2, which the
            // delete-recording menu item later removes.
            if( mRecord.recording != null )
            {
               HistoryDetailItem item = new HistoryDetailItem();
               item.icon = R.drawable.recording;
               item.action = getString( R.string.menu_play_recording );
               item.intent = new Intent( this, RecordingActivity.class ).putExtra(
                     RecordingActivity.EXTRA_WAV_FILE, mRecord.recording );
               mAdapter.add( item );
            }

            mAdapter.notifyDataSetChanged();
            setListAdapter( mAdapter );

            // A null cursor ends the activity, so onRestart and onStop below use mCursor without
            // checking for null.
            mCursor = Contact.Phone.Lookup.query( mContentResolver, mRecord.number );

            if( mCursor == null )
            {
               finish();
            }
            else
            {
               // A change in the contact data requeries the cursor, and a successful requery fires
               // the data-set observer below, which rebinds the rows and the photo.
               mCursor.registerContentObserver( new ContentObserver( new Handler() ) {
                  @Override
                  public void onChange( boolean selfChange )
                  {
                     mCursor.requery();
                  }
               } );

               mCursor.registerDataSetObserver( new DataSetObserver() {
                  @Override
                  public void onChanged()
                  {
                     bindContact();
                  }
               } );

               // Initial bind; the observers only cover later changes.
               bindContact();
               bindRecord();
            }
         }
      }
   }

   @Override
   protected void onRestart()
   {
      super.onRestart();
      // Pairs with deactivate in onStop so the contact data is current again when the activity
      // comes back.
      mCursor.requery();
   }

   @Override
   protected void onStop()
   {
      super.onStop();
      mCursor.deactivate();
   }

   @Override
   protected void onDestroy()
   {
      super.onDestroy();

      // The cursor is not created when the activity finishes early in onCreate.
      if( mCursor != null )
      {
         mCursor.close();
      }
   }

   @Override
   protected void onResume()
   {
      super.onResume();
      ThemeManager.applyTheme( this );
   }

   @Override
   public boolean onCreateOptionsMenu( Menu menu )
   {
      getMenuInflater().inflate( R.menu.history_detail, menu );
      // Hidden for a null or empty recording path, so it appears only when there is a recording to
      // delete.
      menu.findItem( R.id.menu_delete_recording ).setVisible(
            !TextUtils.isEmpty( mRecord.recording ) );
      return super.onCreateOptionsMenu( menu );
   }

   @Override
   public boolean onOptionsItemSelected( MenuItem item )
   {
      boolean result = true;

      if( item.getItemId() == R.id.menu_remove_history )
      {
         // Nothing is deleted here; HistoryListActivity reads this code in onActivityResult and
         // deletes the record.
         setResult( RESULT_REMOVED );
         finish();
      }
      else if( item.getItemId() == R.id.menu_delete_recording )
      {
         item.setVisible( false );
         // Index 2 is the recording row from onCreate. This item is visible only for a non-empty
         // recording path, and that path is non-null, so the row exists.
         mAdapter.remove( mAdapter.getItem( 2 ) );
         CallHistory.deleteRecording( mRecord.id );
      }
      else
      {
         result = super.onOptionsItemSelected( item );
      }

      return result;
   }

   @Override
   protected void onListItemClick( ListView l, View v, int position, long id )
   {
      HistoryDetailItem item = mAdapter.getItem( position );

      // Row 0 places a call once Util.canCall allows it; every other row carries an intent set in
      // onCreate or bindContact.
      if( position == 0 )
      {
         if( Util.canCall( false, this ) )
         {
            Contact.prepareCall( this, item.number );
         }
      }
      else
      {
         startActivity( item.intent );
      }
   }

   @Override
   public boolean onKeyDown( int keyCode, KeyEvent event )
   {
      boolean result;

      switch( keyCode )
      {
         case KeyEvent.KEYCODE_CALL:
            // The hardware call key dials the number bound to row 0.
            Contact.prepareCall( this, mAdapter.getItem( 0 ).number );
            result = true;
            break;

         default:
            result = super.onKeyDown( keyCode, event );
            break;
      }

      return result;
   }

   /**
    * Bind the current query cursor to the action buttons and photo.
    */
   private void bindContact()
   {
      HistoryDetailItem call = mAdapter.getItem( 0 );
      HistoryDetailItem edit = mAdapter.getItem( 1 );

      Bitmap photo = null;

      // A contact match takes priority, and only the first matching row is used.
      if( mCursor.moveToFirst() )
      {
         long id = mCursor.getLong( Contact.Phone.Lookup.ID_COLUMN_INDEX );
         String key = null;

         // The lookup key column is read only when Contact.Utils reports key support; otherwise
         // the lookup URI is built from the id with a null key.
         if( Contact.Utils.hasKey() )
         {
            key = mCursor.getString( Contact.Phone.Lookup.KEY_COLUMN_INDEX );
         }

         String name = mCursor.getString( Contact.Phone.Lookup.NAME_COLUMN_INDEX );
         int type = mCursor.getInt( Contact.Phone.Lookup.TYPE_COLUMN_INDEX );
         String label = mCursor.getString( Contact.Phone.Lookup.LABEL_COLUMN_INDEX );

         call.action = String.format( getString( R.string.call_number ), name );
         call.label = Contact.Utils.getPhoneLabel( this, type, label ).toString();
         // With a match, the call row dials the contact's stored number rather than
         // mRecord.number.
         call.number = mCursor.getString( Contact.Phone.Lookup.NUMBER_COLUMN_INDEX );

         edit.icon = R.drawable.sym_action_view_contact;
         edit.action = getString( R.string.menu_view_contact );
         edit.intent = new Intent( this, ContactDetailActivity.class ).setData(
               Contact.Utils.getLookupUri( id, key ) );

         photo = Contact.Utils.getPhoto( mContentResolver, ContentUris.withAppendedId(
               Contact.CONTENT_URI, id ) );
      }
      else
      {
         // With no contact, a quick-dial entry for the number supplies the name, label, number and
         // photo, while the second row still offers to create a contact.
         QuickDialUtil.QuickDialItem quickDial = QuickDialUtil.queryByNumber( mRecord.number );

         if( quickDial != null )
         {
            call.action = String.format( getString( R.string.call_number ), quickDial.name );
            call.label = quickDial.label;
            call.number = quickDial.number;

            edit.icon = R.drawable.sym_action_add;
            edit.action = getString( R.string.menu_create_contact );
            edit.intent = new Intent( Contact.Insert.ACTION, Contact.CONTENT_URI ).putExtra(
                  Contact.Insert.PHONE, mRecord.number );

            photo = QuickDialUtil.loadPhoto( this, quickDial.getPhotoFile() );
         }
         else
         {
            // Nothing matched: the call row redials the record number with no label, and the photo
            // stays null.
            call.action = getString( R.string.call_again );
            call.label = null;
            call.number = mRecord.number;

            edit.icon = R.drawable.sym_action_add;
            edit.action = getString( R.string.menu_create_contact );
            edit.intent = new Intent( Contact.Insert.ACTION, Contact.CONTENT_URI ).putExtra(
                  Contact.Insert.PHONE, mRecord.number );
         }
      }

      if( photo != null )
      {
         mPhotoView.setImageBitmap( photo );
      }
      else
      {
         // A null photo from any branch shows the portrait resource chosen in Settings.
         mPhotoView.setImageResource( Settings.historyDetailEmptyPortrait );
      }

      // Required because auto-notify is off; the list does not show the field changes above until
      // this runs.
      mAdapter.notifyDataSetChanged();
   }

   /**
    * Bind the record fields to the view.
    */
   private void bindRecord()
   {
      TextView type = (TextView)findViewById( R.id.type );
      TextView time = (TextView)findViewById( R.id.time );
      TextView duration = (TextView)findViewById( R.id.duration );

      int icon;

      // Accepted, answered, initiated and forwarded calls show their duration, and the other
      // listed results show a result label. For example, a busy call gets the failed icon and its
      // result label.
      switch( mRecord.result )
      {
         case accepted:
            icon = R.drawable.ic_call_incoming;
            duration.setText( mRecord.getDurationLabel() );
            break;
         case answered:
         case initiated:
            icon = R.drawable.ic_call_outgoing;
            duration.setText( mRecord.getDurationLabel() );
            break;
         case forwarded:
            icon = R.drawable.ic_call_forward;
            duration.setText( mRecord.getDurationLabel() );
            break;
         case rejected:
         case missed:
            icon = R.drawable.ic_call_missed;
            duration.setText( mRecord.getResultLabel( this ) );
            break;
         case canceled:
         case busy:
         case unanswered:
            icon = R.drawable.ic_call_failed;
            duration.setText( mRecord.getResultLabel( this ) );
            break;
         case error:
            // An error counts as missed for an incoming call and as failed for an outgoing one.
            icon = ( mRecord.direction == CallHistory.Direction.incoming ) ? ( R.drawable.ic_call_missed )
                  : ( R.drawable.ic_call_failed );
            duration.setText( mRecord.getResultLabel( this ) );
            break;
         default:
            // Any other result gets no icon and leaves the duration text as laid out.
            icon = 0;
            break;
      }

      type.setCompoundDrawablesWithIntrinsicBounds( icon, 0, 0, 0 );
      type.setText( ( mRecord.direction == CallHistory.Direction.incoming ) ? ( R.string.incoming_call )
            : ( R.string.outgoing_call ) );
      time.setText( mRecord.getTimeLabel( this ) );
   }
}
