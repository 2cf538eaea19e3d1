/* libssms: the mirror of the phone's SMS store, and phone SMS sent by the app.
 * sms_id is the phone row's _id; sms_hash the id Java derives from number, body and time. */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include "engine.h"

NATIVE(void, storeSms)(JNIEnv *env, jclass c, jlong smsId, jstring jhash, jlong dateSec,
        jstring jstatus, jboolean normalized, jstring jnumber, jboolean sentByMe, jstring jbody) {
    char *hash = jstr(env, jhash), *status = jstr(env, jstatus), *number = jstr(env, jnumber),
         *body = jstr(env, jbody);
    Batch b = {NULL, NULL};
    store_lock();
    int mine = hash ? (int) sql_int(0, "SELECT seq FROM messages WHERE sms_hash=? AND sms_time IS NOT NULL"
                                    " ORDER BY sms_id IS NOT NULL LIMIT 1", "t", hash) : 0;
    if (sql_int(0, "SELECT count(*) FROM messages WHERE sms_id=?", "l", (long long) smsId)) {
        /* known already */
    } else if (mine && sql_exec("UPDATE messages SET sms_id=? WHERE seq=? AND sms_id IS NULL",
                                "li", (long long) smsId, mine) > 0) {
        event(&b, EV_MESSAGE_CHANGED, mine);           /* the app's own SMS, now in the phone */
    } else if (mine) {
        event(&b, EV_SMS_DELETED, (long long) smsId);  /* a second phone row of the same SMS */
    } else if (number && *number) {
        int created, contact = contact_ensure(number, NULL, 0, &created);
        if (created) event(&b, EV_NEW_CONTACT, contact);
        const char *st = status ? status : "unread";
        if (sentByMe && strcmp(st, "failed") != 0 && strcmp(st, "pending") != 0) st = "sent";
        NewMessage m = {.body = body, .status = st, .delivery = "sms", .outbound = sentByMe,
                        .contact = contact, .time = (double) dateSec, .sms_id = smsId,
                        .sms_hash = hash};
        message_add(&b, &m);
    }
    store_unlock();
    batch_flush(&b);
    free(hash);
    free(status);
    free(number);
    free(body);
}

NATIVE(jboolean, smsExists)(JNIEnv *env, jclass c, jlong smsId) {
    store_lock();
    jboolean r = sql_int(0, "SELECT count(*) FROM messages WHERE sms_id=?", "l", (long long) smsId) > 0;
    store_unlock();
    return r;
}

NATIVE(jboolean, isSmsRead)(JNIEnv *env, jclass c, jlong smsId) {
    store_lock();
    jboolean r = sql_int(0, "SELECT outbound OR status='read' FROM messages WHERE sms_id=?",
                         "l", (long long) smsId) > 0;
    store_unlock();
    return r;
}

static jobjectArray sms_ids(JNIEnv *env, const char *where, int id) {
    char q[200];
    snprintf(q, sizeof q, "SELECT sms_id FROM messages WHERE sms_id IS NOT NULL AND %s", where);
    store_lock();
    int n = 0, cap = 16;
    long long *v = malloc(cap * sizeof *v);
    sqlite3_stmt *st = sql(q, "i", id);
    while (sqlite3_step(st) == SQLITE_ROW) {
        if (n == cap) v = realloc(v, (cap *= 2) * sizeof *v);
        v[n++] = sqlite3_column_int64(st, 0);
    }
    sqlite3_finalize(st);
    store_unlock();
    jobjectArray a = (*env)->NewObjectArray(env, n, J.String, NULL);
    for (int i = 0; i < n; i++) {
        char s[24];
        snprintf(s, sizeof s, "%lld", v[i]);
        jstring js = jnew_str(env, s);
        (*env)->SetObjectArrayElement(env, a, i, js);
        (*env)->DeleteLocalRef(env, js);
    }
    free(v);
    return a;
}

NATIVE(jobjectArray, getExternalSMSIdsForContact)(JNIEnv *env, jclass c, jint contactId) {
    return sms_ids(env, "contact_id=? AND group_id IS NULL", contactId);
}

NATIVE(jobjectArray, getExternalSMSIdsForGroup)(JNIEnv *env, jclass c, jint groupId) {
    return sms_ids(env, "group_id=?", groupId);
}

/* A phone SMS for Java to send: newMessage makes SMSSender deliver it. */
NATIVE(void, sendSMSMessage)(JNIEnv *env, jclass c, jstring text, jint contactId, jlong smsTimeSec,
        jstring externalIdHash) {
    char *body = jstr(env, text), *hash = jstr(env, externalIdHash), time[24];
    snprintf(time, sizeof time, "%lld", (long long) smsTimeSec);
    store_lock();
    if (sql_int(0, "SELECT count(*) FROM contacts WHERE id=?", "i", contactId)) {
        NewMessage m = {.body = body, .status = "pending", .delivery = "sms", .outbound = 1,
                        .contact = contactId, .time = (double) smsTimeSec, .sms_deliver = 1,
                        .sms_time = time, .sms_hash = hash};
        message_add(NULL, &m);
    } else {
        LOGW("sms to unknown contact %d", contactId);
    }
    store_unlock();
    free(body);
    free(hash);
}

/* Idempotent: only the first report for a message counts. */
NATIVE(void, markSmsDelivered)(JNIEnv *env, jclass c, jint seq, jboolean success) {
    store_lock();
    if (sql_exec("UPDATE messages SET sms_deliver=0 WHERE seq=? AND sms_deliver=1", "i", seq) > 0)
        message_set_status(seq, success ? "sent" : "failed");
    store_unlock();
}

NATIVE(jobjectArray, getAllPendingSmsMessages)(JNIEnv *env, jclass c) {
    store_lock();
    jobjectArray a = jint_list(env, sql("SELECT seq FROM messages WHERE sms_deliver=1 ORDER BY seq", ""));
    store_unlock();
    return a;
}
