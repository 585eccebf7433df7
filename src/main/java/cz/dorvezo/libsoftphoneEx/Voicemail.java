/*
 * Holds the voicemail status of one account: counts of new and old messages, a messages-waiting
 * flag and the message account URI, as returned by InstanceEx.Registration.getVoicemail.
 */
package cz.dorvezo.libsoftphoneEx;

public final class Voicemail
{
	public final static class Record
	{
		public Record(int newMessages, int oldMessages, boolean messagesWaiting, String messageAccount)
		{
			this.newMessages = newMessages;
			this.oldMessages = oldMessages;
			this.messagesWaiting = messagesWaiting;
			this.messageAccount = messageAccount;
		}
		
		
		///////////////////////////////////////////////////////////////////////////////
		
		
		public int newMessages;
		
		public int oldMessages;
		
		public boolean messagesWaiting;
		
		/** the message account URI. */
		public String messageAccount;
	}
}
