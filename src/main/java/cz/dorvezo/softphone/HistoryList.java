/*
 * Turns call records into the rows of the history list. A run of consecutive records that belong
 * together becomes one group header row, followed by the group's member rows when the group is
 * expanded, and a lone record becomes a plain row. fill builds the rows in two passes, and join
 * merges a row with a preceding item whose records belong with it.
 */
package cz.dorvezo.softphone;

import cz.dorvezo.libsoftphone2.CallHistory;

import java.util.ArrayList;

/**
 * Represents a tree of HistoryListItems and HistoryGroups, created from call history records.
 */
public class HistoryList extends ArrayList<HistoryListItem>
{
   private static final long serialVersionUID = 6316872371343794367L;

   public HistoryList()
   {
   }

   public HistoryList( CallHistory.Record[] records )
   {
      fill( records, null );
   }

   /**
    * Fill the list with call history records.
    * @param records the array of records to fill the list with.
    * @param expanded optional array of groups, telling whether each
    * group is expanded (true) or collapsed (false).
    */
   public void fill( CallHistory.Record[] records, Boolean[] expanded )
   {
      if( records != null )
      {
         // First pass: collect the lengths of runs of non-null records that group together. For A,
         // B1, B2, C where B2 groups with B1, this gives groups = {1, 2, 1} with n = 3, and unused
         // slots stay 0.
         int[] groups = new int[records.length];
         int n = 0;
         CallHistory.Record previous = null;

         for( CallHistory.Record r : records )
         {
            if( r != null )
            {
               // previous is null for the first record, so group(null) must be false here or
               // groups[n - 1] would index -1.
               if( r.group( previous ) )
               {
                  ++groups[n - 1];
               }
               else
               {
                  groups[n++] = 1;
               }

               previous = r;
            }
         }

         // Reserves one row per run; expanded groups add their members beyond this.
         ensureCapacity( n );

         n = 0;
         int g = 0;

         if( expanded != null )
         {
            // Saved expanded flags are matched from the end: g starts at expanded.length minus the
            // number of multi-record runs. With 3 saved flags and 4 groups, g starts at -1, so the
            // first group keeps its default and the next three take flags 0, 1 and 2.
            g = expanded.length;

            for( int i = 0; i < groups.length; ++i )
            {
               if( groups[i] > 0 )
               {
                  if( groups[i] > 1 )
                  {
                     --g;
                  }
               }
               else
               {
                  // A zero length marks the end of the filled part of groups.
                  break;
               }
            }
         }

         HistoryGroup group = null;

         for( CallHistory.Record r : records )
         {
            if( r != null )
            {
               HistoryListItem i = new HistoryListItem( r );

               if( groups[n] == 1 )
               {
                  ++n;
                  add( i );
               }
               else
               {
                  if( group == null )
                  {
                     group = new HistoryGroup( groups[n] );

                     if( expanded != null )
                     {
                        if( g >= 0 && g < expanded.length )
                        {
                           group.expanded = expanded[g];
                        }

                        ++g;
                     }
                  }

                  group.add( i );

                  // Once the group holds its whole run, its header row is added, followed by its
                  // members if it is expanded. The example above yields A, header(B1, B2), then B1
                  // and B2 when expanded, then C.
                  if( group.size() == groups[n] )
                  {
                     ++n;
                     add( new HistoryListItem( group ) );

                     if( group.expanded )
                     {
                        addAll( group );
                     }

                     group = null;
                  }
               }
            }
         }
      }
   }

   /**
    * Join the record with previous record, if both are in the same group.
    * @param position position of record in the list 
    * @param previous the previous record
    * @return true if records were joined, false otherwise.
    */
   public boolean join( int position, HistoryListItem previous )
   {
      boolean result = false;

      HistoryListItem current = get( position );

      if( current != null && previous != null )
      {
         // A header is compared by the first record of its group.
         CallHistory.Record currentGroup = current.isGroup() ? current.group.get( 0 ).record : current.record;
         CallHistory.Record previousGroup = previous.isGroup() ? previous.group.get( 0 ).record
               : previous.record;

         if( currentGroup.group( previousGroup ) )
         {
            // If current is a header, previous or all of previous's members go to the front of its
            // group. When the group is expanded, they are also inserted right after the header so
            // the visible rows match.
            if( current.isGroup() )
            {
               if( previous.isGroup() )
               {
                  if( current.group.expanded )
                  {
                     addAll( position + 1, previous.group );
                  }

                  current.group.addAll( 0, previous.group );
               }
               else
               {
                  if( current.group.expanded )
                  {
                     add( position + 1, previous );
                  }

                  current.group.add( 0, previous );
               }
            }
            else
            {
               // If current is a plain row, it is appended to previous's group or to a new
               // two-item group, and its row is replaced by a header for that group.
               HistoryGroup group;

               if( previous.isGroup() )
               {
                  group = previous.group;
               }
               else
               {
                  group = new HistoryGroup( 2 );
                  group.add( previous );
               }

               group.add( current );
               set( position, new HistoryListItem( group ) );
            }

            result = true;
         }
      }

      return result;
   }
}
