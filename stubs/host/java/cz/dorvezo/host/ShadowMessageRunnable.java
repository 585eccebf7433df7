package cz.dorvezo.host;

import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native engine behind {@link cz.dorvezo.ali.MessageRunnable}: the engine can't be had here, so this
 * Robolectric shadow does its work in Java.
 */
@Implements(cz.dorvezo.ali.MessageRunnable.class)
public class ShadowMessageRunnable
{
}
