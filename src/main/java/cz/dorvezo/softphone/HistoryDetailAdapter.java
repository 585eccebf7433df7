/*
 * ArrayAdapter of HistoryDetailItem rows. getView lets the base class inflate or reuse the row and
 * fill its text view from toString. It then fetches the icon, label and number views through a
 * ViewHolder kept in the row's tag and binds the item's optional parts.
 */
package cz.dorvezo.softphone;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Adapter of the history detail actions. The action text is set by ArrayAdapter from
 * HistoryDetailItem.toString(); the icon, label and number are bound here and hidden when empty.
 */
public class HistoryDetailAdapter extends ArrayAdapter<HistoryDetailItem>
{
   public HistoryDetailAdapter( Context context, int resource, int textViewResourceId )
   {
      super( context, resource, textViewResourceId );
   }

   @Override
   public View getView( int position, View convertView, ViewGroup parent )
   {
      // The base class may hand back a reused convertView, so every view set below is set on both
      // branches.
      View view = super.getView( position, convertView, parent );
      HistoryDetailItem item = getItem( position );
      ViewHolder holder = getViewHolder( view );

      // An icon of 0 means the item has no icon.
      if( item.icon != 0 )
      {
         holder.icon.setImageResource( item.icon );
         holder.icon.setVisibility( View.VISIBLE );
      }
      else
      {
         holder.icon.setVisibility( View.GONE );
      }

      bindText( holder.label, item.label );
      bindText( holder.number, item.number );

      return view;
   }

   private static void bindText( TextView view, String text )
   {
      // Null and empty both hide the view. Setting VISIBLE again undoes a GONE left by an earlier
      // item in a reused row.
      if( text != null && text.length() > 0 )
      {
         view.setText( text );
         view.setVisibility( View.VISIBLE );
      }
      else
      {
         view.setVisibility( View.GONE );
      }
   }

   /**
    * The holder is cached in the view's tag, so the lookups run once per recycled view.
    */
   private ViewHolder getViewHolder( View view )
   {
      // Relies on nothing else storing a different object in the row's tag.
      ViewHolder holder = (ViewHolder)view.getTag();
      if( holder == null )
      {
         holder = new ViewHolder();
         holder.icon = (ImageView)view.findViewById( R.id.icon );
         holder.label = (TextView)view.findViewById( R.id.label );
         holder.number = (TextView)view.findViewById( R.id.number );
         view.setTag( holder );
      }
      return holder;
   }

   private static final class ViewHolder
   {
      public ImageView icon;
      public TextView label;
      public TextView number;
   }
}
