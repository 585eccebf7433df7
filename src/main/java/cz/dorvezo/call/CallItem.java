/*
 * Lets the adapter treat a single call and a group alike.
 */
package cz.dorvezo.call;

public interface CallItem {
	boolean isGroup();

	Group group();

	Call call();
}
