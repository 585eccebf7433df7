package cz.dorvezo.libsoftphone2;

import android.content.Context;

import cz.dorvezo.ali.SeekableResourceStream;
import cz.dorvezo.ali.XMLTree;
import cz.dorvezo.libsoftphone.Balance;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.Network;
import cz.dorvezo.libsoftphone.R;
import cz.dorvezo.libsoftphone.RegistrationState;

import java.io.IOException;
import java.util.List;

/**
 * Entry point for the Softphone core functionality and data management.
 */
public class Instance2 extends Instance
{
	/**
	 * Init Instance different interfaces and services that use it
	 */
	public static void init(Context context)
	{
    // getDir creates the app-private "data" directory if it is absent and returns its path.
    String dataPath = context.getDir("data", Context.MODE_PRIVATE).getAbsolutePath();

    // final, so each branch below must assign it exactly once.
    final String musicPath;
    // getExternalStoragePublicDirectory exists only from FROYO on. Older builds form the Music
    // path by hand under external storage.
    if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.FROYO)
      musicPath = android.os.Environment.getExternalStorageDirectory().getAbsolutePath() + "/Music";
    else
      musicPath = android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_MUSIC).getAbsolutePath();

    // Order: the native path setup runs first, then the base Instance init, then the argument-less
    // core init. Keep this sequence.
    init(dataPath, musicPath);
    Instance.init(context);
    init();
  }
	
	// some parts of initialization on core side
	private native static void init(String dataPath, String streamingPath);
	/**
	 * Argument-less overload, run last by init(Context).
	 */
	private native static void init();
	
	public native static String getLibraryType();


	/**
	 * System interface, allowing access to low-level core services.
	 */
	public static class System extends Instance.System
	{
		/** Immediately persist any pending data. */
		public native static void savePersistentData();
	}


	///////////////////////////////////////////////////////////////////////////////


	/** Calling services. */
	public static class Calls extends Instance.Calls
	{
		///////////////////////////////////////////////////////////////////////////////
		//
		// Creation
		//
		///////////////////////////////////////////////////////////////////////////////


		/**
		 * @param number destination dialed by user (or similar source).
		 * @param accountId account for which the call will be created.
		 * @return the String form of the new call id, or null if the call was not created.
   	   	 */
		public native static String callWithAccountId(String number, String accountId);

		public native static String readIncomingCall(String accountId);

		/** @return the account id for an existing call, may be null. */
		public native static String getAccountId(String callId);
		
		
		///////////////////////////////////////////////////////////////////////////////
		//
		// Timed Recording
		//
		///////////////////////////////////////////////////////////////////////////////

		/**
		 * This method starts timed recording for an existing call.
		 * 
		 * @return True if timer is successfully started else false.
		 */
		public native static boolean startRecord(String callId);

		/**
		 * This method pauses timed recording for an existing call.
		 * 
		 * @return True if timer is successfully paused else false.
		 */
		public native static boolean pauseRecord(String callId);

		/**
		 * This method gets recording state for an existing call.
		 * 
		 * @return recording state for a given call.
		 */
		public native static RecordState getRecordState(String callId);

		/**
		 * This method gets recording duration for an existing call.
		 * 
		 * @return recording duration for a given call.
		 */
		public native static long getRecordedDuration(String callId);


		///////////////////////////////////////////////////////////////////////////////
	   	//
		// Other
	   	//
		///////////////////////////////////////////////////////////////////////////////


	    /** @return the call record for an existing call, may be null. */
	    public native static CallHistory.Record getCallRecord(String callId);
	}


	///////////////////////////////////////////////////////////////////////////////


	/** Registration and account information. */
	public static class Registration
	{
		///////////////////////////////////////////////////////////////////////////////
		//
		// Account Ids and Descriptors
		//
		///////////////////////////////////////////////////////////////////////////////


		public native static int getAccountCount();

		/**
		 * Accounts are identified by string ids.
		 *
		 * @param index 0-based account index.
		 * @return the string id of the account at the given index.
		 */
		public native static String getAccountId(int index);

		/**
		 * Convenience method for enumerating account descriptors.
		 *
		 * @param index 0-based account index.
		 * @return account descriptor at the specified index.
		 */
		public native static XMLTree getAccount(int index);

		/**
		 * Convenience method for finding accounts.
		 *
		 * @param accountId the account id of the account in question.
		 * @return the account node associated with the given account id.
		 */
		public native static XMLTree findAccountById(String accountId);

		/**
		 * Convenience method for creating a new account descriptor without any parameters set.
		 *
		 * In case factory defaults are needed, use {@link #getAccountDefaults()}.
		 *
		 * @return The descriptor with no parameters set.
		 *
		 * @see #getAccountDefaults()
		 */
		public native static XMLTree getEmptyAccount();


		///////////////////////////////////////////////////////////////////////////////
		//
		// Account Configuration
		//
		///////////////////////////////////////////////////////////////////////////////


		/**
		 * Get the raw resource with factory defaults for account parameters.
		 *
		 * @return stream of the account defaults resource.
		 */
		public static SeekableResourceStream getAccountDefaults() throws IOException
		{
			// Opens the bundled raw resource on each call. It throws IOException if the stream
			// cannot be obtained.
			return SeekableResourceStream.getInstance(R.raw.account_defaults);
		}

		public native static boolean deleteAccount(String accountId);

		/**
		 * Check a (new or updated) account descriptor for validity.
		 *
		 * @param newAccount the new or updated account being validated.
		 * @param existingAccount the associated existing account.
		 * @return the string form of the validation error, or <code>null</code> for no errors.
		 */
		public native static String validateAccount(XMLTree newAccount, XMLTree existingAccount);

		public native static void saveAccount(XMLTree account);

		public native static void saveAccount(String accountId);

		public native static void moveAccount(int index, int offset);

		public native static int[] getEnabledAccounts();

		public native static boolean isAccountEnabled(String accountId);


		///////////////////////////////////////////////////////////////////////////////
		//
		// Registrar Interface: Default Account
		//
		///////////////////////////////////////////////////////////////////////////////


		/**
		 * Returns the default account id.
		 *
		 * @return default account id
		 */
		public native static String getDefaultAccountId();

		public native static void setDefaultAccountId(String accountId);


		///////////////////////////////////////////////////////////////////////////////
		//
		// Registrar Interface: Registration
		//
		///////////////////////////////////////////////////////////////////////////////

		public native static void unregisterAll();

		/** Update all accounts. */
		public native static void updateAll(boolean now);

		/** Get the registration state for the given account. */
		public native static RegistrationState getRegistrationState(String accountId);


		///////////////////////////////////////////////////////////////////////////////
		//
		// Registrar Interface: Balances
		//
		///////////////////////////////////////////////////////////////////////////////


		/** Get the balance for a given account. */
		public native static Balance.Record getBalance(String accountId);


		///////////////////////////////////////////////////////////////////////////////
		//
		// Network and Codecs
		//
		///////////////////////////////////////////////////////////////////////////////


		public static void networkParametersChanged(Network network)
		{
			// Instance2.Registration does not extend Instance.Registration, so this forwards the
			// base static method to make it reachable here.
			Instance.Registration.networkParametersChanged(network);
		}

		public native static CodecInfo[] getAllCodecs();
	}


	///////////////////////////////////////////////////////////////////////////////


	/** Softphone ringtone data configuration. */
	public static class Ringtones
	{
		/** Generated ringtone (sound must be in resources) */
		public static void registerGeneratedRingtone(int rawResourceId, String resExtension, String title, int ringLength, int pauseLength)
		{
			// The int resource id becomes its decimal string, e.g. 42 becomes "42". That is the
			// handle form the string overload documents.
			registerGeneratedRingtone(Integer.toString(rawResourceId), resExtension, title, ringLength, pauseLength);
		}

		/** Set default ringtone. */
		public static void setDefaultHandle(int rt)
		{
			// Uses the same decimal conversion, so an int id and its string form name the same
			// ringtone.
			setDefaultHandle(Integer.toString(rt));
		}

		public native static void save();

		/** Get all configured ringtone handles. */
		public native static void getRingtoneHandles(List<String> rt);

		/** Get the display title of a given ringtone. */
		public native static String getRingtoneTitle(String rt);

		/** Get the default ringtone identifier. */
		public native static String getDefaultHandle();

		/**
		 * Pair with stopRingtonePreview to end the preview.
		 */
		public native static boolean playRingtonePreview(String rt);

		public native static void stopRingtonePreview();

		/**
		 * Registers a ringtone generated at build time.
		 *
		 * @param rt handle of this ringtone (the raw resource id as a string).
		 * @param resExtension file extension of the resource.
		 * @param title display title of the ringtone.
		 * @param ringLength swing of the ringtone.
		 * @param pauseLength pause of the ringtone.
		 */
		public native static void registerGeneratedRingtone(String rt, String resExtension, String title, int ringLength, int pauseLength);

        /**
         * String overload that the int variant above forwards to.
         */
        public native static void setDefaultHandle(String rt);
	}


	///////////////////////////////////////////////////////////////////////////////
}
