// Stand-in for the push-messaging service: hands each delivered message to the app's one receiver; no network.
package push

object PushService {
    fun interface Receiver {
        fun onMessageReceived(data: Map<String, String>)
    }

    private var receiver: Receiver? = null

    fun register(receiver: Receiver) {
        this.receiver = receiver
    }

    fun deliver(data: Map<String, String>) {
        receiver?.onMessageReceived(data)
    }
}
