/*
 * An event asking for a restart, with an action code and an optional preview and method.
 */
package indi.shinado.piping.config

class RestartEvent(val action: Int, val preview: String? = null, val method: String? = null) {
    companion object {
        const val ACTION_APPLY_THEME = 1
        const val TUTORIAL = 2
    }
}
