/*
 * States of a call's timed recording, as returned by getRecordState.
 */
package cz.dorvezo.libsoftphone2;

public enum RecordState
{
	Initial,
	Recording,
	Paused
}
