/*
 * Matches LLM replies to the requests waiting for them, keyed by request ID. `request` registers a
 * pending entry, sends the request, and blocks until `receive` completes that entry, the wait
 * times out, or `disconnected` fails it. At most 8 requests may wait at once. An entry is removed
 * when its wait ends. If no reply was received, a cancel message with the same IDs is sent.
 */
package com.cyvonor.ChatterGames;

import com.cyvonor.Messages.ClientLlmRequest;
import com.cyvonor.Messages.ServerLlmReply;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

final class LocalLlmRequests {
  /**
   * In-flight entries keyed by request ID, written by `request` and read or removed by `receive`
   * and `disconnected`.
   */
  private final ConcurrentHashMap<String, Pending> pending = new ConcurrentHashMap<>();

  private static final class Pending {
    final Object connection;
    final String context;
    final CompletableFuture<ServerLlmReply> reply = new CompletableFuture<>();
    Pending(final Object connection, final String context) { this.connection = connection; this.context = context; }
  }

  ServerLlmReply request(final Object connection, final ClientLlmRequest request, final int timeoutSeconds,
                         final Consumer<ClientLlmRequest> send) throws Exception {
    Pending entry = new Pending(connection, request.contextId);
    // Locking the map makes the size check and insert atomic among concurrent `request` calls. A
    // duplicate request ID is rejected with the same exception as a full table.
    synchronized(pending) { if(pending.size() >= 8 || pending.putIfAbsent(request.requestId, entry) != null) throw new IllegalStateException("Too many pending companion requests"); } boolean received = false;
    try {
      send.accept(request);
      // The timeout is clamped to 1–120 s, so 0 waits 1 s and 300 waits 120 s.
      final ServerLlmReply reply = entry.reply.get(Math.max(1, Math.min(120, timeoutSeconds)), TimeUnit.SECONDS);
      received = true;
      return reply;
    } finally {
      pending.remove(request.requestId, entry);
      // Runs after a timeout, a send failure, or a disconnect. A runtime failure while sending the
      // cancel is ignored so the original outcome propagates.
      if(!received) { final ClientLlmRequest cancel = new ClientLlmRequest(); cancel.requestId = request.requestId; cancel.contextId = request.contextId; cancel.cancel = true; try { send.accept(cancel); } catch(final RuntimeException ignored) { /* receiver cancellation is best-effort */ } }
    }
  }

  void receive(final Object connection, final ServerLlmReply reply) {
    if(reply == null || reply.requestId == null) return; final Pending entry = pending.get(reply.requestId);
    // A reply is accepted only from the same connection object and with a matching context ID.
    // Otherwise it is dropped.
    if(entry != null && entry.connection == connection && entry.context.equals(reply.contextId)) entry.reply.complete(reply);
  }

  void disconnected(final Object connection) {
    // Every wait on the closed connection fails at once instead of running to its timeout.
    pending.forEach((id, entry) -> { if(entry.connection == connection) { pending.remove(id, entry); entry.reply.completeExceptionally(new IllegalStateException("Game connection closed")); } });
  }

  int size() { return pending.size(); }
}
