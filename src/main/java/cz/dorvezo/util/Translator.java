/*
 * Lazily built singleton that maps English source texts to translated string resources. The
 * constructor resolves every src_ resource to its text, uses that as a key and stores the resource
 * id at the same position in the second array. translate returns the translated resource for a
 * known text and the text itself otherwise. init must run before translate, and putExtras only
 * takes effect after init.
 */
package cz.dorvezo.util;

import android.content.Context;
import android.content.res.Resources;

import cz.dorvezo.settings.Settings;
import cz.dorvezo.softphone.R;

import java.util.HashMap;
import java.util.Map;

/**
 * 
 * Maps hardcoded source strings to their translated string resources.
 *
 */
public class Translator {
	/**
	 * Stays null until init; translate dereferences it without a check.
	 */
	private static Translator translator = null;
	private Resources mResources;
	private Map<String, Integer> mTranslateMap;
	
    /**
     * Paired by position with mTranslatedIds: entry i here is translated by entry i there, so both
     * arrays must be edited together.
     */
    private int mOriginalIds[] = {
            R.string.src_enter_sip_details,
            R.string.src_title,
            R.string.src_username,
            R.string.src_password,
            R.string.src_domain,
            R.string.src_display_name,
            R.string.src_incoming_cals,
            R.string.src_on,
            R.string.src_off,
            R.string.src_advanced_settings,
            R.string.src_dtmf_mode,
            R.string.src_discover_global_ip,
            R.string.src_auth_username,
            R.string.src_caller_id,
            R.string.src_codecs_for_wifi,
            R.string.src_codecs_for_3g,
            R.string.src_when_empty_stun,
            R.string.src_stun_server,
            R.string.src_proxy,
            R.string.src_proxy_port,
            R.string.src_transport_protocol,
            R.string.src_the_listening_port,
            R.string.src_sip_port,
            R.string.src_the_port_range,
            R.string.src_rtp_port_start,
            R.string.src_rtp_port_end,
            R.string.src_the_listening_port_leave,
            R.string.src_registration_period,
            R.string.src_expires,
            R.string.src_send_keepalive_packets,
            R.string.src_send_keepalives,
            R.string.src_enabled_dtmf_modes,
            R.string.src_disabled_dtmf_modes,
            R.string.src_move_the_dtmf,
            R.string.src_when_turned_on,
            R.string.src_send_all_enabled,
            R.string.src_enabled_codecs,
            R.string.src_disabled_codecs,
            R.string.src_move_thecodecs,
            R.string.src_higher_packet_times,
            R.string.src_packet_time,
            R.string.src_force_packet_time,
            R.string.src_sip_listening_port,
            R.string.src_login_string,
            R.string.src_coupons,
            R.string.src_user_id,
            R.string.src_honor_remote_codecs,
            R.string.src_honor_remote_codecs_long,
            R.string.src_please_insert_user_id,
            R.string.src_please_insert_password,
            R.string.src_please_insert_domain,
            R.string.src_please_fill_all,
            R.string.src_john_doe,
            R.string.src_user_name,
    };
    
    private int mTranslatedIds[] = {
            R.string.enter_sip_details,
            R.string.title,
            R.string.username,
            R.string.password,
            R.string.domain,
            R.string.display_name,
            R.string.incoming_cals,
            R.string.on,
            R.string.off,
            R.string.advanced_settings,
            R.string.dtmf_mode,
            R.string.discover_global_ip,
            R.string.auth_username,
            R.string.caller_id,
            R.string.codecs_for_wifi,
            R.string.codecs_for_3g,
            R.string.when_empty_stun,
            R.string.stun_server,
            R.string.proxy,
            R.string.proxy_port,
            R.string.transport_protocol,
            R.string.the_listening_port,
            R.string.sip_port,
            R.string.the_port_range,
            R.string.rtp_port_start,
            R.string.rtp_port_end,
            R.string.the_listening_port_leave,
            R.string.registration_period,
            R.string.expires,
            R.string.send_keepalive_packets,
            R.string.send_keepalives,
            R.string.enabled_dtmf_modes,
            R.string.disabled_dtmf_modes,
            R.string.move_the_dtmf,
            R.string.when_turned_on,
            R.string.send_all_enabled,
            R.string.enabled_codecs,
            R.string.disabled_codecs,
            R.string.move_thecodecs,
            R.string.higher_packet_times,
            R.string.packet_time,
            R.string.force_packet_time,
            R.string.sip_listening_port,
            R.string.login_string,
            R.string.coupons,
            R.string.user_id,
            R.string.honor_remote_codecs,
            R.string.honor_remote_codecs_long,
            R.string.please_insert_user_id,
            R.string.please_insert_password,
            R.string.please_insert_domain,
            R.string.please_fill_all,
            R.string.src_john_doe,
            R.string.src_user_name,
    };
    
	private Translator(Context context) {
        // A length mismatch fails at init instead of mapping texts to the wrong resources; equal
        // lengths do not prove the order is right.
        if(mTranslatedIds.length != mOriginalIds.length){
            throw new RuntimeException("mTranslatedIds.length != mOriginalIds.length");            
        }
		mTranslateMap = new HashMap<String, Integer>();
		mResources = context.getResources();
		   
        for (int i=0; i <mTranslatedIds.length; i++) {
            // Keys are the texts these resources resolve to at construction; when two source
            // resources share a text, the later index wins.
            mTranslateMap.put( mResources.getString(mOriginalIds[i]),
        			new Integer(mTranslatedIds[i]) );
        }        
	}
	
	/**
	 * Add extra strings for translation
	 */
	public static void putExtras() {
		if (translator != null) {
			// Reads Settings.extraStringKeys and Settings.extraStrings as parallel arrays; a text
			// already in the map gets its translation replaced.
			for (int i=0; i<Settings.extraStringKeys.length; i++) {
				translator.mTranslateMap.put(translator.mResources.getString(Settings.extraStringKeys[i]), 
						new Integer(Settings.extraStrings[i]));
			}
		}
	}

	/**
	 * Translate private method.
	 * Translates a hardcoded source string to its string resource.
	 * @param original English language original string
	 * @return translated string if exist	 
	 */
	private String translatePrivate(String original) {
		String result = null;
		Integer id = mTranslateMap.get(original);
		if (id != null) {
			// Uses the format-argument overload: a translated resource with a format specifier
			// receives the original text as its argument, and one without is returned as written.
			result = mResources.getString(id.intValue(), original);
		} else {
			// Text with no entry, such as one never listed in the src_ resources, comes back
			// unchanged.
			result = original;
		}
		
		return result;		
	}

	/**
	 * Initialize converter
	 * @param context the context needed for initialisation
	 */
	public static void init(Context context) {
		// Only the first call builds the map; later calls, even with another context, keep the
		// existing instance and its Resources.
		if (translator == null)
			translator = new Translator(context);
	}
	
	/**
	 * Translates a hardcoded source string to its string resource.
	 * @param original English language original string
	 * @return translated string if exist
	 * @see #translatePrivate
	 */
	public static String translate(String original) {
		return translator.translatePrivate(original);
	}
}
