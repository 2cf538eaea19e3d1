/* libssms: what needs the app's server: the session, account requests, contacts and groups,
 * purchases, vouchers, support and news.
 *
 * Every network call runs on this file's worker thread, never on a Java caller's: a native queues
 * a job and returns. The worker also takes what the server pushes (net.c's reader hands each line
 * over) and runs the function that the table server_events names for it. Outcomes and events go
 * to the engine's thread (jni.c), so no lock that their delivery needs is held here.
 * Outbound messages wait in the store as "pending"; their status changes through
 * message_set_status. */
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include "engine.h"
#include "net.h"

/* ---- requests: one in flight per kind, each ending in exactly one callback ---- */

enum Op { OP_VERIFY_START, OP_VERIFY_CODE, OP_ACCOUNT, OP_LOGOUT, OP_PASSWORD, OP_DELETE,
          OP_PURCHASE, OP_CONSUME, OP_VOUCHER, OP_REFRESH, OP_COUNT };
enum Outcome { DONE, FAILED, ABORTED, INCOMPATIBLE };

#define OUTCOMES(ok, failed, aborted) {ok, failed, aborted, CB_PROTOCOL_INCOMPATIBLE}
static const enum Cb outcome_cb[OP_COUNT][4] = {
    [OP_VERIFY_START] = OUTCOMES(CB_SUCCESS, CB_FAILURE, CB_ABORT),
    [OP_VERIFY_CODE] = OUTCOMES(CB_SUCCESS, CB_FAILURE, CB_ABORT),
    [OP_ACCOUNT] = OUTCOMES(CB_SUCCESS, CB_FAILURE, CB_ABORT),
    [OP_LOGOUT] = OUTCOMES(CB_SUCCESS, CB_FAILURE, CB_ABORT),
    [OP_PASSWORD] = OUTCOMES(CB_PASSWORD_SUCCESS, CB_PASSWORD_FAILURE, CB_PASSWORD_ABORT),
    [OP_DELETE] = OUTCOMES(CB_DELETE_SUCCESS, CB_DELETE_FAILURE, CB_DELETE_ABORT),
    [OP_PURCHASE] = OUTCOMES(CB_PURCHASE_INITIATED, CB_PURCHASE_INITIATED, CB_PURCHASE_INITIATED),
    [OP_CONSUME] = OUTCOMES(CB_SUCCESS, CB_FAILURE, CB_ABORT),
    [OP_VOUCHER] = OUTCOMES(CB_VOUCHER_SUCCESS, CB_VOUCHER_FAILURE, CB_VOUCHER_ABORT),
    [OP_REFRESH] = OUTCOMES(CB_CONTACT_REFRESHED, CB_CONTACT_REFRESHED, CB_CONTACT_REFRESHED),
};

static pthread_mutex_t rlock = PTHREAD_MUTEX_INITIALIZER;
static jobject pending[OP_COUNT];
static unsigned pending_id[OP_COUNT];   /* the request pending[op] belongs to */

/* Ends request id of kind op with its outcome's callback, unless it has ended already (aborted,
 * or replaced); the arguments are that callback's (failure flag, purchase payload, voucher code
 * and campaign, successor id; message and URL when incompatible). */
static void finish(enum Op op, unsigned id, enum Outcome o, ...) {
    pthread_mutex_lock(&rlock);
    jobject cb = id == pending_id[op] ? pending[op] : NULL;
    if (cb) pending[op] = NULL;
    pthread_mutex_unlock(&rlock);
    if (!cb) return;
    va_list ap;
    va_start(ap, o);
    callbackv(cb, 1, outcome_cb[op][o], ap);
    va_end(ap);
}

static void abort_op(enum Op op) {
    if (op == OP_PURCHASE) finish(op, pending_id[op], ABORTED, (const char *) NULL);
    else finish(op, pending_id[op], ABORTED, 0);
}

/* A new request of kind op; one it replaces ends as aborted. Returns its id. */
static unsigned begin(JNIEnv *env, enum Op op, jobject cb) {
    abort_op(op);
    pthread_mutex_lock(&rlock);
    pending[op] = (*env)->NewGlobalRef(env, cb);
    unsigned id = ++pending_id[op];
    pthread_mutex_unlock(&rlock);
    return id;
}

/* ---- the worker and its jobs ---- */

typedef struct Job Job;
struct Job {
    Job *next;
    void (*run)(Job *);
    enum Op op;
    unsigned id;
    char *a[4];     /* the request's arguments, in the protocol's order; unused ones NET_END */
    char *reply;    /* the server's answer, after ask() */
};

static pthread_mutex_t wlock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t wcond;
static Job *jobs, *jobs_tail;

/* Session state: online after hello; halted once the server refused the session (the device is
 * forgotten, the protocol too old) or ended it (logout, deletion): no retries until new
 * credentials or a wipe. */
static volatile int online, suspended, halted;
static int retry_delay = 1;             /* seconds, doubled up to a minute */
static time_t retry_at;                 /* CLOCK_MONOTONIC seconds, 0: none */

static Job *job(void (*run)(Job *)) {
    Job *j = calloc(1, sizeof *j);
    j->run = run;
    for (int i = 0; i < 4; i++) j->a[i] = (char *) NET_END;
    return j;
}

static void submit(Job *j) {
    pthread_mutex_lock(&wlock);
    if (jobs_tail) jobs_tail->next = j; else jobs = j;
    jobs_tail = j;
    pthread_cond_signal(&wcond);
    pthread_mutex_unlock(&wlock);
}

static void job_free(Job *j) {
    for (int i = 0; i < 4; i++)
        if (j->a[i] != NET_END) free(j->a[i]);
    free(j->reply);
    free(j);
}

/* A request's job: begins it, takes the n Java strings as its arguments. */
static void request(JNIEnv *env, enum Op op, jobject cb, void (*run)(Job *), int n, ...) {
    Job *j = job(run);
    j->op = op;
    j->id = begin(env, op, cb);
    va_list ap;
    va_start(ap, n);
    for (int i = 0; i < n; i++) j->a[i] = jstr(env, va_arg(ap, jstring));
    va_end(ap);
    submit(j);
}

static time_t mono(void) {
    struct timespec t;
    clock_gettime(CLOCK_MONOTONIC, &t);
    return t.tv_sec;
}

static void session_job(Job *j);

/* Runs the jobs in order; with none left, says idle once and waits, until a retry is due. */
static void *worker(void *unused) {
    int busy = 0;
    pthread_mutex_lock(&wlock);
    for (;;) {
        Job *j = jobs;
        if (!j) {
            if (busy) event(NULL, EV_IDLE);
            busy = 0;
            if (!retry_at) {
                pthread_cond_wait(&wcond, &wlock);
            } else if (mono() < retry_at) {
                struct timespec until = {retry_at, 0};
                pthread_cond_timedwait(&wcond, &wlock, &until);
            } else {
                retry_at = 0;
                jobs = jobs_tail = job(session_job);
            }
            continue;
        }
        jobs = j->next;
        if (!jobs) jobs_tail = NULL;
        busy = 1;
        pthread_mutex_unlock(&wlock);
        j->run(j);
        job_free(j);
        pthread_mutex_lock(&wlock);
    }
    return NULL;
}

/* ---- the session ---- */

static void resend(void);   /* issue 7a's block */

static void set_online(int on) {
    if (online == on) return;
    online = on;
    event(NULL, EV_STATUS_CHANGED, on);
    if (on) resend();
}

static int has_credentials(void) {
    char *id = setting_get("device-id");
    int has = id != NULL;
    free(id);
    return has;
}

/* Decodes the n fields of s in place (null fields become NULL); returns how many there were. */
static int fields(char *s, char **f, int n) {
    int got = s ? net_split(s, f, n) : 0;
    for (int i = 0; i < got; i++)
        if (net_is_null(f[i])) f[i] = NULL; else net_dec(f[i]);
    return got;
}

static int refused_for(const char *reply, const char *reason) {
    size_t n = strlen(reason);
    return reply && strncmp(reply, reason, n) == 0 && (!reply[n] || reply[n] == ' ');
}

/* What follows the reason in a refusal. */
static char *values(char *reply) {
    char *sp = reply ? strchr(reply, ' ') : NULL;
    return sp ? sp + 1 : "";
}

static void set_balance(const char *balance, const char *latest) {
    setting_set("gateway-sms-balance", balance);
    setting_set("gateway-sms-latest-purchase", latest);
    event(NULL, EV_GATEWAY_SMS_UPDATE);
}

/* The hello reply: number, name, email, balance, latest purchase, support number and name. The
 * profile fills only what this device lacks (a new device's login); the app keeps its own. */
static void profile(char *reply) {
    char *f[7];
    if (fields(reply, f, 7) < 7) return;
    char *name = setting_get("account-name"), *email = setting_get("account-email");
    if (!name) setting_set("account-name", f[1]);
    if (!email) setting_set("account-email", f[2]);
    free(name);
    free(email);
    set_balance(f[3], f[4]);
    if (f[5]) {
        int created;
        char id[16];
        store_lock();
        snprintf(id, sizeof id, "%d", contact_ensure(f[5], f[6], 0, &created));
        setting_set("support-account-contact-id", id);
        if (created) event(NULL, EV_NEW_CONTACT, atoi(id));
        store_unlock();
    }
}

/* The server forgot this device: the session ends for good, and the app is told. */
static void on_unauthorized(char *args) {
    halted = 1;
    set_online(0);
    event(NULL, EV_AUTHENTICATION_FAILURE);
}

/* The protocol is too old for the server (args: its message and URL): the session ends for
 * good, and the app is told. */
static void on_incompatible(char *args) {
    char *f[2] = {NULL, NULL};
    fields(args, f, 2);
    halted = 1;
    net_close();
    set_online(0);
    event(NULL, EV_PROTOCOL_INCOMPATIBLE, f[0] ? f[0] : "", f[1] ? f[1] : "");
}

static void send_token(void);   /* issue 9's block */

/* Connects and starts the session unless online. 0: online; 1: refused, *err holds the reason
 * and its values; -1: no answer. A forgotten device is reported here, whoever asked. */
static int go_online(char **err) {
    *err = NULL;
    if (online) return 0;
    int rc = net_connect(err);
    char *id = setting_get("device-id"), *token = setting_get("device-token");
    if (rc == 0) rc = id ? net_call(err, NET_TIMEOUT, "hello", id, token, NET_END) : -1;
    free(id);
    free(token);
    if (rc == 0) {
        profile(*err);
        free(*err);
        *err = NULL;
        retry_delay = 1;
        set_online(1);
        send_token();
        remote_lookup(0);   /* every contact's user and presence, watched from now on */
    } else if (rc == 1 && refused_for(*err, "unauthorized")) {
        on_unauthorized(NULL);
    } else if (rc == 1 && refused_for(*err, "protocol_incompatible")) {
        net_close();   /* a later try says its version again */
    }
    return rc;
}

/* Goes online if the device has credentials and the session may run; retries later when the
 * server cannot be reached. */
static void session_job(Job *unused) {
    if (online || suspended || halted || !has_credentials()) return;
    char *err;
    int rc = go_online(&err);
    if (rc < 0) {
        pthread_mutex_lock(&wlock);
        retry_at = mono() + retry_delay;
        if (retry_delay < 60) retry_delay *= 2;
        pthread_mutex_unlock(&wlock);
    } else if (rc == 1 && refused_for(err, "protocol_incompatible")) {
        on_incompatible(values(err));
    }
    free(err);
}

static void suspend_job(Job *unused) {
    net_close();
    set_online(0);
}

/* The device's credentials after register or login; then the session starts. */
static void credentials(const char *phone, const char *name, const char *email, char *reply) {
    char *f[2];
    if (fields(reply, f, 2) < 2) return;
    setting_set("account-phoneno", phone);
    if (name) setting_set("account-name", name);
    if (email) setting_set("account-email", email);
    setting_set("device-token", f[1]);
    setting_set("device-id", f[0]);
    halted = 0;
    session_job(NULL);
}

/* After a wipe: offline, no request left open, nothing queued. */
void remote_reset(void) {
    net_close();
    pthread_mutex_lock(&wlock);
    while (jobs) {
        Job *j = jobs;
        jobs = j->next;
        job_free(j);
    }
    jobs_tail = NULL;
    retry_at = 0;
    retry_delay = 1;
    pthread_mutex_unlock(&wlock);
    online = suspended = halted = 0;
    for (int op = 0; op < OP_COUNT; op++) abort_op(op);
}

/* ---- requests to the server ---- */

/* Sends the job's request, connecting first (and starting the session when it needs one).
 * Returns 0 ok, 1 refused, -1 no answer; j->reply holds the rest of the reply. */
static int ask(Job *j, int session, const char *verb) {
    int rc = session ? go_online(&j->reply) : net_connect(&j->reply);
    if (rc == 0)
        rc = net_call(&j->reply, NET_TIMEOUT, verb, j->a[0], j->a[1], j->a[2], j->a[3], NET_END);
    return rc;
}

/* Ends the job's request: ok is done; a refusal fails (flag: the failure callback's, if it
 * takes one) unless the protocol is too old; no answer fails. */
static void end(Job *j, int rc, int flag) {
    if (rc == 1 && refused_for(j->reply, "protocol_incompatible")) {
        char *f[2] = {NULL, NULL};
        fields(values(j->reply), f, 2);
        net_close();
        finish(j->op, j->id, INCOMPATIBLE, f[0] ? f[0] : "", f[1] ? f[1] : "");
    } else {
        finish(j->op, j->id, rc == 0 ? DONE : FAILED, flag);
    }
}

static void verify_job(Job *j) {         /* a = number */
    int rc = ask(j, 0, "verify");
    if (rc == 0) setting_set("phoneno-verification-phoneno", j->a[0]);
    end(j, rc, 0);
}

static void confirm_job(Job *j) {        /* a = number, code */
    end(j, ask(j, 0, "confirm"), 0);
}

static void register_job(Job *j) {       /* a = number, password, name, email */
    int rc = ask(j, 0, "register");
    if (rc == 0) credentials(j->a[0], j->a[2], j->a[3], j->reply);
    end(j, rc, 0);
}

static void login_job(Job *j) {          /* a = number, password */
    int rc = ask(j, 0, "login");
    if (rc == 0) credentials(j->a[0], NULL, NULL, j->reply);
    end(j, rc, 0);
}

/* Logout and deletion: the server forgets the device, and the app wipes it next. */
static void goodbye_job(Job *j) {        /* a = none | password */
    int rc = ask(j, 1, j->op == OP_LOGOUT ? "logout" : "delete");
    if (rc == 0) {
        halted = 1;
        set_online(0);
    }
    end(j, rc, rc == 1 && refused_for(j->reply, "wrong_password"));
}

static void passwd_job(Job *j) {         /* a = current, new */
    int rc = ask(j, 1, "passwd");
    end(j, rc, rc == 1 && refused_for(j->reply, "wrong_password"));
}

/* ---- contacts and groups on the server: lookups, presence, successors, recommendations and
 * group requests, and the events user, presence and group ---- */

/* Sends verb with arg (unless NULL) and the numbers of list (may be NULL), once online. Returns
 * and sets *reply as ask() does. */
static int call_list(char **reply, const char *verb, const char *arg, char **list) {
    int rc = go_online(reply);
    if (rc != 0) return rc;
    size_t len = strlen(verb) + 1;
    char *line = strdup(verb), *e;
    for (int i = arg ? -1 : 0; i < 0 || (list && list[i]); i++) {
        e = net_enc(i < 0 ? arg : list[i]);
        line = realloc(line, (len += strlen(e) + 1));
        strcat(strcat(line, " "), e);
        free(e);
    }
    rc = net_request(line, NET_TIMEOUT, reply);
    free(line);
    return rc;
}

/* Asks which of the numbers are users (the server watches them for this account from then on);
 * their contacts take the answer. Only while online: the session's start asks for all. */
static void lookup(char **numbers) {
    int n = 0;
    while (numbers && numbers[n]) n++;
    char *reply = NULL, **f = malloc((4 * n + 1) * sizeof *f);
    if (n && online && call_list(&reply, "lookup", NULL, numbers) == 0) {
        int got = fields(reply, f, 4 * n);
        for (int i = 0; i + 3 < got; i += 4)   /* number, publicKey, lastChange, online */
            if (f[i]) contact_user(f[i], f[i + 1], f[i + 2], f[i + 3] && strcmp(f[i + 3], "1") == 0);
    }
    free(reply);
    free(f);
}

static void lookup_job(Job *j) {         /* id: a new contact, announced after; 0: all contacts */
    char **numbers = contact_phones(j->id);
    lookup(numbers);
    list_free(numbers);
    if (j->id) event(NULL, EV_NEW_CONTACT, j->id);
}

void remote_lookup(int contact) {
    Job *j = job(lookup_job);
    j->id = contact;
    submit(j);
}

/* The account that replaced the stale contact's user: its contact, looked up, is the successor. */
static void successor_job(Job *j) {      /* a = the stale contact's id, its public key */
    char *f[3];
    int successor = 0, rc = go_online(&j->reply);
    if (rc == 0) rc = net_call(&j->reply, NET_TIMEOUT, "successor", j->a[1], NET_END);
    if (rc == 0 && fields(j->reply, f, 3) == 3 && f[0]) {
        successor = contact_successor(atoi(j->a[0]), f[0]);
        lookup((char *[]) {f[0], NULL});
    }
    end(j, rc, successor);
}

static void recommend_job(Job *j) {      /* a = number */
    if (ask(j, 1, "recommend") == 0) contact_recommended(j->a[0]);
}

/* id: the group; a = verb, then the name or number if any. gcreate takes the server's group id;
 * the others need it. */
static void group_job(Job *j) {
    store_lock();
    char *gid = sql_text("SELECT gid FROM chat_groups WHERE id=?", "i", j->id), *f[101];
    char *name = sql_text("SELECT name FROM chat_groups WHERE id=?", "i", j->id);
    store_unlock();
    int rc = -1;
    if (strcmp(j->a[0], "gcreate") == 0) {
        char **numbers = group_phones(j->id);
        rc = name ? call_list(&j->reply, "gcreate", name, numbers) : -1;
        int got = rc == 0 ? fields(j->reply, f, 101) : 0;   /* gid, the members but self */
        if (got > 0 && f[0]) group_created(j->id, atoi(f[0]), f + 1, got - 1);
        list_free(numbers);
    } else if (gid) {
        rc = go_online(&j->reply);
        if (rc == 0) rc = net_call(&j->reply, NET_TIMEOUT, j->a[0], gid, j->a[1], NET_END);
    }
    if (rc != 0) LOGW("group %d: %s not done: %s", j->id, j->a[0], j->reply ? j->reply : "no answer");
    free(gid);
    free(name);
}

void remote_group(int group, const char *verb, const char *arg) {
    Job *j = job(group_job);
    j->id = group;
    j->a[0] = strdup(verb);
    if (arg) j->a[1] = strdup(arg);
    submit(j);
}

static void on_user(char *args) {        /* number, publicKey, lastChange */
    char *f[3];
    if (fields(args, f, 3) == 3 && f[0]) contact_user(f[0], f[1], f[2], -1);
}

static void on_presence(char *args) {    /* number, 0|1 */
    char *f[2];
    if (fields(args, f, 2) == 2 && f[0] && f[1]) contact_presence(f[0], strcmp(f[1], "1") == 0);
}

static void on_group(char *args) {       /* gid, name, action, actor, subject, members... */
    int n = 1;
    for (char *p = args; *p; p++) n += *p == ' ';
    char **f = malloc(n * sizeof *f);
    int got = fields(args, f, n);
    if (got >= 5 && f[0] && f[2]) group_event(atoi(f[0]), f[1], f[2], f[3], f[4], f + 5, got - 5);
    free(f);
}

NATIVE(void, refreshContact)(JNIEnv *env, jclass c, jint contactId, jobject cb) {
    Job *j = job(successor_job);
    j->op = OP_REFRESH;
    j->id = begin(env, OP_REFRESH, cb);
    char id[16];
    snprintf(id, sizeof id, "%d", contactId);
    j->a[0] = strdup(id);
    store_lock();
    j->a[1] = sql_text("SELECT public_key FROM contacts WHERE id=?", "i", contactId);
    store_unlock();
    submit(j);
}

/* The dialog closes itself: the request ends without a callback. */
NATIVE(void, cancelRefreshContact)(JNIEnv *env, jclass c) {
    pthread_mutex_lock(&rlock);
    jobject cb = pending[OP_REFRESH];
    pending[OP_REFRESH] = NULL;
    pthread_mutex_unlock(&rlock);
    if (cb) (*env)->DeleteGlobalRef(env, cb);
}

/* The server sends the number an invitation, and the contact is marked. */
NATIVE(void, sendRecommendation)(JNIEnv *env, jclass c, jint contactId) {
    Job *j = job(recommend_job);
    store_lock();
    j->a[0] = sql_text("SELECT phone FROM contacts WHERE id=?", "i", contactId);
    store_unlock();
    if (j->a[0]) submit(j); else job_free(j);
}

/* ---- what the server pushes: one function per event, named in server_events (the session's
 * on_unauthorized and on_incompatible are above) ---- */

/* The connection ended (made up by net.c); the session comes back when it may. */
static void on_closed(char *args) {
    set_online(0);
    pthread_mutex_lock(&wlock);
    if (!retry_at) retry_at = mono() + retry_delay;
    pthread_mutex_unlock(&wlock);
}

static void on_balance(char *args) {
    char *f[2] = {NULL, NULL};
    fields(args, f, 2);
    set_balance(f[0], f[1]);
}

static void on_news(char *args), on_resync(char *args);   /* issue 9's block */
static void on_msg(char *args), on_status(char *args);   /* issue 7a's block */

static const struct { const char *name; void (*run)(char *args); } server_events[] = {
    {"closed", on_closed}, {"unauthorized", on_unauthorized}, {"incompatible", on_incompatible},
    {"balance", on_balance},
    {"news", on_news}, {"resync", on_resync},   /* issue 9 */
    {"msg", on_msg}, {"status", on_status},   /* issue 7a */
    {"user", on_user}, {"presence", on_presence}, {"group", on_group},   /* contacts and groups */
};

/* "<n> <event> <args>": runs the event's function, then acknowledges a kept event. */
static void event_job(Job *j) {
    char *f[3] = {NULL, NULL, ""};
    if (net_split(j->a[0], f, 3) < 2) return;
    size_t i, n = sizeof server_events / sizeof server_events[0];
    for (i = 0; i < n && strcmp(server_events[i].name, f[1]) != 0; i++)
        ;
    if (i < n) server_events[i].run(f[2]);
    else LOGD("server event %s: not handled", f[1]);
    if (strcmp(f[0], "0") != 0) {
        char ack[32];
        snprintf(ack, sizeof ack, "ack %.20s", f[0]);
        net_post(ack);
    }
}

/* net.c's reader thread: the line goes to the worker. */
static void on_line(const char *line, void *arg) {
    Job *j = job(event_job);
    j->a[0] = strdup(line);
    submit(j);
}

/* Before the latch opens: the server's address, and the worker. */
void remote_start(const char *hostport) {
    pthread_condattr_t a;
    pthread_condattr_init(&a);
    pthread_condattr_setclock(&a, CLOCK_MONOTONIC);
    pthread_cond_init(&wcond, &a);
    if (!hostport || net_init(hostport, on_line, NULL) != 0)
        LOGW("no server address (system property ssms.server): offline");
    pthread_t t;
    if (pthread_create(&t, NULL, worker, NULL) != 0) LOGE("no worker thread: offline");
}

/* ---- session natives ---- */

NATIVE(void, continueStartup)(JNIEnv *env, jclass c) { submit(job(session_job)); }
NATIVE(jboolean, isLoggedIn)(JNIEnv *env, jclass c) { return online; }

NATIVE(void, reconnect)(JNIEnv *env, jclass c) {
    pthread_mutex_lock(&wlock);
    retry_delay = 1;
    retry_at = 0;
    pthread_mutex_unlock(&wlock);
    submit(job(session_job));
}

NATIVE(void, suspend)(JNIEnv *env, jclass c) {
    suspended = 1;
    submit(job(suspend_job));
}

NATIVE(void, resume)(JNIEnv *env, jclass c) {
    suspended = 0;
    submit(job(session_job));
}

NATIVE(jboolean, hasCredentials)(JNIEnv *env, jclass c) { return has_credentials(); }

NATIVE(jboolean, isTxPending)(JNIEnv *env, jclass c) {
    int any = 0;
    pthread_mutex_lock(&rlock);
    for (int op = 0; op < OP_COUNT; op++) any |= pending[op] != NULL;
    pthread_mutex_unlock(&rlock);
    return any;
}

/* The cancel button of a wait dialog: every request a dialog waits for ends as aborted. */
NATIVE(void, cancelAsyncOperation)(JNIEnv *env, jclass c) {
    for (int op = 0; op < OP_COUNT; op++)
        if (op != OP_CONSUME && op != OP_REFRESH) abort_op(op);
}

/* ---- account ---- */

NATIVE(jstring, phonenoVerificationPhoneno)(JNIEnv *env, jclass c) {
    char *p = setting_get("phoneno-verification-phoneno");
    jstring r = jnew_str(env, p);
    free(p);
    return r;
}

NATIVE(void, initiatePhoneNumberVerification)(JNIEnv *env, jclass c, jstring phone, jobject cb) {
    request(env, OP_VERIFY_START, cb, verify_job, 1, phone);
}

/* The code for the number whose verification is pending. */
NATIVE(void, completePhoneNumberVerification)(JNIEnv *env, jclass c, jstring code, jobject cb) {
    Job *j = job(confirm_job);
    j->op = OP_VERIFY_CODE;
    j->id = begin(env, OP_VERIFY_CODE, cb);
    j->a[0] = setting_get("phoneno-verification-phoneno");
    j->a[1] = jstr(env, code);
    submit(j);
}

NATIVE(void, createAccount)(JNIEnv *env, jclass c, jstring password, jstring phoneno, jstring name,
        jstring email, jobject cb) {
    request(env, OP_ACCOUNT, cb, register_job, 4, phoneno, password, name, email);
}

/* The login on a new device. */
NATIVE(void, createDevice)(JNIEnv *env, jclass c, jstring password, jstring phoneno, jobject cb) {
    request(env, OP_ACCOUNT, cb, login_job, 2, phoneno, password);
}

NATIVE(void, logout)(JNIEnv *env, jclass c, jobject cb) {
    request(env, OP_LOGOUT, cb, goodbye_job, 0);
}

/* false (and no callback) when the confirmation differs. */
NATIVE(jboolean, changePassword)(JNIEnv *env, jclass c, jstring current, jstring password,
        jstring confirmation, jobject cb) {
    char *p = jstr(env, password), *q = jstr(env, confirmation);
    int same = p && q && strcmp(p, q) == 0;
    free(p);
    free(q);
    if (!same) return JNI_FALSE;
    request(env, OP_PASSWORD, cb, passwd_job, 2, current, password);
    return JNI_TRUE;
}

NATIVE(void, deleteAccount)(JNIEnv *env, jclass c, jstring password, jobject cb) {
    request(env, OP_DELETE, cb, goodbye_job, 1, password);
}

/* ==== issue 9, the account's server jobs: purchases, vouchers, support and feedback, profile,
 * push token; the events news and resync (rows in server_events) ==== */

static void on_news(char *args) {        /* args: version, text */
    char *f[2] = {NULL, NULL};
    if (fields(args, f, 2) < 2 || !f[0]) return;
    setting_set("news-text", f[1] ? f[1] : "");
    setting_set("news-version", f[0]);
    event(NULL, EV_VERSION_NEWS);
}

static void on_resync(char *args) {
    event(NULL, EV_HANDLE_RESYNC);
}

/* A refusal for an older protocol ends the request as incompatible; 1 if it did. */
static int incompatible(Job *j, int rc) {
    int is = rc == 1 && refused_for(j->reply, "protocol_incompatible");
    if (is) end(j, rc, 0);
    return is;
}

/* The payload of a new transaction, or null: no purchase. */
static void purchase_job(Job *j) {
    int rc = ask(j, 1, "purchase");
    char *f[1] = {NULL};
    if (!incompatible(j, rc)) {
        if (rc == 0) fields(j->reply, f, 1);
        finish(j->op, j->id, rc == 0 ? DONE : FAILED, (const char *) f[0]);
    }
}

/* The server credits once per transaction; with no answer the purchase waits for Java's retry. */
static void consume_job(Job *j) {        /* a = sku, payload, json, signature */
    int rc = ask(j, 1, "consume");
    if (rc < 0) finish(j->op, j->id, ABORTED);
    else end(j, rc, 0);
}

/* Fails with the server's reason and campaign; no answer or another refusal aborts. */
static void voucher_job(Job *j) {        /* a = code */
    int rc = ask(j, 1, "voucher");
    char *f[2] = {NULL, NULL};
    if (incompatible(j, rc)) return;
    if (rc == 1 && strncmp(j->reply, "voucher-", 8) == 0 && fields(j->reply, f, 2) >= 1)
        finish(j->op, j->id, FAILED, (const char *) f[0], (const char *) f[1]);
    else
        finish(j->op, j->id, rc == 0 ? DONE : ABORTED);
}

/* A message to the support account (a[0] its seq): sent once the server took it, failed if it
 * refused; with no answer it stays pending. */
static void to_server(Job *j, const char *verb) {
    int rc = ask(j, 1, verb);
    if (rc >= 0) message_set_status(atoi(j->a[0]), rc == 0 ? "sent" : "failed");
}

static void feedback_job(Job *j) {       /* a = seq, happy 1|0, text */
    to_server(j, "feedback");
}

static void support_job(Job *j) {        /* a = seq, support number, text */
    to_server(j, "send");
}

/* The support conversation gets the text, and the server a job; false with no support contact. */
static jboolean to_support(JNIEnv *env, jstring text, const char *happy) {
    char *body = jstr(env, text), *id = setting_get("support-account-contact-id"), *number = NULL;
    int seq = 0;
    store_lock();
    if (id) number = sql_text("SELECT phone FROM contacts WHERE id=?", "i", atoi(id));
    if (number) {
        NewMessage m = {.body = body ? body : "", .status = "pending", .delivery = "ip",
                        .outbound = 1, .contact = atoi(id), .time = now()};
        seq = message_add(NULL, &m);
    }
    store_unlock();
    if (seq) {
        Job *j = job(happy ? feedback_job : support_job);
        char ref[16];
        snprintf(ref, sizeof ref, "%d", seq);
        j->a[0] = strdup(ref);
        j->a[1] = strdup(happy ? happy : number);
        j->a[2] = body;
        submit(j);
    } else {
        free(body);
    }
    free(number);
    free(id);
    return seq != 0;
}

static void profile_job(Job *j) {        /* a = name, email */
    ask(j, 1, "profile");
}

/* Called by setSetting: the app changed a setting that the server keeps too. */
void remote_setting_changed(const char *key) {
    if (strcmp(key, "account-name") != 0 && strcmp(key, "account-email") != 0) return;
    Job *j = job(profile_job);
    j->a[0] = setting_get("account-name");
    j->a[1] = setting_get("account-email");
    submit(j);
}

/* The push token, unless the server has it already; on the worker, with a session. */
static void send_token(void) {
    char *t = setting_get("push-token"), *sent = setting_get("push-token-sent");
    if (t && !(sent && strcmp(t, sent) == 0) && net_call(NULL, NET_TIMEOUT, "token", t, NET_END) == 0)
        setting_set("push-token-sent", t);
    free(t);
    free(sent);
}

/* Sent now when online, else as the next session starts. */
static void token_job(Job *j) {
    if (online) send_token();
}

NATIVE(void, initiatePurchase)(JNIEnv *env, jclass c, jobject cb) {
    request(env, OP_PURCHASE, cb, purchase_job, 0);
}

NATIVE(void, consumePurchase)(JNIEnv *env, jclass c, jstring sku, jstring developerPayload,
        jstring purchaseJson, jstring signature, jobject cb) {
    request(env, OP_CONSUME, cb, consume_job, 4, sku, developerPayload, purchaseJson, signature);
}

NATIVE(void, redeemVoucher)(JNIEnv *env, jclass c, jstring code, jobject cb) {
    request(env, OP_VOUCHER, cb, voucher_job, 1, code);
}

NATIVE(jboolean, sendFeedback)(JNIEnv *env, jclass c, jstring text, jint happy) {
    return to_support(env, text, happy ? "1" : "0");
}

NATIVE(jboolean, sendSupportMessage)(JNIEnv *env, jclass c, jstring text) {
    return to_support(env, text, NULL);
}

NATIVE(void, notificationTokenStore)(JNIEnv *env, jclass c, jstring token) {
    char *t = jstr(env, token);
    setting_set("push-token", t);
    free(t);
    submit(job(token_job));
}

/* News the server sent (settings news-version, news-text) unless hidden. */
NATIVE(jobject, getNews)(JNIEnv *env, jclass c) {
    char *v = setting_get("news-version"), *t = setting_get("news-text"), *h = setting_get("news-hidden");
    jobject r = NULL;
    if (v && t && !(h && strcmp(h, v) == 0)) {
        jstring text = jnew_str(env, t);
        r = (*env)->NewObject(env, J.News, J.news_init, atoi(v), text);
        (*env)->DeleteLocalRef(env, text);
    }
    free(v);
    free(t);
    free(h);
    return r;
}

NATIVE(jstring, hideNews)(JNIEnv *env, jclass c, jint version) {
    char v[16];
    snprintf(v, sizeof v, "%d", version);
    setting_set("news-hidden", v);
    return NULL;
}

/* ==== end of issue 9's block ==== */
/* ==== issue 7a: messages over the server: app messages to contacts and groups (text, image,
 * location) and gateway SMS, read receipts; the events msg and status (rows in server_events) ==== */

/* " " and the encoded s, added to the malloc'd line. */
static char *with(char *line, const char *s) {
    char *e = net_enc(s);
    line = realloc(line, strlen(line) + strlen(e) + 2);
    strcat(strcat(line, " "), e);
    free(e);
    return line;
}

/* The request that sends the pending outbound message seq, or NULL: not pending (sent meanwhile,
 * deleted), not the server's, or not yet (to a group the server has not made yet). */
static char *send_line(int seq) {
    store_lock();
    sqlite3_stmt *st = sql("SELECT m.delivery, m.body, c.phone, g.gid, m.image, m.lat, m.lon"
            " FROM messages m LEFT JOIN contacts c ON c.id=m.contact_id"
            " LEFT JOIN chat_groups g ON g.id=m.group_id WHERE m.seq=? AND m.outbound=1"
            " AND m.status='pending' AND m.delivery IN ('ip', 'gateway_sms')", "i", seq);
    char *line = NULL, ref[16];
    snprintf(ref, sizeof ref, "%d", seq);
    if (st && sqlite3_step(st) == SQLITE_ROW) {
#define COL(i) (const char *) sqlite3_column_text(st, i)
        int gateway = strcmp(COL(0), "gateway_sms") == 0, group = sqlite3_column_type(st, 3) != SQLITE_NULL;
        if (gateway) {          /* sms <number> <text> */
            line = with(with(strdup("sms"), COL(2)), COL(1));
        } else if (group || COL(2)) {   /* send <ref> <number> | gsend <ref> <gid>, then <text> */
            line = with(with(with(strdup(group ? "gsend" : "send"), ref), group ? COL(3) : COL(2)), COL(1));
        }
        if (line && !gateway && COL(4)) {
            FILE *f = fopen(COL(4), "rb");
            long n = f && fseek(f, 0, SEEK_END) == 0 ? ftell(f) : -1;
            char *jpeg = n > 0 ? malloc(n) : NULL;
            if (jpeg && fseek(f, 0, SEEK_SET) == 0 && fread(jpeg, 1, n, f) == (size_t) n) {
                char *e = net_enc_bytes(jpeg, n);
                line = realloc(line, strlen(line) + strlen(e) + 6);
                strcat(strcat(line, " img "), e);
                free(e);
            }
            free(jpeg);
            if (f) fclose(f);
        } else if (line && !gateway && sqlite3_column_type(st, 5) != SQLITE_NULL) {
            char loc[80];
            snprintf(loc, sizeof loc, " loc %.10f %.10f", sqlite3_column_double(st, 5), sqlite3_column_double(st, 6));
            line = realloc(line, strlen(line) + strlen(loc) + 1);
            strcat(line, loc);
        }
#undef COL
    }
    sqlite3_finalize(st);
    store_unlock();
    return line;
}

/* Sends the message (id: its seq) while online; it waits for the session otherwise. Sent once
 * the server took it; refused, failed or short of balance; with no answer it stays pending. */
static void send_job(Job *j) {
    char *line = online ? send_line(j->id) : NULL;
    if (!line) return;
    int rc = net_request(line, NET_TIMEOUT, &j->reply);
    free(line);
    if (rc == 0) {
        message_sent(j->id, atoll(j->reply));
    } else if (rc == 1 && !refused_for(j->reply, "unauthorized") && !refused_for(j->reply, "protocol_incompatible")) {
        message_set_status(j->id, refused_for(j->reply, "gateway_sms_balance_insufficient")
                                  ? "gateway_sms_balance_insufficient" : "failed");
    }
}

void remote_send(int seq) {
    Job *j = job(send_job);
    j->id = seq;
    submit(j);
}

/* The read receipt that the received message (id: its seq) still owes, while online. */
static void read_job(Job *j) {
    store_lock();
    char *mid = sql_text("SELECT mid FROM messages WHERE seq=? AND receipt=1", "i", j->id);
    store_unlock();
    if (mid && online && net_call(NULL, NET_TIMEOUT, "read", mid, NET_END) == 0) {
        store_lock();
        sql_exec("UPDATE messages SET receipt=0 WHERE seq=?", "i", j->id);
        store_unlock();
    }
    free(mid);
}

void remote_read(int seq) {
    Job *j = job(read_job);
    j->id = seq;
    submit(j);
}

/* What waited for the session goes now: sends, then read receipts. */
static void resend_job(Job *unused) {
    store_lock();
    sqlite3_stmt *st = sql("SELECT seq, outbound FROM messages WHERE (outbound=1 AND status='pending'"
                           " AND delivery IN ('ip', 'gateway_sms')) OR receipt=1 ORDER BY seq", "");
    while (st && sqlite3_step(st) == SQLITE_ROW)
        (sqlite3_column_int(st, 1) ? remote_send : remote_read)(sqlite3_column_int(st, 0));
    sqlite3_finalize(st);
    store_unlock();
}

static void resend(void) { submit(job(resend_job)); }

/* mid, from, gid|-, time, text, then img <jpeg> or loc <latitude> <longitude>; acknowledging it
 * (event_job) makes it delivered. */
static void on_msg(char *args) {
    char *f[8];
    int n = net_split(args, f, 8);
    if (n < 5 || net_is_null(f[1])) return;
    net_dec(f[1]);
    char *text = net_is_null(f[4]) ? NULL : f[4], *jpeg = NULL;
    size_t len = 0;
    if (text) net_dec(text);
    int loc = n >= 8 && strcmp(f[5], "loc") == 0;
    if (n >= 7 && strcmp(f[5], "img") == 0) {
        jpeg = f[6];
        len = net_dec(jpeg);
    }
    message_received(atoll(f[0]), f[1], net_is_null(f[2]) ? 0 : atoi(f[2]), atof(f[3]), text, jpeg, len,
                     loc, loc ? atof(f[6]) : 0, loc ? atof(f[7]) : 0);
}

/* ref (the seq that sent it), mid, delivered|read|failed, the recipient's number. */
static void on_status(char *args) {
    char *f[4];
    if (fields(args, f, 4) < 3 || !f[0] || !f[2]) return;
    const char *s = strcmp(f[2], "delivered") == 0 ? "unread" : strcmp(f[2], "read") == 0 ? "read"
                  : strcmp(f[2], "failed") == 0 ? "failed" : NULL;
    if (s) message_reported(atoi(f[0]), f[1] ? atoll(f[1]) : 0, s);
}
