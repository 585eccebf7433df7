/*
 * Holds a parsed dictionary as an ordered list of key/value pairs and offers typed lookups by key.
 * Entries are built in two steps, addKey then setValue. Each typed getter returns null when the
 * key is absent or its value has another type.
 */
package cz.dorvezo.forms.data;

import java.util.ArrayList;
import java.util.List;

public class FormElement extends Value {

	public List<KeyValue> mAttrs;
	public FormElement() {
		mAttrs = new ArrayList<KeyValue>();
	}
	
	/**
	 * Appends an entry with no value yet, which a later setValue fills in.
	 */
	public void addKey(String key) {
		mAttrs.add(new KeyValue(key,null));
	}
	public void setValue(Value value) {
		// Sets the value of the most recently added entry, so it must follow addKey; on an empty
		// list get(-1) throws.
		mAttrs.get(mAttrs.size() - 1).mValue = value;
	}
	
	public List<String> getArrayStringValue(String key) {
		Value v = getValue(key);
		return v != null && v instanceof ArrayString ? ((ArrayString)v).mElements : null;
	}
	public String getStringValue(String key) {
		Value v = getValue(key);
		return v != null && v instanceof StringValue ? ((StringValue)v).mString : null;		
	}
	public Integer getIntValue(String key) {
		Value v = getValue(key);
		return v != null && v instanceof IntValue ? (new Integer(((IntValue)v).mInt)) : null;				
	}
	/**
	 * Null unless the value is a TrueValue or a FalseValue.
	 */
	public Boolean getBooleanValue(String key) {
		Boolean b = null;
		Value v = getValue(key);
		if (v != null) {
			if(v instanceof TrueValue)
				b = new Boolean(true);
			else if(v instanceof FalseValue)
				b = new Boolean(false);
		}
		return b;
	}
	public boolean getBooleanValueDefault(String key, boolean def) {
		Boolean value = getBooleanValue(key);
		return value != null ? (value.booleanValue()) : def;
	}
	public Value getValue(String key) {
		// Linear scan in insertion order, so with duplicate keys the first entry wins.
		for(int i = 0; i < mAttrs.size(); i++) {
			KeyValue kv = mAttrs.get(i);
			if(kv.mKey.equals(key))
				return kv.mValue;
		}
		return null;
	}
}
