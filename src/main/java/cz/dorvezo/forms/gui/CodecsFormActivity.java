/*
 * Form screen whose priority lists offer every codec the registration reports. Each codec's
 * payload number becomes a key, and its display name at the same index becomes the value; both
 * lists are cleared first.
 */
package cz.dorvezo.forms.gui;

import cz.dorvezo.forms.data.FormElement;
import cz.dorvezo.libsoftphone2.CodecInfo;
import cz.dorvezo.libsoftphoneEx.InstanceEx;

import java.util.List;

public class CodecsFormActivity extends FormActivityBase {

	@Override
	protected void fillPriorityLists(List<String> possibleKeys, List<String> possibleValues, FormElement p) {
		CodecInfo[] allCodecs = InstanceEx.Registration.getAllCodecs();
		possibleKeys.clear();
		possibleValues.clear();
		for (int i=0; i<allCodecs.length; i++) {
			possibleKeys.add(allCodecs[i].payloadNumber);
			possibleValues.add(allCodecs[i].displayName);
		}
	}	
}
