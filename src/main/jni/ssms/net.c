/*
 * The engine's client of the app's server: one TCP connection, a reader thread that hands
 * replies to the waiting callers and pushed events to a callback. See net.h; the protocol is
 * written down at the top of stubs/server/SsmsServer.java.
 */
#define _GNU_SOURCE
#include "net.h"

#include <errno.h>
#include <netdb.h>
#include <netinet/in.h>
#include <netinet/tcp.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <time.h>
#include <unistd.h>

const char net_end[] = "";

struct waiter {
    long id;
    int rc;        /* 2 while waiting, then 0 ok, 1 err, -1 failed */
    char *reply;
    struct waiter *next;
};

static char host[256], port[16];
static void (*on_event)(const char *line, void *arg);
static void *event_arg;

static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;  /* fd, gen, ids, waiters, refused */
static pthread_mutex_t wmu = PTHREAD_MUTEX_INITIALIZER; /* writes, and closing the socket */
static pthread_mutex_t cmu = PTHREAD_MUTEX_INITIALIZER; /* net_connect */
static pthread_cond_t cv;
static pthread_once_t once = PTHREAD_ONCE_INIT;
static int fd = -1;
static unsigned gen;
static long next_id;
static struct waiter *waiters;
static char *refused;
static __thread int on_reader;

static void init_cv(void)
{
    pthread_condattr_t a;
    pthread_condattr_init(&a);
    pthread_condattr_setclock(&a, CLOCK_MONOTONIC);
    pthread_cond_init(&cv, &a);
    pthread_condattr_destroy(&a);
}

int net_init(const char *hostport, void (*cb)(const char *line, void *arg), void *arg)
{
    const char *colon = hostport ? strrchr(hostport, ':') : NULL;
    size_t n = colon ? (size_t)(colon - hostport) : 0;
    if (!colon || n == 0 || n >= sizeof host || !colon[1] || strlen(colon + 1) >= sizeof port)
        return -1;
    pthread_once(&once, init_cv);
    pthread_mutex_lock(&mu);
    if (hostport[0] == '[' && colon[-1] == ']') { /* "[::1]:port" */
        hostport++;
        n -= 2;
    }
    memcpy(host, hostport, n);
    host[n] = 0;
    strcpy(port, colon + 1);
    on_event = cb;
    event_arg = arg;
    pthread_mutex_unlock(&mu);
    return 0;
}

/* With mu held: the current connection is over; wake every waiter. */
static void teardown(void)
{
    struct waiter *w;
    fd = -1;
    for (w = waiters; w; w = w->next)
        w->rc = -1;
    waiters = NULL;
    free(refused);
    refused = NULL;
    pthread_cond_broadcast(&cv);
}

static void *reader(void *p)
{
    int s = (int)(long)p;
    size_t cap = 65536, len = 0;
    char *buf = malloc(cap);
    int mine;

    on_reader = 1;
    while (buf) {
        char *nl;
        ssize_t r;
        if (len == cap) {
            char *b = realloc(buf, cap * 2);
            if (!b)
                break;
            buf = b;
            cap *= 2;
        }
        r = recv(s, buf + len, cap - len, 0);
        if (r < 0 && errno == EINTR)
            continue;
        if (r <= 0)
            break;
        len += (size_t)r;
        while ((nl = memchr(buf, '\n', len)) != NULL) {
            size_t used = (size_t)(nl - buf) + 1;
            *nl = 0;
            if (buf[0] == '*' && buf[1] == ' ') {
                if (on_event)
                    on_event(buf + 2, event_arg);
            } else {
                char *sp = strchr(buf, ' ');
                long id = strtol(buf, NULL, 10);
                int rc = sp && !strncmp(sp + 1, "ok", 2) ? 0 : 1;
                char *rest = sp ? sp + 1 + (rc ? 3 : 2) : "";
                struct waiter *w;
                if (rest > nl)
                    rest = nl;
                if (*rest == ' ')
                    rest++;
                pthread_mutex_lock(&mu);
                for (w = waiters; w && w->id != id; w = w->next)
                    ;
                if (w && w->rc == 2) {
                    w->reply = strdup(rest);
                    w->rc = rc;
                    pthread_cond_broadcast(&cv);
                }
                pthread_mutex_unlock(&mu);
            }
            memmove(buf, buf + used, len - used);
            len -= used;
        }
    }
    free(buf);
    pthread_mutex_lock(&mu);
    mine = fd == s; /* s stays open until below, so no later connection has its number */
    if (mine)
        teardown();
    pthread_mutex_unlock(&mu);
    pthread_mutex_lock(&wmu);
    close(s);
    pthread_mutex_unlock(&wmu);
    if (mine && on_event)
        on_event("0 closed", event_arg);
    return NULL;
}

static int dial(void)
{
    struct addrinfo hints, *res, *ai;
    struct timeval tv = {10, 0};
    int s = -1, one = 1;
    memset(&hints, 0, sizeof hints);
    hints.ai_family = AF_UNSPEC;
    hints.ai_socktype = SOCK_STREAM;
    if (!host[0] || getaddrinfo(host, port, &hints, &res) != 0)
        return -1;
    for (ai = res; ai; ai = ai->ai_next) {
        s = socket(ai->ai_family, ai->ai_socktype | SOCK_CLOEXEC, ai->ai_protocol);
        if (s < 0)
            continue;
        setsockopt(s, SOL_SOCKET, SO_SNDTIMEO, &tv, sizeof tv); /* bounds connect and writes */
        setsockopt(s, IPPROTO_TCP, TCP_NODELAY, &one, sizeof one);
        if (connect(s, ai->ai_addr, ai->ai_addrlen) == 0)
            break;
        close(s);
        s = -1;
    }
    freeaddrinfo(res);
    return s;
}

int net_connect(char **err)
{
    int rc, s;
    pthread_t t;
    char *reply = NULL, line[32];

    if (err)
        *err = NULL;
    pthread_once(&once, init_cv);
    pthread_mutex_lock(&cmu);
    pthread_mutex_lock(&mu);
    if (fd >= 0) {
        rc = refused ? 1 : 0;
        if (refused && err)
            *err = strdup(refused);
        pthread_mutex_unlock(&mu);
        pthread_mutex_unlock(&cmu);
        return rc;
    }
    pthread_mutex_unlock(&mu);
    s = dial();
    if (s < 0) {
        pthread_mutex_unlock(&cmu);
        return -1;
    }
    pthread_mutex_lock(&mu);
    fd = s;
    gen++;
    pthread_mutex_unlock(&mu);
    if (pthread_create(&t, NULL, reader, (void *)(long)s) != 0) {
        net_close();
        pthread_mutex_lock(&wmu);
        close(s);
        pthread_mutex_unlock(&wmu);
        pthread_mutex_unlock(&cmu);
        return -1;
    }
    pthread_detach(t);
    snprintf(line, sizeof line, "version %d", NET_PROTOCOL_VERSION);
    rc = net_request(line, NET_TIMEOUT, &reply);
    if (rc == 1) {
        pthread_mutex_lock(&mu);
        if (fd == s && !refused)
            refused = strdup(reply);
        pthread_mutex_unlock(&mu);
        if (err)
            *err = reply;
        else
            free(reply);
    } else {
        free(reply);
        if (rc < 0)
            net_close();
    }
    pthread_mutex_unlock(&cmu);
    return rc;
}

void net_close(void)
{
    pthread_mutex_lock(&mu);
    if (fd >= 0) {
        shutdown(fd, SHUT_RDWR); /* the reader sees the end and closes it */
        teardown();
    }
    pthread_mutex_unlock(&mu);
}

int net_connected(void)
{
    int c;
    pthread_mutex_lock(&mu);
    c = fd >= 0;
    pthread_mutex_unlock(&mu);
    return c;
}

/* Writes "<id> <line>\n" to the connection s of generation g, unless it has ended since. */
static int send_line(long id, const char *line, int s, unsigned g)
{
    size_t n = strlen(line), off = 0;
    char *buf = malloc(n + 24);
    int ok;
    if (!buf)
        return -1;
    n = (size_t)sprintf(buf, "%ld %s\n", id, line);
    pthread_mutex_lock(&wmu);
    pthread_mutex_lock(&mu);
    ok = fd == s && gen == g;
    pthread_mutex_unlock(&mu);
    while (ok && off < n) {
        ssize_t r = send(s, buf + off, n - off, MSG_NOSIGNAL);
        if (r < 0 && errno == EINTR)
            continue;
        if (r <= 0)
            ok = 0;
        else
            off += (size_t)r;
    }
    pthread_mutex_unlock(&wmu);
    free(buf);
    if (!ok && off > 0)
        net_close(); /* a line cut short spoils the connection */
    return ok ? 0 : -1;
}

int net_request(const char *line, int timeout_ms, char **reply)
{
    struct waiter w, **pp;
    struct timespec until;
    int s, rc = 0;
    unsigned g;

    if (reply)
        *reply = NULL;
    if (on_reader)
        return -1;
    pthread_once(&once, init_cv);
    clock_gettime(CLOCK_MONOTONIC, &until);
    until.tv_sec += timeout_ms / 1000;
    until.tv_nsec += (long)(timeout_ms % 1000) * 1000000L;
    if (until.tv_nsec >= 1000000000L) {
        until.tv_sec++;
        until.tv_nsec -= 1000000000L;
    }
    pthread_mutex_lock(&mu);
    if (fd < 0) {
        pthread_mutex_unlock(&mu);
        return -1;
    }
    w.id = ++next_id;
    w.rc = 2;
    w.reply = NULL;
    w.next = waiters;
    waiters = &w;
    s = fd;
    g = gen;
    pthread_mutex_unlock(&mu);

    if (send_line(w.id, line, s, g) < 0) {
        pthread_mutex_lock(&mu);
        if (w.rc == 2)
            w.rc = -1;
    } else {
        pthread_mutex_lock(&mu);
        while (w.rc == 2 && rc != ETIMEDOUT)
            rc = pthread_cond_timedwait(&cv, &mu, &until);
        if (w.rc == 2)
            w.rc = -1;
    }
    for (pp = &waiters; *pp; pp = &(*pp)->next)
        if (*pp == &w) {
            *pp = w.next;
            break;
        }
    pthread_mutex_unlock(&mu);
    if (reply)
        *reply = w.reply;
    else
        free(w.reply);
    return w.rc;
}

int net_call(char **reply, int timeout_ms, const char *verb, ...)
{
    va_list ap;
    const char *a;
    size_t n = strlen(verb) + 1;
    char *line, *p;
    int rc;

    va_start(ap, verb);
    while ((a = va_arg(ap, const char *)) != net_end)
        n += (a ? 3 * strlen(a) : 1) + 1;
    va_end(ap);
    line = malloc(n);
    if (!line) {
        if (reply)
            *reply = NULL;
        return -1;
    }
    p = stpcpy(line, verb);
    va_start(ap, verb);
    while ((a = va_arg(ap, const char *)) != net_end) {
        char *e = net_enc(a);
        if (!e)
            break;
        *p++ = ' ';
        p = stpcpy(p, e);
        free(e);
    }
    va_end(ap);
    rc = net_request(line, timeout_ms, reply);
    free(line);
    return rc;
}

int net_post(const char *line)
{
    int s;
    unsigned g;
    long id;
    pthread_mutex_lock(&mu);
    s = fd;
    g = gen;
    id = ++next_id;
    pthread_mutex_unlock(&mu);
    return s < 0 ? -1 : send_line(id, line, s, g);
}

char *net_enc_bytes(const void *data, size_t len)
{
    static const char hex[] = "0123456789ABCDEF";
    const unsigned char *d = data;
    char *out = malloc(3 * len + 1), *p = out;
    size_t i;
    if (!out)
        return NULL;
    if (len == 1 && d[0] == '-')
        return strcpy(out, "%2D");
    for (i = 0; i < len; i++) {
        unsigned c = d[i];
        if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '-' || c == '.' || c == '_' || c == '~') {
            *p++ = (char)c;
        } else {
            *p++ = '%';
            *p++ = hex[c >> 4];
            *p++ = hex[c & 15];
        }
    }
    *p = 0;
    return out;
}

char *net_enc(const char *s)
{
    return s ? net_enc_bytes(s, strlen(s)) : strdup("-");
}

int net_split(char *line, char **fields, int max)
{
    int n = 0;
    if (max <= 0)
        return 0;
    fields[n++] = line;
    while (n < max && (line = strchr(line, ' ')) != NULL) {
        *line++ = 0;
        fields[n++] = line;
    }
    return n;
}

static int hexval(char c)
{
    return c >= '0' && c <= '9' ? c - '0' : c >= 'A' && c <= 'F' ? c - 'A' + 10 : c >= 'a' && c <= 'f' ? c - 'a' + 10 : -1;
}

size_t net_dec(char *field)
{
    char *r = field, *w = field;
    while (*r) {
        if (r[0] == '%' && hexval(r[1]) >= 0 && hexval(r[2]) >= 0) {
            *w++ = (char)(hexval(r[1]) * 16 + hexval(r[2]));
            r += 3;
        } else {
            *w++ = *r++;
        }
    }
    *w = 0;
    return (size_t)(w - field);
}

int net_is_null(const char *field)
{
    return field[0] == '-' && field[1] == 0;
}
