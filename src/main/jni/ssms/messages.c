/* libssms: messages, conversations, image attachments, unread data and the length rule.
 * A conversation is a contact's (group_id NULL) or a group's; seqs only grow, so a conversation's
 * positions are append-only. */
#include <fcntl.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>
#include "engine.h"

#define MESSAGE_COLS "m.id, m.body, m.time, m.outbound, m.encrypted, m.status, c.phone," \
    " m.contact_id, m.group_id, m.seq, m.delivery, m.image, m.imported, m.lat, m.lon, m.sms_id," \
    " m.sms_deliver, m.sms_time, m.action, m.action_contact" \
    " FROM messages m LEFT JOIN contacts c ON c.id=m.contact_id"
#define CONTACT_CONV "contact_id=? AND group_id IS NULL"

int message_add(Batch *b, const NewMessage *m) {
    sql_exec("INSERT INTO messages(body, time, outbound, status, contact_id, group_id, delivery,"
             " image, sms_deliver, sms_time, sms_hash, action, action_contact)"
             " VALUES(coalesce(?, ''), ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
             "tditnnttitttn", m->body, m->time, m->outbound, m->status, m->contact, m->group,
             m->delivery, m->image, m->sms_deliver, m->sms_time, m->sms_hash, m->action,
             m->action_contact);
    int seq = (int) sql_last_id();
    if (m->has_location)
        sql_exec("UPDATE messages SET lat=?, lon=? WHERE seq=?", "ddi", m->lat, m->lon, seq);
    if (m->sms_id)
        sql_exec("UPDATE messages SET sms_id=? WHERE seq=?", "li", m->sms_id, seq);
    event(b, EV_NEW_MESSAGE, seq);
    return seq;
}

/* The one way a message's status changes. */
int message_set_status(int seq, const char *status) {
    store_lock();
    int changed = sql_exec("UPDATE messages SET status=? WHERE seq=? AND status IS NOT ?",
                           "tit", status, seq, status) > 0;
    if (changed) event(NULL, EV_MESSAGE_CHANGED, seq);
    store_unlock();
    return changed;
}

static jobject message_obj(JNIEnv *env, sqlite3_stmt *st) {
#define TEXT(i) (const char *) sqlite3_column_text(st, i)
    jobject att = NULL;
    if (sqlite3_column_type(st, 11) != SQLITE_NULL) {
        jstring p = jnew_str(env, TEXT(11));
        att = (*env)->NewObject(env, J.ImageAttachment, J.image_init, p, sqlite3_column_int(st, 12) != 0);
        (*env)->DeleteLocalRef(env, p);
    } else if (sqlite3_column_type(st, 13) != SQLITE_NULL) {
        att = (*env)->NewObject(env, J.LocationAttachment, J.location_init,
                                sqlite3_column_double(st, 13), sqlite3_column_double(st, 14));
    }
    jobject smsId = sqlite3_column_type(st, 15) == SQLITE_NULL ? NULL
                  : jbox_long(env, sqlite3_column_int64(st, 15));
    jobject refs[] = {jnew_str(env, TEXT(0)), jnew_str(env, TEXT(1)), jnew_str(env, TEXT(5)),
                      jphone(env, TEXT(6)), jinteger(env, st, 7), jinteger(env, st, 8),
                      jnew_str(env, TEXT(10)), att, smsId, jnew_str(env, TEXT(17)),
                      jnew_str(env, TEXT(18)), jinteger(env, st, 19)};
    double t = sqlite3_column_double(st, 2);
    jboolean out = sqlite3_column_int(st, 3) != 0, enc = sqlite3_column_int(st, 4) != 0,
             deliver = sqlite3_column_int(st, 16) != 0;
    jint seq = sqlite3_column_int(st, 9);
    jobject m = J.message_time_double
        ? (*env)->NewObject(env, J.Message, J.message_init, refs[0], refs[1], (jdouble) t, out, enc,
                refs[2], refs[3], refs[4], refs[5], seq, refs[6], refs[7], refs[8], deliver,
                refs[9], refs[10], refs[11])
        : (*env)->NewObject(env, J.Message, J.message_init, refs[0], refs[1], (jfloat) t, out, enc,
                refs[2], refs[3], refs[4], refs[5], seq, refs[6], refs[7], refs[8], deliver,
                refs[9], refs[10], refs[11]);
    for (int i = 0; i < 12; i++)
        if (refs[i]) (*env)->DeleteLocalRef(env, refs[i]);
    if ((*env)->ExceptionCheck(env)) {
        LOGE("message %d: cannot build it", seq);
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
        return NULL;
    }
    return m;
}

static jobject message_by_seq(JNIEnv *env, int seq) {
    sqlite3_stmt *st = sql("SELECT " MESSAGE_COLS " WHERE m.seq=?", "i", seq);
    jobject m = sqlite3_step(st) == SQLITE_ROW ? message_obj(env, st) : NULL;
    sqlite3_finalize(st);
    return m;
}

NATIVE(jobject, getMessage)(JNIEnv *env, jclass c, jint seq) {
    store_lock();
    jobject m = message_by_seq(env, seq);
    store_unlock();
    return m;
}

/* ---- image attachments ---- */

/* The path makeAttachmentPath gave this thread; the thread's next send takes it. */
static pthread_key_t pending_image;
static pthread_once_t pending_once = PTHREAD_ONCE_INIT;
static void pending_init(void) { pthread_key_create(&pending_image, free); }

/* A new, empty file in the attachments folder (malloc'd path); *fd, if given, is open to write. */
static char *new_attachment(int *fd_out) {
    static unsigned counter;
    char *p = malloc(strlen(data_dir) + 64);
    int fd;
    do {
        sprintf(p, "%s/attachments/%lld-%u.jpg", data_dir, (long long) (now() * 1000),
                __sync_add_and_fetch(&counter, 1));
    } while ((fd = open(p, O_WRONLY | O_CREAT | O_EXCL, 0600)) < 0 && access(p, F_OK) == 0);
    if (fd_out) *fd_out = fd;
    else if (fd >= 0) close(fd);
    return p;
}

NATIVE(jstring, makeAttachmentPath)(JNIEnv *env, jclass c) {
    pthread_once(&pending_once, pending_init);
    char *p = new_attachment(NULL);
    free(pthread_getspecific(pending_image));
    pthread_setspecific(pending_image, p);
    return jnew_str(env, p);
}

/* Takes this thread's pending image if Java wrote it (malloc'd path, or NULL). */
static char *take_image(void) {
    pthread_once(&pending_once, pending_init);
    char *p = pthread_getspecific(pending_image);
    pthread_setspecific(pending_image, NULL);
    struct stat s;
    if (p && (stat(p, &s) != 0 || s.st_size == 0)) {
        free(p);
        p = NULL;
    }
    return p;
}

static int copy_file(const char *from, const char *to) {
    FILE *in = fopen(from, "rb"), *out = in ? fopen(to, "wb") : NULL;
    char buf[65536];
    size_t n;
    int ok = out != NULL;
    while (ok && (n = fread(buf, 1, sizeof buf, in)) > 0) ok = fwrite(buf, 1, n, out) == n;
    if (in) fclose(in);
    if (out && fclose(out) != 0) ok = 0;
    return ok;
}

/* Moves the stored image to path; the message then names it as imported. */
NATIVE(void, attachmentExport)(JNIEnv *env, jclass c, jint seq, jstring jpath) {
    char *dest = jstr(env, jpath);
    store_lock();
    char *src = sql_text("SELECT image FROM messages WHERE seq=? AND imported=0", "i", seq);
    if (src && dest && copy_file(src, dest)) {
        sql_exec("UPDATE messages SET image=?, imported=1 WHERE seq=?", "ti", dest, seq);
        unlink(src);
    } else if (src) {
        LOGW("message %d: cannot export its image to %s", seq, dest ? dest : "(null)");
    }
    store_unlock();
    free(src);
    free(dest);
}

/* ---- sending: stored as pending, sent once the server link takes it (remote.c) ---- */

static void send_message(JNIEnv *env, jstring text, int contact, int group, const char *delivery,
                         int has_location, double lat, double lon) {
    char *body = jstr(env, text);
    char *image = !has_location && strcmp(delivery, "ip") == 0 ? take_image() : NULL;
    store_lock();
    int known = group
        ? sql_int(0, "SELECT count(*) FROM chat_groups WHERE id=? AND active=1", "i", group)
        : sql_int(0, "SELECT count(*) FROM contacts WHERE id=?", "i", contact);
    if (known) {
        NewMessage m = {.body = body, .status = "pending", .delivery = delivery, .image = image,
                        .outbound = 1, .contact = contact, .group = group, .time = now(),
                        .has_location = has_location, .lat = lat, .lon = lon};
        remote_send(message_add(NULL, &m));
    } else {
        LOGW("send to unknown %s %d", group ? "group" : "contact", group ? group : contact);
    }
    store_unlock();
    free(body);
    free(image);
}

static const char *ip_or_gateway(JNIEnv *env, jstring key) {
    char *k = jstr(env, key);
    const char *d = k && strcmp(k, "gateway_sms") == 0 ? "gateway_sms" : "ip";
    free(k);
    return d;
}

NATIVE(void, sendMessage)(JNIEnv *env, jclass c, jstring text, jint contactId, jstring deliveryKey) {
    send_message(env, text, contactId, 0, ip_or_gateway(env, deliveryKey), 0, 0, 0);
}

NATIVE(void, sendMessageWithLocationAttachment)(JNIEnv *env, jclass c, jstring text, jint contactId,
        jstring deliveryKey, jdouble latitude, jdouble longitude) {
    send_message(env, text, contactId, 0, ip_or_gateway(env, deliveryKey), 1, latitude, longitude);
}

NATIVE(void, sendGroupMessage)(JNIEnv *env, jclass c, jstring text, jint groupId) {
    send_message(env, text, 0, groupId, "ip", 0, 0, 0);
}

NATIVE(void, sendGroupMessageWithLocationAttachment)(JNIEnv *env, jclass c, jstring text,
        jint groupId, jdouble latitude, jdouble longitude) {
    send_message(env, text, 0, groupId, "ip", 1, latitude, longitude);
}

/* ---- conversations ---- */

static jintArray seqs(JNIEnv *env, sqlite3_stmt *st, int max) {
    int n = 0, *v = malloc((max > 0 ? max : 1) * sizeof *v);
    while (n < max && sqlite3_step(st) == SQLITE_ROW) v[n++] = sqlite3_column_int(st, 0);
    sqlite3_finalize(st);
    jintArray a = (*env)->NewIntArray(env, n);
    (*env)->SetIntArrayRegion(env, a, 0, n, v);
    free(v);
    return a;
}

/* Each conversation's latest message, the most recent conversation first. */
NATIVE(jintArray, getOverviewMessageSeqs)(JNIEnv *env, jclass c) {
    store_lock();
    int n = (int) sql_int(0, "SELECT count(DISTINCT coalesce(-group_id, contact_id)) FROM messages", "");
    jintArray a = seqs(env, sql("SELECT m.seq FROM messages m JOIN (SELECT max(seq) seq FROM messages"
            " GROUP BY coalesce(-group_id, contact_id)) l ON l.seq=m.seq"
            " ORDER BY m.time DESC, m.seq DESC", ""), n);
    store_unlock();
    return a;
}

static jintArray conversation_seqs(JNIEnv *env, const char *where, int id, int start, int limit) {
    char q[200];
    snprintf(q, sizeof q, "SELECT seq FROM messages WHERE %s ORDER BY seq LIMIT ? OFFSET ?", where);
    store_lock();
    jintArray a = seqs(env, sql(q, "iii", id, limit, start), limit);
    store_unlock();
    return a;
}

NATIVE(jintArray, getConversationMessageSeqs)(JNIEnv *env, jclass c, jint contactId, jint start, jint limit) {
    return conversation_seqs(env, CONTACT_CONV, contactId, start, limit);
}

NATIVE(jintArray, getGroupConversationMessageSeqs)(JNIEnv *env, jclass c, jint groupId, jint start, jint limit) {
    return conversation_seqs(env, "group_id=?", groupId, start, limit);
}

static jint count(const char *where, int id) {
    char q[200];
    snprintf(q, sizeof q, "SELECT count(*) FROM messages WHERE %s", where);
    store_lock();
    jint n = (jint) sql_int(0, q, "i", id);
    store_unlock();
    return n;
}

#define UNREAD " AND outbound=0 AND encrypted=0 AND status='unread'"

NATIVE(jint, getConversationMessagesCount)(JNIEnv *env, jclass c, jint id) { return count(CONTACT_CONV, id); }
NATIVE(jint, getGroupConversationMessagesCount)(JNIEnv *env, jclass c, jint id) { return count("group_id=?", id); }
NATIVE(jint, getConversationUnreadCount)(JNIEnv *env, jclass c, jint id) { return count(CONTACT_CONV UNREAD, id); }
NATIVE(jint, getGroupConversationUnreadCount)(JNIEnv *env, jclass c, jint id) { return count("group_id=?" UNREAD, id); }
NATIVE(jboolean, conversationEmpty)(JNIEnv *env, jclass c, jint id) { return count(CONTACT_CONV, id) == 0; }

NATIVE(jboolean, conversationsEmpty)(JNIEnv *env, jclass c) {
    store_lock();
    jboolean r = sql_int(0, "SELECT count(*) FROM messages", "") == 0;
    store_unlock();
    return r;
}

NATIVE(jobject, getUnreadMessages)(JNIEnv *env, jclass c) {
    store_lock();
    int n = (int) sql_int(0, "SELECT count(*) FROM messages WHERE 1" UNREAD, "");
    jobject single = n == 1 ? message_by_seq(env, (int) sql_int(0, "SELECT seq FROM messages"
                                                   " WHERE 1" UNREAD, "")) : NULL;
    sqlite3_stmt *st = sql("SELECT m.group_id, m.contact_id, c.phone, max(m.seq) latest"
            " FROM messages m LEFT JOIN contacts c ON c.id=m.contact_id WHERE 1" UNREAD
            " GROUP BY coalesce(-m.group_id, m.contact_id) ORDER BY latest DESC", "");
    int k = (int) sql_int(0, "SELECT count(DISTINCT coalesce(-group_id, contact_id)) FROM messages"
                          " WHERE 1" UNREAD, "");
    jobjectArray refs = (*env)->NewObjectArray(env, k, J.ContactRef, NULL);
    for (int i = 0; i < k && sqlite3_step(st) == SQLITE_ROW; i++) {
        jobject r;
        if (sqlite3_column_type(st, 0) != SQLITE_NULL) {
            r = (*env)->NewObject(env, J.ChatContactRef, J.chat_init, sqlite3_column_int(st, 0));
        } else {
            jobject phone = jphone(env, (const char *) sqlite3_column_text(st, 2));
            r = (*env)->NewObject(env, J.SingleContactRef, J.single_init, sqlite3_column_int(st, 1), phone);
            if (phone) (*env)->DeleteLocalRef(env, phone);
        }
        (*env)->SetObjectArrayElement(env, refs, i, r);
        (*env)->DeleteLocalRef(env, r);
    }
    sqlite3_finalize(st);
    store_unlock();
    return (*env)->NewObject(env, J.UnreadData, J.unread_init, n, single, refs);
}

/* Called on every bind of an unread row: cheap, and silent once read. The sender of an app
 * message learns it from a read receipt. */
NATIVE(void, markMessageRead)(JNIEnv *env, jclass c, jint seq) {
    store_lock();
    if (sql_int(0, "SELECT count(*) FROM messages WHERE seq=?" UNREAD, "i", seq)) {
        message_set_status(seq, "read");
        if (sql_exec("UPDATE messages SET receipt=1 WHERE seq=? AND mid IS NOT NULL", "i", seq) > 0)
            remote_read(seq);
    }
    store_unlock();
}

/* ---- what the server relays and reports (remote.c hands it here) ---- */

/* An app message to this account (gid 0: from a contact), stored unread once: the server may
 * relay it again until acknowledged. The image, if any, goes to a file of its own. */
void message_received(long long mid, const char *from, int gid, double time, const char *text,
                      const char *jpeg, size_t jpeg_len, int has_location, double lat, double lon) {
    Batch b = {NULL, NULL};
    store_lock();
    int group = gid ? (int) sql_int(0, "SELECT id FROM chat_groups WHERE gid=?", "i", gid) : 0;
    if (sql_int(0, "SELECT count(*) FROM messages WHERE mid=? AND outbound=0", "l", mid)) {
        store_unlock();
        return;
    }
    if (gid && !group) {
        LOGW("message %lld to unknown group %d", mid, gid);
        store_unlock();
        return;
    }
    char *image = NULL;
    if (jpeg) {
        int fd;
        image = new_attachment(&fd);
        if (fd < 0 || write(fd, jpeg, jpeg_len) != (ssize_t) jpeg_len) LOGW("message %lld: image not stored", mid);
        if (fd >= 0) close(fd);
    }
    int created, contact = contact_ensure(from, NULL, 0, &created);
    if (created) remote_lookup(contact);   /* newContact once the server said whether it is a user */
    NewMessage m = {.body = text, .status = "unread", .delivery = "ip", .image = image,
                    .contact = contact, .group = group, .time = time,
                    .has_location = has_location, .lat = lat, .lon = lon};
    int seq = message_add(&b, &m);
    sql_exec("UPDATE messages SET mid=? WHERE seq=?", "li", mid, seq);
    store_unlock();
    batch_flush(&b);
    free(image);
}

/* The server took the outbound message seq as mid: it is sent. */
void message_sent(int seq, long long mid) {
    store_lock();
    if (mid) sql_exec("UPDATE messages SET mid=? WHERE seq=?", "li", mid, seq);
    message_set_status(seq, "sent");
    store_unlock();
}

/* The server's word on an outbound message (unread: delivered): a status only moves on, from
 * pending to sent, unread and read; failed ends a message to a contact that was not delivered,
 * while a group message goes on with the members that got it. */
void message_reported(int seq, long long mid, const char *status) {
    int to = strcmp(status, "read") == 0 ? 3 : strcmp(status, "unread") == 0 ? 2 : 0;
    store_lock();
    if (sql_int(0, "SELECT count(*) FROM messages WHERE seq=? AND outbound=1 AND (mid IS NULL OR mid=?)"
                " AND CASE status WHEN 'pending' THEN 0 WHEN 'sent' THEN 1 WHEN 'unread' THEN 2"
                " WHEN 'read' THEN 3 ELSE 4 END < ? AND (? > 0 OR group_id IS NULL)",
                "ilii", seq, mid, to ? to : 2, to))
        message_set_status(seq, status);
    store_unlock();
}

/* Deletes the messages where selects, each with messageChanged (a batch of them if batch). */
static void delete_where(const char *where, int id, int batch) {
    char q[200];
    snprintf(q, sizeof q, "SELECT seq, image, imported FROM messages WHERE %s", where);
    Batch b = {NULL, NULL};
    store_lock();
    sqlite3_stmt *st = sql(q, "i", id);
    int n = 0;
    while (sqlite3_step(st) == SQLITE_ROW) {
        if (n++ == 0 && batch) event(&b, EV_BATCH_BEGIN);
        if (sqlite3_column_type(st, 1) != SQLITE_NULL && !sqlite3_column_int(st, 2))
            unlink((const char *) sqlite3_column_text(st, 1));
        event(&b, EV_MESSAGE_CHANGED, sqlite3_column_int(st, 0));
    }
    sqlite3_finalize(st);
    snprintf(q, sizeof q, "DELETE FROM messages WHERE %s", where);
    sql_exec(q, "i", id);
    if (n && batch) event(&b, EV_BATCH_END);
    store_unlock();
    batch_flush(&b);
}

NATIVE(void, deleteMessage)(JNIEnv *env, jclass c, jint seq) { delete_where("seq=?", seq, 0); }
NATIVE(void, deleteConversation)(JNIEnv *env, jclass c, jint contactId) { delete_where(CONTACT_CONV, contactId, 1); }
NATIVE(void, deleteGroupConversation)(JNIEnv *env, jclass c, jint groupId) { delete_where("group_id=?", groupId, 1); }

/* ---- length ---- */

#define IP_MAX 2000      /* characters in one app message */
#define SMS_MAX_PARTS 10

/* GSM 03.38: 1 for the default alphabet, 2 for the extension table, 0 for neither. */
static int gsm_septets(jchar ch) {
    static const jchar basic[] = {0xA3, 0xA5, 0xE8, 0xE9, 0xF9, 0xEC, 0xF2, 0xC7, 0xD8, 0xF8, 0xC5,
        0xE5, 0x394, 0x3A6, 0x393, 0x39B, 0x3A9, 0x3A0, 0x3A8, 0x3A3, 0x398, 0x39E, 0xC6, 0xE6,
        0xDF, 0xC9, 0xA4, 0xA1, 0xC4, 0xD6, 0xD1, 0xDC, 0xA7, 0xBF, 0xE4, 0xF6, 0xF1, 0xFC, 0xE0};
    static const jchar ext[] = {0x0C, '^', '{', '}', '\\', '[', '~', ']', '|', 0x20AC};
    if ((ch >= 0x20 && ch <= 0x5A) || ch == '_' || (ch >= 'a' && ch <= 'z') || ch == '\n' || ch == '\r')
        return 1;
    for (size_t i = 0; i < sizeof basic / sizeof *basic; i++) if (basic[i] == ch) return 1;
    for (size_t i = 0; i < sizeof ext / sizeof *ext; i++) if (ext[i] == ch) return 2;
    return 0;
}

/* "sms"/"gateway_sms": 7-bit parts of 160 (153 each when split), else UCS-2 parts of 70 (67);
 * max is what the counted parts hold. Anything else is an app message of up to IP_MAX characters. */
NATIVE(jobject, getMessageLength)(JNIEnv *env, jclass c, jstring deliveryKey, jstring text) {
    char *key = jstr(env, deliveryKey);
    int sms = key && (strcmp(key, "sms") == 0 || strcmp(key, "gateway_sms") == 0);
    free(key);
    jsize n = text ? (*env)->GetStringLength(env, text) : 0;
    const jchar *s = n ? (*env)->GetStringChars(env, text, NULL) : NULL;
    int septets = 0, gsm = 1, chars = n;
    for (jsize i = 0; i < n; i++) {
        int k = gsm_septets(s[i]);
        if (!k) gsm = 0;
        septets += k;
        if (s[i] >= 0xDC00 && s[i] <= 0xDFFF && i && s[i - 1] >= 0xD800 && s[i - 1] <= 0xDBFF)
            chars--;   /* one character in two UTF-16 units */
    }
    if (s) (*env)->ReleaseStringChars(env, text, s);
    int len = chars, max = IP_MAX, parts = 1, valid = chars <= IP_MAX;
    if (sms) {
        int single = gsm ? 160 : 70, multi = gsm ? 153 : 67;
        len = gsm ? septets : n;
        if (len > single) parts = (len + multi - 1) / multi;
        max = parts == 1 ? single : parts * multi;
        valid = parts <= SMS_MAX_PARTS;
    }
    return (*env)->NewObject(env, J.MessageLength, J.length_init, valid, max, len, parts);
}
