package cz.dorvezo.softphone;

import cz.dorvezo.libsoftphoneEx.SMS;

/**
 * Pairs an SMS message with the title of the account it went through. Both fields start null.
 */
class MessageItem {
    public SMS.Message mMessage = null;
    public String mAccountTitle = null;
}
