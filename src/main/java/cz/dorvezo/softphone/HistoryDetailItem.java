/*
 * Holds one action row of the detail screen: its icon, action text, number to call, phone label
 * and the intent to launch.
 */
package cz.dorvezo.softphone;

import android.content.Intent;

/**
 * Represents one item of the HistoryDetailAdapter.
 *
 */
public class HistoryDetailItem
{  
   public int icon;
   public String action;
   public String number;
   public String label;
   public Intent intent;

   HistoryDetailItem()
   {
   }

   HistoryDetailItem( int icon )
   {
      this.icon = icon;
   }

   /**
    * Returns the action text, so anything that renders the row by its string form shows that text.
    */
   @Override
   public String toString()
   {
      return action;
   }
}
