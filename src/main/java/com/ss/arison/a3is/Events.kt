/*
 * Two empty event classes whose type alone is the message.
 */
package com.ss.arison.a3is

class StartOriginalTutorialEvent

class StartStoreGuideEvent
