/*
 * Shows the call history as a list in which related calls collapse into expandable groups. A
 * background HistoryListQueryTask fills the adapter, and mHistoryVersion keeps the CallHistory
 * version behind the last query. onResume queries again only when that version has moved;
 * otherwise it just redraws the rows after dropping cached contact info. Tapping a single call
 * opens HistoryDetailActivity with the row position as request code, so onActivityResult can
 * delete the right records when the detail screen returns RESULT_REMOVED. Menus and dialogs delete
 * one row's records, all calls, or only the missed ones.
 */
package cz.dorvezo.softphone;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cz.dorvezo.libsoftphone2.CallHistory;
import cz.dorvezo.provider.Contact;
import cz.dorvezo.service.SoftphoneApplication;
import cz.dorvezo.theme.ThemeManager;
import cz.dorvezo.util.SoftphoneListActivity;
import cz.dorvezo.util.Util;

import java.io.Serializable;

public final class HistoryListActivity extends SoftphoneListActivity
{
   /**
    * Dialog ids handled here; onCreateDialog passes any other id to the superclass.
    */
   private static final int DELETE_DIALOG = 1000;
   private static final int DELETE_MISSED_DIALOG = 1001;

   private static final int MENU_CALL_NUMBER = Menu.FIRST;
   private static final int MENU_EDIT_NUMBER = Menu.FIRST + 1;
   private static final int MENU_VIEW_CONTACT = Menu.FIRST + 2;
   private static final int MENU_CREATE_CONTACT = Menu.FIRST + 3;
   private static final int MENU_REMOVE_HISTORY = Menu.FIRST + 4;

   private static final String ADAPTER_STATE_KEY = "adapter";
   private static final String LIST_STATE_KEY = "list";

   /**
    * Token of the query handler operation, which onPause cancels.
    */
   public static final int QUERY_TOKEN = 1;

   public boolean mDestroyed;
   /**
    * List view state read back from the bundle; it is stored here rather than applied in
    * onRestoreInstanceState.
    */
   public Parcelable mListState;

   public HistoryListAdapter mAdapter;
   public ListView mListView;
   public HistoryListQueryHandler mQueryHandler;

   /**
    * CallHistory version read when the last query was started; updateDataSet compares against it.
    */
   private long mHistoryVersion;

   @Override
   protected void onActivityResult( int requestCode, int resultCode, Intent data )
   {
      if( resultCode == HistoryDetailActivity.RESULT_REMOVED )
      {
         // requestCode is the list position the detail screen was opened from. The adapter removes
         // that row and returns the ids of its records, and each id is then deleted from the call
         // history.
         long[] ids = mAdapter.removeItem( requestCode );

         for( long id : ids )
         {
            CallHistory.deleteRecord( id );
         }
      }
   }

   @Override
   protected void onSaveInstanceState( Bundle outState )
   {
      super.onSaveInstanceState( outState );
      outState.putParcelable( LIST_STATE_KEY, mListView.onSaveInstanceState() );
      // The adapter's state is saved as a Serializable; on restore only a Boolean[] is accepted,
      // and anything else is ignored.
      outState.putSerializable( ADAPTER_STATE_KEY, mAdapter.onSaveInstanceState() );
   }

   @Override
   protected void onRestoreInstanceState( Bundle savedInstanceState )
   {
      super.onRestoreInstanceState( savedInstanceState );

      Serializable adapterState = savedInstanceState.getSerializable( ADAPTER_STATE_KEY );

      if( adapterState instanceof Boolean[] )
      {
         mAdapter.onRestoreInstanceState( (Boolean[])adapterState );
      }

      mListState = savedInstanceState.getParcelable( LIST_STATE_KEY );
   }

   @Override
   protected void onCreate( Bundle savedInstanceState )
   {
      super.onCreate( savedInstanceState );

      // Opening the history clears the missed-call notification.
      SoftphoneApplication.sInstance.mNotificationManager
            .cancel( SoftphoneApplication.MISSED_CALL_NOTIFICATION_ID );

      setContentView( R.layout.history_list );
      Util.setBackToCallView( this );

      mListView = getListView();
      // Routes long presses on rows to this activity's onCreateContextMenu.
      mListView.setOnCreateContextMenuListener( this );
      mQueryHandler = new HistoryListQueryHandler( this );

      refreshAdapter();
   }

   /**
    * Refresh the list adapter.
    */
   private void refreshAdapter()
   {
      // Each call builds a new, empty adapter and starts a full query into it.
      mAdapter = new HistoryListAdapter( this, R.layout.history_item );
      setListAdapter( mAdapter );

      // The version is read before the query starts, so any change made while the query runs
      // leaves the stored version behind and triggers another query on the next resume.
      mHistoryVersion = CallHistory.getVersion();
      HistoryListQueryTask queryTask = new HistoryListQueryTask( this );
      queryTask.execute( HistoryListQueryTask.TYPE_CHANGE );
   }

   /**
    * Re-runs the query if the call history has changed since the last query, otherwise just
    * refreshes the list. It also clears the contact info in HistoryListAdapter.
    */
   private void updateDataSet()
   {
      // Cached contact details are dropped on every resume so that they are looked up again.
      mAdapter.clearContactInfo();

      long version = CallHistory.getVersion();

      // For example, a stored version of 5 and a current one of 6 mean the history changed: 6 is
      // stored and a TYPE_UPDATE query runs. Equal versions only redraw the rows.
      if( mHistoryVersion < version )
      {
         mHistoryVersion = version;
         HistoryListQueryTask queryTask = new HistoryListQueryTask( this );
         queryTask.execute( HistoryListQueryTask.TYPE_UPDATE );
      }
      else
      {
         mAdapter.notifyDataSetChanged();
      }
   }

   @Override
   protected void onResume()
   {
      super.onResume();
      ThemeManager.applyTheme( this );
      setRequestedOrientation( ControlsActivity.getRotationMode() );
      updateDataSet();
   }

   @Override
   protected void onPause()
   {
      super.onPause();
      // Cancels any pending operation for QUERY_TOKEN and drops the cached contact info while the
      // activity is not visible.
      mQueryHandler.cancelOperation( QUERY_TOKEN );
      mAdapter.clearContactInfo();
   }

   @Override
   protected void onDestroy()
   {
      super.onDestroy();
      mDestroyed = true;
   }

   @Override
   public boolean onCreateOptionsMenu( Menu menu )
   {
      getMenuInflater().inflate( R.menu.history_list, menu );
      return super.onCreateOptionsMenu( menu );
   }

   /**
    * Delete all call history.
    */
   private void deleteAllCalls()
   {
      // The adapter is emptied first, then every record is deleted.
      mAdapter.changeData( null );

      CallHistory.deleteAllRecords();
   }

   /**
    * Delete all missed calls in call history. 
    */
   private boolean deleteMissedCalls()
   {
      // The remaining records have to be reloaded, so a new adapter and query follow the delete;
      // the dialog ignores the boolean result.
      boolean r = CallHistory.deleteMissedRecords();
      refreshAdapter();
      return r;
   }

   @Override
   protected Dialog onCreateDialog( int id )
   {
      Dialog result;

      switch( id )
      {
         case DELETE_DIALOG:
            result = new AlertDialog.Builder( this ).setTitle( R.string.delete_all )
                  .setMessage( R.string.delete_all_calls )
                  .setPositiveButton( R.string.delete, new DialogInterface.OnClickListener() {
                     public void onClick( DialogInterface dialog, int whichButton )
                     {
                        deleteAllCalls();
                     }
                  } ).setNegativeButton( R.string.cancel, new DialogInterface.OnClickListener() {
                     // Cancel only dismisses the dialog.
                     public void onClick( DialogInterface dialog, int whichButton )
                     {
                     }
                  } ).create();
            break;

         case DELETE_MISSED_DIALOG:
            result = new AlertDialog.Builder( this ).setTitle( R.string.delete_missed )
                  .setMessage( R.string.delete_missed_calls )
                  .setPositiveButton( R.string.delete, new DialogInterface.OnClickListener() {
                     public void onClick( DialogInterface dialog, int whichButton )
                     {
                        deleteMissedCalls();
                     }
                  } ).setNegativeButton( R.string.cancel, new DialogInterface.OnClickListener() {
                     public void onClick( DialogInterface dialog, int whichButton )
                     {
                     }
                  } ).create();
            break;

         default:
            result = super.onCreateDialog( id );
            break;
      }

      return result;
   }

   @Override
   public boolean onOptionsItemSelected( MenuItem item )
   {
      boolean result;

      if( item.getItemId() == R.id.menu_clear_history )
      {
         showDialog( DELETE_DIALOG );
         result = true;
      }
      else if( item.getItemId() == R.id.menu_clear_history_missed )
      {
         showDialog( DELETE_MISSED_DIALOG );
         result = true;
      }
      else
      {
         result = super.onOptionsItemSelected( item );
      }

      return result;
   }

   @Override
   public void onCreateContextMenu( ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo )
   {
      AdapterView.AdapterContextMenuInfo adapterMenuInfo = (AdapterView.AdapterContextMenuInfo)menuInfo;
      HistoryListItem item = (HistoryListItem)mAdapter.getItem( adapterMenuInfo.position );

      // A null item leaves the context menu empty.
      if( item != null )
      {
         if( item.isGroup() )
         {
            // A group header is described by its first record.
            item = item.group.get( 0 );
         }

         String title;
         String number;
         Intent intent;

         // With matched contact info, the menu uses the contact's name and number and opens its
         // detail screen. Otherwise it uses the record's title and number, with an insert-contact
         // intent prefilled with that number.
         if( item.info != null )
         {
            title = item.info.name;
            number = item.info.number;
            intent = new Intent( this, ContactDetailActivity.class ).setData( Contact.Utils.getLookupUri(
                  item.info.id, item.info.key ) );
         }
         else
         {
            title = item.record.title;
            number = item.record.number;
            intent = new Intent( Contact.Insert.ACTION, Contact.CONTENT_URI ).putExtra(
                  Contact.Insert.PHONE, number );
         }

         menu.setHeaderTitle( title );

         menu.add( 0, MENU_CALL_NUMBER, 0,
               String.format( getString( R.string.call_number ), number ) );

         if( item.info != null )
         {
            menu.add( 0, MENU_VIEW_CONTACT, 0, R.string.menu_view_contact ).setIntent( intent );
         }
         else
         {
            menu.add( 0, MENU_CREATE_CONTACT, 0, R.string.menu_create_contact ).setIntent( intent );
         }

         menu.add( 0, MENU_REMOVE_HISTORY, 0, R.string.menu_remove_history );
      }
   }

   @Override
   public boolean onContextItemSelected( MenuItem item )
   {
      boolean result = true;
      AdapterView.AdapterContextMenuInfo adapterMenuInfo = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();

      switch( item.getItemId() )
      {
         case MENU_CALL_NUMBER:
            if( Util.canCall( true, this ) )
            {
               // The number dialled is the tag on the call view held by the row's ViewHolder, not
               // the number shown in the menu.
               Contact.prepareCall( this,
                     ( (HistoryListAdapter.ViewHolder)adapterMenuInfo.targetView.getTag() ).call
                           .getTag() );
            }
            break;

         case MENU_EDIT_NUMBER:
            break;

         case MENU_VIEW_CONTACT:
         case MENU_CREATE_CONTACT:
            // Both items carry the intent attached in onCreateContextMenu.
            startActivity( item.getIntent() );
            break;

         case MENU_REMOVE_HISTORY:
            // removeItem drops the row and returns the ids of the records behind it, and each one
            // is then deleted from the call history.
            long[] ids = mAdapter.removeItem( adapterMenuInfo.position );

            for( long id : ids )
            {
               CallHistory.deleteRecord( id );
            }
            break;

         default:
            result = super.onContextItemSelected( item );
            break;
      }

      return result;
   }

   @Override
   protected void onListItemClick( ListView l, View v, int position, long id )
   {
      HistoryListItem item = (HistoryListItem)mAdapter.getItem( position );

      if( item.isGroup() )
      {
         // Tapping a header expands or collapses its group in place.
         mAdapter.toggleGroup( position );
      }
      else
      {
         // The row id is passed as the record id, and the position serves as the request code that
         // onActivityResult uses to find the row.
         Intent intent = new Intent( this, HistoryDetailActivity.class ).putExtra(
               HistoryDetailActivity.INTENT_EXTRA_ID, id );
         startActivityForResult( intent, position );
      }
   }

   @Override
   public boolean onKeyDown( int keyCode, KeyEvent event )
   {
      boolean result;

      switch( keyCode )
      {
         case KeyEvent.KEYCODE_BACK:
            // Back switches the parent to the dialer tab instead of finishing. The parent must be a
            // TabActivity or the cast throws.
            TabActivity parent = (TabActivity)getParent();
            parent.getTabHost().setCurrentTab( MainTabActivity.TAB_INDEX_DIALER );
            result = true;
            break;

         case KeyEvent.KEYCODE_CALL:
            View selectedView = mListView.getSelectedView();

            // The call key acts only on a focused list with a selected row; otherwise the
            // superclass handles it.
            if( mListView.hasFocus() && selectedView != null )
            {
               if( Util.canCall( true, this ) )
               {

                  Contact.prepareCall( this,
                        ( (HistoryListAdapter.ViewHolder)selectedView.getTag() ).call.getTag() );
                  result = true;
               }
               else
               {
                  // The key is consumed even when Util.canCall refuses the call.
                  result = true;
               }
            }
            else
            {
               result = super.onKeyDown( keyCode, event );
            }
            break;

         default:
            result = super.onKeyDown( keyCode, event );
            break;
      }

      return result;
   }
}
