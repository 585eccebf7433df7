/*
 * Holds consecutive call records that belong together, plus flags that summarise the whole group.
 * missed stays true only while every record is missed, recording turns true once any record has a
 * recording, and expanded marks whether the members are shown. Each add updates the flags one
 * record at a time and points the added item back to this group, while remove recomputes them all.
 */
package cz.dorvezo.softphone;

import cz.dorvezo.libsoftphone2.CallHistory;

import java.util.ArrayList;
import java.util.Collection;

public class HistoryGroup extends ArrayList<HistoryListItem>
{
   private static final long serialVersionUID = 8701888554703993584L;
   public boolean missed = true;
   public boolean recording;
   public boolean expanded;

   public HistoryGroup( int initialCapacity )
   {
      super( initialCapacity );
   }

   @Override
   public boolean add( HistoryListItem object )
   {
      add( size(), object );
      return true;
   }

   @Override
   public void add( int index, HistoryListItem object )
   {
      super.add( index, object );
      update( object.record );
      object.group = this;
   }

   @Override
   public boolean addAll( Collection<? extends HistoryListItem> c )
   {
      return addAll( size(), c );
   }

   @Override
   public boolean addAll( int index, Collection<? extends HistoryListItem> c )
   {
      boolean r = super.addAll( index, c );

      for( HistoryListItem i : c )
      {
         update( i.record );
         i.group = this;
      }

      return r;
   }

   @Override
   public boolean remove( Object object )
   {
      boolean r = super.remove( object );
      update();
      return r;
   }

   /**
    * Update the group fields.
    */
   public void update()
   {
      // The flags are reset before the loop, so an empty group ends with missed true and recording
      // false.
      missed = true;
      recording = false;

      for( HistoryListItem i : this )
      {
         update( i.record );
      }
   }

   private void update( CallHistory.Record record )
   {
      missed = missed & ( record.result == CallHistory.Result.missed );
      recording |= ( record.recording != null );
   }
}
