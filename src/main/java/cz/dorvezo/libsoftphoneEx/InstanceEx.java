package cz.dorvezo.libsoftphoneEx;

import android.content.Context;

import cz.dorvezo.libsoftphone2.Instance2;

/**
 * Entry point for the Softphone core functionality and data management.
 */
public class InstanceEx extends Instance2
{
	/**
	 * Init Instance different interfaces and services that use it
	 */
	public static void init(Context context)
	{
		// Static methods hide rather than override, so this runs the Instance2 setup, then the
		// extended core setup.
		Instance2.init(context);
		init();
	}
	
	// some parts of initialization on core side
	private native static void init();

	
	/** @param observer receiver of all notifications. */
	public native static void setObserver(ObserverEx observer);
	
	
	///////////////////////////////////////////////////////////////////////////////
	
	
	/** Advanced calling services: SIP call transfer, forwarding, call groups and ZRTP. */
	public static class Calls extends Instance2.Calls
	{
        /*!
         * @return information about a call that a remote party offered to us, or null if there was no such offer.
         */
		public native static CallEx.OfferedTransferInfo getOfferedTransferInfo(String callId);
		
		/**
		 * Accepts an offered transfer.
		 * @return the call id of the newly created call.
		 * 
		 * Transfer operation must have been offered before.
		 */
		public native static String acceptOfferedTransfer(String offeringCallId);

		/**
		 * Rejects an offered transfer.
		 * @return <code>true</code> if successful.
		 * 
		 * Transfer operation must have been offered before.
		 */
		public native static boolean rejectOfferedTransfer(String offeringCallId);

		/**
		 * Transfers a call to another target call.
		 * @param transferrer call id of the call that is transferring.
		 * @param callInProgress call id of the other call.
		 * @return <code>true</code> if successful
		 */
		public native static boolean attendedTransfer(String transferrer, String callInProgress);

		public native static boolean isTransferOffered(String callId);
		
		public native static boolean isTransferring(String callId);
		
		/**
		 * Starts a transfer on callId. Pair it with cancelTransfer or finishTransfer on the same
		 * call.
		 */
		public native static void beginTransfer(String callId);
		
		public native static void cancelTransfer(String callId);

		/**
		 * Transfer a call in given mode.
		 * @param transferee call id of the call that should be transferred.
		 * @param recipient address that the transferee will be transferred to.
		 * @param mode transfer mode
		 */
		public native static void finishTransfer(String transferee, String recipient, String mode);
		
		
		///////////////////////////////////////////////////////////////////////////////
		
		
		public native static boolean isForwarding(String callId);

		/**
		 * Starts forwarding on callId. Pair it with cancelForward or finishForward on the same
		 * call.
		 */
		public native static void beginForward(String callId);
		
		public native static void cancelForward(String callId);
		
		public native static void finishForward(String callId, String forwardAddress, String forwardAccountId);
		
		
		///////////////////////////////////////////////////////////////////////////////
		//
		// Call Groups
		//
		///////////////////////////////////////////////////////////////////////////////


		/** Get the currently selected call group. */
		public native static String getActiveGroup();

		/** @param groupId the requested call group. */
		public native static boolean setActiveGroup(String groupId);

		public native static boolean moveCall(String callId, String groupId);
		
		/**
		 * With getGroupCount, enumerates call groups by index.
		 */
		public native static String getGroup(int groupIndex);

		public native static int getGroupCount();

		public native static int getGroupSize(String groupId);

		public native static String getGroupIdForCall(String callId);

		/**
		 * With getGroupSize, enumerates the calls in one group by index.
		 */
		public native static String getCallFromGroup(String groupId, int index);

		/** @return the number of non-terminated calls. */
		public native static int getNonTerminalCallCount();

		
		///////////////////////////////////////////////////////////////////////////////
		//
		// RTP Security
		//
		///////////////////////////////////////////////////////////////////////////////
		
		public native static boolean dismissZrtpSas(String callId);

		public native static boolean setZrtpSasVerified(String callId, boolean verified);

		/**
		 * Toggles rather than sets, so two calls restore the previous state.
		 */
		public native static boolean toggleZrtpEnrollmentAccepted(String callId);
		
        /**
         * getZrtpCallerId reads back the value set here.
         */
        public native static boolean setZrtpCallerId(String callId, String callerId);

		public native static boolean isZrtpEnrollmentDismissed(String callId);

		public native static boolean isZrtpSasDismissed(String callId);
		
		public native static String getZrtpCallerId(String callId);

		/** Clear the ZRTP secrets cache. */
		public native static void clearZrtpCache();

		/** Summary of the security of an individual call. */
		public static class RTPSecurity
		{
			/**
			 * Each flag is a distinct bit, so flags combine with OR and are tested with AND. For
			 * example, LocalSasVerified | RemoteSasVerified is 0x60, and all seven flags together
			 * give 0x7F. Zrtp.cacheEntryFlags holds these bits.
			 */
			public static class Flags
			{
				public static final int Rs1 = 0x01;
				public static final int Rs2 = 0x02;
				public static final int Aux = 0x04;
				public static final int Pbx = 0x08;
				public static final int PbxAccepted = 0x10;
				public static final int LocalSasVerified = 0x20;
				public static final int RemoteSasVerified = 0x40;
			}
			
			public enum State
			{
				/** The required key exchange has not succeeded yet. */
				Unencrypted,
				
				/** Waiting for the chosen key exchange to succeed or fail. */
				KeyExchange,
				
				/** The required key exchange has succeeded. */
				Encrypted,
			}
			
			/**
			 * None means no key exchange scheme is active for the call.
			 */
			public enum KeyExchange
			{
				None,
				Zrtp, 
				SdpSd,
			};
			
			/**
			 * Details of a ZRTP exchange. cacheEntryFlags combines the Flags bits above.
			 */
			public static class Zrtp
			{
				/** Whether a man-in-the-middle was detected. */
				public boolean mitm;
				
				/** Short authentication string. */
				public String sas;
				
				/** Whether there is a mismatch with the zrtp cache. */
				public boolean cacheMismatch;

				/** Cache flags (using the flags defined above). */
				public int cacheEntryFlags;
				
				/** Whether PBX enrollment was chosen and completed. */
				public boolean pbxEnrollment;
			}

			/** Short description of the cipher-suite. */
			public String cipherSuiteDescrShort;

			/** Long description of the cipher-suite with algorithm names. */
			public String cipherSuiteDescrLong;
			
			/** Current state of the required key exchange. */
			public State state;
			
			/** Type of the active key exchange scheme. */
			public KeyExchange keyExchange;
			
			/** Information about the ZRTP key exchange. */
			public Zrtp zrtp;
		}
		
		/** Get the security summary of a given call. */
		public native static RTPSecurity getSecurity(String callId);
	}
	
	
	///////////////////////////////////////////////////////////////////////////////


	/** Registration services with voicemail access. */
	public static class Registration extends Instance2.Registration
	{
		///////////////////////////////////////////////////////////////////////////////
		//
		// Voicemail
		//
		///////////////////////////////////////////////////////////////////////////////
		

		public native static Voicemail.Record getVoicemail(String accountId);
	}


	///////////////////////////////////////////////////////////////////////////////

	
	public static class NumberRewriting
	{
		///////////////////////////////////////////////////////////////////////////////
		//
		// Rule Management and Preview
		//
		///////////////////////////////////////////////////////////////////////////////

		
		/**
		 * Returns the current set of AddressBook matching rules
		 * @return set of rules encoded into a string
		 */
		public native static String getABMatchingRules();
		
		/**
		 * Sets the current set of AddressBook rules to the string specified. Returns true if successful.
		 */
		public native static boolean setABMatchingRules(String rulestring);
		
		/**
		 * Converts the address specified using ABMatchingRules.
		 * @param numberToConvert number to be compared.
		 * @return normalized number.
		 */
		public native static String getABMatchingNumberFor(String numberToConvert);

		
		///////////////////////////////////////////////////////////////////////////////
		//
		// Number Rewriting
		//
		///////////////////////////////////////////////////////////////////////////////

		
		/**
		 * Rewrites a phone number using selected rule set.
		 * @param number Number that is supposed to be rewritten
		 * @return the new number resulting from rewriting rules, and whether the dial-out account is overridden.
		 */
		public native static Result rewriteNumber(String number, String ruleSet);

		public native static boolean setRewriterRules(String ruleSet, String rules);
		
		/**
		 * @return	ruleSetName's rules
		 */
		public native static String getRewriterRules(String ruleSetName);

        /**
         * Returned by rewriteNumber: the rewritten number plus whether the rules override the
         * dial-out account.
         */
        public static class Result
        {
            public Result(String number, boolean overrideDialOutAccount)
            {
                this.number = number;
                this.overrideDialOutAccount = overrideDialOutAccount;
            }
            public String number;
            public boolean overrideDialOutAccount;
        }
	}
	
	
	///////////////////////////////////////////////////////////////////////////////
	
	
	public static class Messaging
	{
		///////////////////////////////////////////////////////////////////////////////
		//
		// Messages and Fetching
		//
		///////////////////////////////////////////////////////////////////////////////
		
		public native static SMS.FetchResult fetchMessages(SMS.FetchConstraint constraints);
		
		public native static boolean deleteAll();
		
		public native static boolean deleteMessage(int dbId);

		/**
		 * Deletes a batch of messages by their database ids in one call.
		 */
		public native static boolean deleteMessages(final int[] dbIds);
		
		public native static boolean deleteConversation(String remoteAddress);
		
		
		///////////////////////////////////////////////////////////////////////////////
		//
		// Sending
		//
		///////////////////////////////////////////////////////////////////////////////

		public native static boolean sendMessage(SMS.Message message);
		
		/**
		 * Takes a messageId, the value SMS.Message.getMessageId returns, while deletion takes a
		 * dbId.
		 */
		public native static boolean cancelSendMessage(int messageId);
		
		
		///////////////////////////////////////////////////////////////////////////////
		//
		// Summaries
		//
		///////////////////////////////////////////////////////////////////////////////

		public native static SMS.FetchResult fetchTopConversations(int limit, int offset);
		
		public native static int getConversationCount();
		
		public native static int getTotalCount();
		
		public native static int getTotalUnreadCount();
		
		public native static void markConversationRead(String remoteAddress);
		
		
		///////////////////////////////////////////////////////////////////////////////
		//
		// Drafts
		//
		///////////////////////////////////////////////////////////////////////////////

        /** Load draft message for particular conversation. */
		public native static SMS.Message loadDraftMessage(String conversation);

		/**
		 * Drafts are keyed by the conversation string. loadDraftMessage and clearDraftMessage use
		 * the same key.
		 */
		public native static boolean saveDraftMessage(String conversation, SMS.Message draft);
		
		public native static void clearDraftMessage(String conversation);
		
		
		///////////////////////////////////////////////////////////////////////////////
		//
		// Message
		//
		///////////////////////////////////////////////////////////////////////////////

		
		/**
		 * Fetch a specific message by Db ID.
		 * @param dbId Db ID
		 */
		public native static SMS.Message fetchMessage(int dbId);
	}


	///////////////////////////////////////////////////////////////////////////////
}
