package cz.dorvezo.host;

import cz.dorvezo.libsoftphoneEx.SMS;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/**
 * Stand-in for the native engine behind {@link cz.dorvezo.libsoftphoneEx.SMS.FetchResult}: the engine can't be had here, so this
 * Robolectric shadow does its work in Java. It holds the messages a fetch found, in the fetch's order.
 */
@Implements(SMS.FetchResult.class)
public class ShadowSMSFetchResult
{
	private List<SMS.Message> mMessages;

	/** A result of the messages, made as the engine makes one (its constructor is private). */
	static SMS.FetchResult of(List<SMS.Message> messages)
	{
		SMS.FetchResult result = ReflectionHelpers.callConstructor(SMS.FetchResult.class);
		ShadowSMSFetchResult shadow = Shadow.extract(result);
		shadow.mMessages = messages;
		return result;
	}

	@Implementation
	protected int getFetchedCount()
	{
		return mMessages.size();
	}

	@Implementation
	protected SMS.Message getMessage(int index)
	{
		return mMessages.get(index);
	}
}
