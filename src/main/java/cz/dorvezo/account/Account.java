/*
 * Declares only public string constants and holds no state or methods. Each constant is either a
 * setting name (for example "username", "codecOrder", "ptime") or a fixed value that such a
 * setting can hold (for example "on", "0", "1", "tls").
 */
package cz.dorvezo.account;

public class Account
{
  public static final String CORE = "core";
  public static final String TEMP_INCOMINGMODE = "temp_incomingMode";

  public final static String TITLE="title";
  public final static String HOST = "host";
  public final static String PROXY = "proxy";
  public final static String ON = "on";
  public final static String DTMF_ORDER = "dtmfOrder";
  /**
   * A single comma-separated string of three entries, not an array.
   */
  public final static String ALL_DTMF = "rfc2833,info,audio";
  public final static String DISABLED_DTMF_ORDER = "disabledDtmfOrder";
  public final static String SDESOUTGOING = "sdesOutgoing";
  public final static String SDESINCOMING = "sdesIncoming";
  public final static String ZRTPOUTGOING = "zrtpOutgoing";
  public final static String ZRTPINCOMING = "zrtpIncoming";
  public final static String CODECORDER = "codecOrder";
  /**
   * The 3G constants pair with the constant of the same stem without the suffix: codecOrder and
   * codecOrder3G, ptime and ptime3G, and so on.
   */
  public final static String CODECORDER3G = "codecOrder3G";
  public final static String DISABLED_CODEC_ORDER = "disabledCodecOrder";
  public final static String DISABLED_CODEC_ORDER_3G = "disabledCodecOrder3G";
  public static final String ID = "id";
  public static final String USERNAME = "username";
  public static final String AUTHUSERNAME = "authUsername";
  public static final String PASSWORD = "password";
  public static final String NATTRAVERSAL = "natTraversal";
  public static final String FORWARDINGNUMBER = "forwardingNumber";
  public static final String VOICEMAILNUMBER = "voiceMailNumber";
  public static final String INCOMINGDISABLED = "incomingDisabled";
  public final static String STUN = "STUN";
  public final static String STUNUSERNAME = "STUNUsername";
  public final static String TRANSPORT = "transport";
  public final static String TLS = "tls";
  /**
   * Includes the trailing colon, unlike the bare "tls" value above.
   */
  public final static String TLS_PLUS_SIP = "tls+sip:";
  public final static String TEMPLATE = "template";
  public final static String TYPE = "type";
  public final static String GV = "gv";
  public final static String GSM= "gsm";
  /**
   * These are the text forms of zero and one, not numeric values.
   */
  public final static String ZERO = "0";
  public final static String ONE = "1";
  public final static String PTIME="ptime";
  public final static String PTIME3G="ptime3G";
  public final static String FORCEPTIME="forcePtime";
  public final static String FORCEPTIME3G="forcePtime3G";
  public final static String HONORTHEIRCODECLISTWIFI="honorTheirCodecListWiFi";
  public final static String HONORTHEIRCODECLIST3G="honorTheirCodecList3G";
}
