/*
 * Pairs a dictionary key with its value, which stays null until set.
 */
package cz.dorvezo.forms.data;

public class KeyValue {
	public String mKey;
	public Value mValue;
	
	public KeyValue(String key, Value value) {
		mKey = key;
		mValue = value;
	}
}
