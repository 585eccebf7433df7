/*
 * Four hold states: None, Active, Pending and Held.
 */
package cz.dorvezo.libsoftphone;

public enum HoldState
{
    None, Active, Pending, Held;
}
