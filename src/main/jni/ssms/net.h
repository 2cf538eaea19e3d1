/*
 * The engine's client of the app's server (for now its stand-in, stubs/server/SsmsServer.java,
 * whose top comment defines the protocol: the request verbs, their replies and the events).
 * One connection per process; every function is thread-safe.
 *
 * Lines: "<id> <verb> <args>" out, "<id> ok|err ..." back, "* <n> <event> <args>" pushed.
 * Arguments are percent-encoded (net_enc), "-" means null, numbers are plain.
 */
#ifndef SSMS_NET_H
#define SSMS_NET_H

#include <stddef.h>

/* The protocol version this client speaks; sent by net_connect. */
#define NET_PROTOCOL_VERSION 1
/* Default wait for a reply, in milliseconds. */
#define NET_TIMEOUT 15000

/* Ends the argument list of net_call. */
extern const char net_end[];
#define NET_END net_end

/* Remembers the server's address "host:port" (the Java system property ssms.server, which the
 * JNI code reads and passes in) and the event callback. Does not connect. on_event runs on this
 * client's reader thread, which ends with its connection (so hand the line to the engine's own
 * thread, or attach for JNI calls and detach before returning), with each pushed line minus its
 * "* " ("<n> <event> <args>"); the line is freed after it returns, so copy what you keep.
 * When the server or the network ends the connection (not after net_close), on_event gets
 * "0 closed", made up by this client. on_event must not call net_connect, net_call or
 * net_request (they would wait for the reader itself and fail); net_post is fine.
 * Returns 0, or -1 if hostport is not "host:port" ("[v6addr]:port" is fine too). */
int net_init(const char *hostport, void (*on_event)(const char *line, void *arg), void *arg);

/* Connects unless connected, then sends "version NET_PROTOCOL_VERSION". Returns 0 when connected
 * and the version is accepted; 1 when the server refuses the version (*err, if err is not NULL,
 * is set to the malloc'd reply "protocol_incompatible <message> <url>"; the connection stays, and
 * every request on it gets that error); -1 when it can't connect. Already connected: returns 0. */
int net_connect(char **err);

/* Drops the connection (on_event gets "0 closed"); pending requests fail with -1. */
void net_close(void);

/* 1 while connected, else 0. */
int net_connected(void);

/* Sends the request "<verb> <args>" (line without id, args already encoded) and waits up to
 * timeout_ms for its reply. Returns 0 for "ok", 1 for "err", -1 for no connection, timeout or
 * when called on the reader thread. On 0 and 1, *reply (if reply is not NULL) is set to the
 * malloc'd rest of the reply after "ok " / "err " (for err it starts with the reason); free it. */
int net_request(const char *line, int timeout_ms, char **reply);

/* Like net_request, with the verb and then plain C strings, each encoded here (NULL sends "-"),
 * ended by NET_END: net_call(&r, NET_TIMEOUT, "login", phone, password, NET_END). */
int net_call(char **reply, int timeout_ms, const char *verb, ...);

/* Sends the request line without waiting; its reply is dropped (for "ack <n>" from on_event).
 * Returns 0 if sent, -1 if not connected. */
int net_post(const char *line);

/* The encoded argument for len bytes of data (binary allowed), malloc'd. */
char *net_enc_bytes(const void *data, size_t len);

/* The encoded argument for a C string, malloc'd; NULL gives "-". */
char *net_enc(const char *s);

/* Splits a line in place at each space into at most max fields (the last one keeps the rest of
 * the line when there are more); returns the count. The fields are still encoded. */
int net_split(char *line, char **fields, int max);

/* Decodes one field in place (NUL-terminated after) and returns its length in bytes, which
 * counts for binary data holding NUL bytes. Check net_is_null(field) before decoding. */
size_t net_dec(char *field);

/* 1 if the (still encoded) field means null ("-"), else 0. */
int net_is_null(const char *field);

#endif
