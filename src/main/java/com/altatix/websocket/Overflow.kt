package com.altatix.websocket

/** What an outbox does when it goes over the limits of its [OutboxPolicy]. */
enum class Overflow {
    /**
     * Both the OutboxPolicy constructor default and create use this.
     */
    CLOSE,

    DROP_OLDEST,
}
