/*
 * Lets a call screen report which call controls apply, with one flag set for a call state and its
 * list of calls and another for a group call.
 */
package cz.dorvezo.softphone;

import cz.dorvezo.libsoftphone.CallState;

import java.util.List;

interface IWhitelabelCallActivity {

	/**
	 * Plain flag holder; each field marks whether the control of that name applies.
	 */
	public static class CallStateFunctions {

		public boolean ignore;
		public boolean answer;

		public boolean reject;
		public boolean hangup;
		public boolean record;

		public boolean mute;
		public boolean speaker;
		public boolean keypad;

		public boolean forward;
		public boolean switchbutton;
		public boolean transfer;

		public boolean group;
		public boolean retry;
		public boolean main;

		public boolean workspace;

		public boolean close;
		public boolean hold;
	}

	CallStateFunctions getCallStateFunctions(CallState state, List<?> calls);

	CallStateFunctions getGroupStateFunctions();
}

/* vim:set ts=4 sw=4 et cin: */
