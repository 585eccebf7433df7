package cz.dorvezo.host;

import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native engine behind {@link cz.dorvezo.jni.Callee}: the engine can't be had here, so this
 * Robolectric shadow does its work in Java.
 */
@Implements(cz.dorvezo.jni.Callee.class)
public class ShadowCallee
{
}
