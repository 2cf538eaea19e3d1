/* libssms: what needs the app's server: the session, account requests, purchases, vouchers,
 * support and news.
 *
 * This build has no server link yet, so the engine stays offline: every request ends, from the
 * engine's thread, the way it ends when the server cannot be reached (begin, then finish with
 * that outcome). The link will begin a request, send it, and finish it with the server's answer.
 * Outbound messages wait in the store as "pending"; their status changes through
 * message_set_status. */
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include "engine.h"

/* ---- requests: one in flight per kind, each ending in exactly one callback ---- */

enum Op { OP_VERIFY_START, OP_VERIFY_CODE, OP_ACCOUNT, OP_LOGOUT, OP_PASSWORD, OP_DELETE,
          OP_PURCHASE, OP_CONSUME, OP_VOUCHER, OP_REFRESH, OP_COUNT };
enum Outcome { DONE, FAILED, ABORTED };

static const enum Cb outcome_cb[OP_COUNT][3] = {
    [OP_VERIFY_START] = {CB_SUCCESS, CB_FAILURE, CB_ABORT},
    [OP_VERIFY_CODE] = {CB_SUCCESS, CB_FAILURE, CB_ABORT},
    [OP_ACCOUNT] = {CB_SUCCESS, CB_FAILURE, CB_ABORT},
    [OP_LOGOUT] = {CB_SUCCESS, CB_FAILURE, CB_ABORT},
    [OP_PASSWORD] = {CB_PASSWORD_SUCCESS, CB_PASSWORD_FAILURE, CB_PASSWORD_ABORT},
    [OP_DELETE] = {CB_DELETE_SUCCESS, CB_DELETE_FAILURE, CB_DELETE_ABORT},
    [OP_PURCHASE] = {CB_PURCHASE_INITIATED, CB_PURCHASE_INITIATED, CB_PURCHASE_INITIATED},
    [OP_CONSUME] = {CB_SUCCESS, CB_FAILURE, CB_ABORT},
    [OP_VOUCHER] = {CB_VOUCHER_SUCCESS, CB_VOUCHER_FAILURE, CB_VOUCHER_ABORT},
    [OP_REFRESH] = {CB_CONTACT_REFRESHED, CB_CONTACT_REFRESHED, CB_CONTACT_REFRESHED},
};

static pthread_mutex_t rlock = PTHREAD_MUTEX_INITIALIZER;
static jobject pending[OP_COUNT];
static int online, suspended;

static jobject take(enum Op op) {
    pthread_mutex_lock(&rlock);
    jobject cb = pending[op];
    pending[op] = NULL;
    pthread_mutex_unlock(&rlock);
    return cb;
}

/* Ends the request with its outcome's callback; the arguments are that callback's
 * (failure flag, purchase payload, voucher code and campaign, successor id). */
static void finish(enum Op op, enum Outcome o, ...) {
    jobject cb = take(op);
    if (!cb) return;
    va_list ap;
    va_start(ap, o);
    callbackv(cb, 1, outcome_cb[op][o], ap);
    va_end(ap);
}

static void abort_op(enum Op op) {
    if (op == OP_PURCHASE) finish(op, ABORTED, (const char *) NULL);
    else finish(op, ABORTED, 0);
}

static void begin(JNIEnv *env, enum Op op, jobject cb) {
    abort_op(op);   /* a request it replaces */
    pthread_mutex_lock(&rlock);
    pending[op] = (*env)->NewGlobalRef(env, cb);
    pthread_mutex_unlock(&rlock);
}

/* After a wipe: offline, and no request left open. */
void remote_reset(void) {
    online = suspended = 0;
    for (int op = 0; op < OP_COUNT; op++) abort_op(op);
}

/* ---- session ---- */

/* Goes online when there are credentials; without the server link it stays offline. */
static void connect_server(void) {
    if (!online && !suspended) LOGD("offline: no server link in this build");
}

NATIVE(void, continueStartup)(JNIEnv *env, jclass c) { connect_server(); }
NATIVE(void, reconnect)(JNIEnv *env, jclass c) { connect_server(); }
NATIVE(void, suspend)(JNIEnv *env, jclass c) { suspended = 1; }
NATIVE(void, resume)(JNIEnv *env, jclass c) { suspended = 0; connect_server(); }
NATIVE(jboolean, isLoggedIn)(JNIEnv *env, jclass c) { return online; }

NATIVE(jboolean, hasCredentials)(JNIEnv *env, jclass c) {
    char *id = setting_get("device-id");
    jboolean r = id != NULL;
    free(id);
    return r;
}

NATIVE(jboolean, isTxPending)(JNIEnv *env, jclass c) {
    int any = 0;
    pthread_mutex_lock(&rlock);
    for (int op = 0; op < OP_COUNT; op++) any |= pending[op] != NULL;
    pthread_mutex_unlock(&rlock);
    return any;
}

NATIVE(void, notificationTokenStore)(JNIEnv *env, jclass c, jstring token) {
    char *t = jstr(env, token);
    setting_set("push-token", t);
    free(t);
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
    begin(env, OP_VERIFY_START, cb);
    finish(OP_VERIFY_START, FAILED);
}

NATIVE(void, completePhoneNumberVerification)(JNIEnv *env, jclass c, jstring code, jobject cb) {
    begin(env, OP_VERIFY_CODE, cb);
    finish(OP_VERIFY_CODE, FAILED);
}

NATIVE(void, createAccount)(JNIEnv *env, jclass c, jstring password, jstring phoneno, jstring name,
        jstring email, jobject cb) {
    begin(env, OP_ACCOUNT, cb);
    finish(OP_ACCOUNT, FAILED);
}

NATIVE(void, createDevice)(JNIEnv *env, jclass c, jstring password, jstring phoneno, jobject cb) {
    begin(env, OP_ACCOUNT, cb);
    finish(OP_ACCOUNT, FAILED);
}

NATIVE(void, logout)(JNIEnv *env, jclass c, jobject cb) {
    begin(env, OP_LOGOUT, cb);
    finish(OP_LOGOUT, FAILED);
}

/* false (and no callback) when the confirmation differs. */
NATIVE(jboolean, changePassword)(JNIEnv *env, jclass c, jstring current, jstring password,
        jstring confirmation, jobject cb) {
    char *p = jstr(env, password), *q = jstr(env, confirmation);
    int same = p && q && strcmp(p, q) == 0;
    free(p);
    free(q);
    if (!same) return JNI_FALSE;
    begin(env, OP_PASSWORD, cb);
    finish(OP_PASSWORD, FAILED, JNI_FALSE);
    return JNI_TRUE;
}

NATIVE(void, deleteAccount)(JNIEnv *env, jclass c, jstring password, jobject cb) {
    begin(env, OP_DELETE, cb);
    finish(OP_DELETE, FAILED, JNI_FALSE);
}

/* ---- purchases and vouchers ---- */

NATIVE(void, initiatePurchase)(JNIEnv *env, jclass c, jobject cb) {
    begin(env, OP_PURCHASE, cb);
    finish(OP_PURCHASE, FAILED, (const char *) NULL);
}

/* Aborted: Java retries the same purchase ten minutes later. */
NATIVE(void, consumePurchase)(JNIEnv *env, jclass c, jstring sku, jstring developerPayload,
        jstring purchaseJson, jstring signature, jobject cb) {
    begin(env, OP_CONSUME, cb);
    finish(OP_CONSUME, ABORTED);
}

NATIVE(void, redeemVoucher)(JNIEnv *env, jclass c, jstring code, jobject cb) {
    begin(env, OP_VOUCHER, cb);
    finish(OP_VOUCHER, ABORTED);
}

/* ---- contacts on the server ---- */

NATIVE(void, refreshContact)(JNIEnv *env, jclass c, jint contactId, jobject cb) {
    begin(env, OP_REFRESH, cb);
    finish(OP_REFRESH, FAILED, 0);   /* no successor known */
}

/* The dialog closes itself: the request ends without a callback. */
NATIVE(void, cancelRefreshContact)(JNIEnv *env, jclass c) {
    jobject cb = take(OP_REFRESH);
    if (cb) (*env)->DeleteGlobalRef(env, cb);
}

/* The server sends the invitation and the contact is then marked; offline nothing changes. */
NATIVE(void, sendRecommendation)(JNIEnv *env, jclass c, jint contactId) {
    LOGD("recommendation to contact %d: offline", contactId);
}

/* ---- support and news ---- */

/* A pending app message to the support account, if there is one. */
static jboolean to_support(JNIEnv *env, jstring text) {
    char *body = jstr(env, text), *id = setting_get("support-account-contact-id");
    store_lock();
    int contact = id ? (int) sql_int(0, "SELECT id FROM contacts WHERE id=?", "i", atoi(id)) : 0;
    if (contact) {
        NewMessage m = {.body = body, .status = "pending", .delivery = "ip", .outbound = 1,
                        .contact = contact, .time = now()};
        message_add(NULL, &m);
    }
    store_unlock();
    free(body);
    free(id);
    return contact != 0;
}

NATIVE(jboolean, sendFeedback)(JNIEnv *env, jclass c, jstring text, jint happy) {
    return to_support(env, text);
}

NATIVE(jboolean, sendSupportMessage)(JNIEnv *env, jclass c, jstring text) {
    return to_support(env, text);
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
