/*
 * Two empty marker events, for notification changes and for notification lifecycle.
 */
package indi.shinado.piping.feed

class NotificationEvent

class NotificationLifecycleEvent
