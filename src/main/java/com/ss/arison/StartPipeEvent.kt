/*
 * Event object that carries one script string.
 */
package com.ss.arison

class StartPipeEvent(val script: String)
