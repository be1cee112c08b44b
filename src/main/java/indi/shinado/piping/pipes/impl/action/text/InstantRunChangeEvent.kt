/*
 * An empty marker event; only its type carries meaning.
 */
package indi.shinado.piping.pipes.impl.action.text

class InstantRunChangeEvent
