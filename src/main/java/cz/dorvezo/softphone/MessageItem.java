package cz.dorvezo.softphone;

import cz.dorvezo.libsoftphoneEx.SMS;

/**
 * Pairs an SMS message with a number. Both fields start null.
 */
class MessageItem {
    public SMS.Message mMessage = null;
    public String mNumber = null;
}
