/*
 * A marker class with no fields; only its type carries meaning.
 */
package indi.shinado.piping.account

class LoginRequestEvent
