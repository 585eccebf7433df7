package cz.dorvezo.libsoftphoneEx;

///////////////////////////////////////////////////////////////////////////////


/** Miscellaneous classes associated with calling services. */
public final class CallEx
{
	/** For a call with a transfer offer, information about how the transfer would look like for the other end. */
	public final static class OfferedTransferInfo
	{
		/**
		 * Stores both values as given. displayName may be absent when the other end supplies none.
		 */
		public OfferedTransferInfo(String address, String displayName)
		{
			this.address = address;
			this.displayName = displayName;
		}
		
		
		///////////////////////////////////////////////////////////////////////////////
		
		
		/** uri describing what phone number or address the party would be sent to. */
		public String address;
		
		/** may not be available. */
		public String displayName;
	}
}
