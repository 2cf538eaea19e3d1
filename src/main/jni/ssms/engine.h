/* libssms: what the engine's files share. */
#ifndef SSMS_ENGINE_H
#define SSMS_ENGINE_H

#include <jni.h>
#include <stdarg.h>
#include <sqlite3.h>
#include "ssms-log.h"

#define NATIVE(ret, name) JNIEXPORT ret JNICALL Java_com_valtenia_ssms_backend_NativeBackend_##name

/* ---- jni.c: cached classes, Java objects, the event queue ---- */

typedef struct {
    jclass Integer, Long, String, PhoneNumber, Contact, Message, ImageAttachment, LocationAttachment,
           ChatContactGroup, MessageLength, News, UnreadData, SingleContactRef, ChatContactRef,
           ContactRef;
    jmethodID integer_valueOf, integer_intValue, long_valueOf, list_size, list_get, phone_init, contact_init,
              message_init, image_init, location_init, group_init, length_init, news_init,
              unread_init, single_init, chat_init;
    int message_time_double;   /* Message takes its time as double rather than float */
} Jni;
extern Jni J;

/* EventHandler methods; the argument kinds are I int, Z boolean, J long, S string. */
enum Ev {
    EV_VERSION_NEWS, EV_BATCH_BEGIN, EV_BATCH_END, EV_IDLE, EV_GATEWAY_SMS_UPDATE, EV_SMS_DELETED,
    EV_STATUS_CHANGED, EV_NEW_MESSAGE, EV_MESSAGE_CHANGED, EV_CONTACT_UPDATED,
    EV_CONTACT_STATUS_CHANGED, EV_NEW_CONTACT, EV_GROUP_UPDATED, EV_GROUP_MEMBER_UPDATED,
    EV_NEW_GROUP, EV_NEW_GROUP_MEMBER, EV_AUTHENTICATION_FAILURE, EV_PROTOCOL_INCOMPATIBLE,
    EV_OBLITERATE_COMPLETE, EV_HANDLE_RESYNC, EV_CONTACT_MERGED, EV_COUNT
};

/* Callback interface methods. */
enum Cb {
    CB_SUCCESS, CB_FAILURE, CB_ABORT, CB_PASSWORD_SUCCESS, CB_PASSWORD_FAILURE, CB_PASSWORD_ABORT,
    CB_DELETE_SUCCESS, CB_DELETE_FAILURE, CB_DELETE_ABORT, CB_PURCHASE_INITIATED,
    CB_VOUCHER_SUCCESS, CB_VOUCHER_FAILURE, CB_VOUCHER_ABORT, CB_CONTACT_REFRESHED,
    CB_PROTOCOL_INCOMPATIBLE, CB_COUNT
};

/* Events collected while the store is changed, queued together by batch_flush. */
typedef struct Event Event;
typedef struct { Event *head, *tail; } Batch;

/* Queue an event (b NULL: at once) for the engine's thread; never delivered inside the caller. */
void event(Batch *b, enum Ev ev, ...);
void batch_flush(Batch *b);
/* Queue a callback on cb (a global ref); last: delete the ref once delivered. */
void callback(jobject cb, int last, enum Cb c, ...);
void callbackv(jobject cb, int last, enum Cb c, va_list ap);
/* Drop queued EventHandler events (after a wipe their ids name nothing). */
void events_purge(void);

char *jstr(JNIEnv *env, jstring s);          /* malloc'd UTF-8, or NULL */
jstring jnew_str(JNIEnv *env, const char *s); /* NULL stays NULL */
jobject jphone(JNIEnv *env, const char *normalized);
jobject jbox(JNIEnv *env, int v);
jobject jbox_long(JNIEnv *env, long long v);
jobject jinteger(JNIEnv *env, sqlite3_stmt *st, int col); /* NULL column: null */
jobjectArray jint_list(JNIEnv *env, sqlite3_stmt *st);     /* Integer[] of column 0 */
int jlist_size(JNIEnv *env, jobject list);                 /* List<Integer>; null is empty */
int jlist_int(JNIEnv *env, jobject list, int i);

/* ---- store.c: the SQLite store under NativeBackend.dataDir ---- */

extern const char *data_dir;
int store_open(const char *dir);   /* finishes an interrupted wipe first */
void store_wipe(void);
int store_wiping(void);
void store_lock(void);
void store_unlock(void);

/* Bind kinds: i int, n int with 0 as NULL, l int64, d double, t text (NULL as NULL). */
sqlite3_stmt *sql(const char *q, const char *kinds, ...);
int sql_exec(const char *q, const char *kinds, ...);              /* changes, or -1 */
long long sql_int(long long def, const char *q, const char *kinds, ...);
char *sql_text(const char *q, const char *kinds, ...);           /* malloc'd, or NULL */
long long sql_last_id(void);

char *setting_get(const char *key);
void setting_set(const char *key, const char *value);   /* NULL deletes */
double now(void);                                        /* epoch seconds */

/* ---- contacts.c ---- */
int contact_ensure(const char *phone, const char *name, int from_book, int *created);
/* What the server says (numbers normalized; key and change NULL: no user; online -1: not said). */
void contact_user(const char *phone, const char *key, const char *change, int online);
void contact_presence(const char *phone, int online);
void contact_recommended(const char *phone);
int contact_successor(int stale, const char *number);   /* the successor's contact id */
char **contact_phones(int contact);     /* the live contacts' numbers (0: all), NULL-terminated */
char **group_phones(int group);         /* the members' numbers */
void list_free(char **list);
void group_created(int group, int gid, char **members, int n);
void group_event(int gid, const char *name, const char *action, const char *actor, const char *subject,
                 char **members, int n);

/* ---- messages.c ---- */
typedef struct {
    const char *body, *status, *delivery, *image, *sms_time, *sms_hash, *action;
    int outbound, contact, group, action_contact, sms_deliver, has_location;
    double time, lat, lon;
    long long sms_id;
} NewMessage;
int message_add(Batch *b, const NewMessage *m);    /* seq; queues newMessage */
int message_set_status(int seq, const char *status); /* queues messageChanged on a change */
/* Issue 7a, what the server relays and reports: a message to this account (gid 0: from a
 * contact; jpeg NULL: no image), the server's id of a sent one, and its status (unread: delivered,
 * read, failed). */
void message_received(long long mid, const char *from, int gid, double time, const char *text,
                      const char *jpeg, size_t jpeg_len, int has_location, double lat, double lon);
void message_sent(int seq, long long mid);
void message_reported(int seq, long long mid, const char *status);

/* ---- remote.c ---- */
void remote_start(const char *hostport);   /* the server's "host:port", or NULL: offline */
void remote_reset(void);
void remote_setting_changed(const char *key);   /* the app set it: the server may keep it */
void remote_send(int seq);          /* issue 7a: the pending message goes to the server */
void remote_read(int seq);          /* issue 7a: the read receipt for the received message seq */
void remote_lookup(int contact);   /* asks whether the new contact is a user, then newContact */
/* A group request: gcreate (the group's name and members), gname, gadd, gremove (arg: the name or
 * the member's number), gleave. */
void remote_group(int group, const char *verb, const char *arg);

#endif
