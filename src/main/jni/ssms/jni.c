/* libssms: main(), the cached classes, Java objects, and the engine's own event thread.
 *
 * Every EventHandler and callback call is queued here and made by the thread that runs main(),
 * never inside the Java call that caused it: Backend.onEvent is synchronized on Backend.class,
 * which obliterate() holds while it calls in. */
#include <pthread.h>
#include <stdarg.h>
#include <stdlib.h>
#include <string.h>
#include "engine.h"

Jni J;
static jobject handler;                 /* NativeBackend.eventHandler */
static jmethodID ev_mid[EV_COUNT], cb_mid[CB_COUNT];

static const char *const ev_def[EV_COUNT][3] = {   /* name, signature, argument kinds */
    {"onVersionNews", "()V", ""}, {"onBatchBegin", "()V", ""}, {"onBatchEnd", "()V", ""},
    {"onIdle", "()V", ""}, {"gatewaySmsUpdate", "()V", ""}, {"smsDeleted", "(J)V", "J"},
    {"statusChanged", "(Z)V", "Z"}, {"newMessage", "(I)V", "I"}, {"messageChanged", "(I)V", "I"},
    {"contactUpdated", "(I)V", "I"}, {"contactStatusChanged", "(I)V", "I"},
    {"newContact", "(I)V", "I"}, {"groupUpdated", "(I)V", "I"},
    {"groupMemberUpdated", "(II)V", "II"}, {"newGroup", "(I)V", "I"},
    {"newGroupMember", "(II)V", "II"}, {"authenticationFailure", "()V", ""},
    {"protocolIncompatible", "(Ljava/lang/String;Ljava/lang/String;)V", "SS"},
    {"obliterateComplete", "()V", ""}, {"handleResync", "()V", ""},
    {"contactMerged", "(II)V", "II"},
};

#define NB "com/valtenia/ssms/backend/NativeBackend$"
static const char *const cb_def[CB_COUNT][4] = {   /* interface, name, signature, kinds */
    {NB "Callback", "onSuccess", "()V", ""}, {NB "Callback", "onFailure", "()V", ""},
    {NB "Callback", "onAbort", "()V", ""},
    {NB "ChangePasswordCallback", "onChangePasswordSuccess", "()V", ""},
    {NB "ChangePasswordCallback", "onChangePasswordFailure", "(Z)V", "Z"},
    {NB "ChangePasswordCallback", "onChangePasswordAbort", "()V", ""},
    {NB "DeleteAccountCallback", "onDeleteAccountSuccess", "()V", ""},
    {NB "DeleteAccountCallback", "onDeleteAccountFailure", "(Z)V", "Z"},
    {NB "DeleteAccountCallback", "onDeleteAccountAbort", "()V", ""},
    {NB "InitiatePurchaseCallback", "onPurchaseInitiated", "(Ljava/lang/String;)V", "S"},
    {NB "RedeemVoucherCallback", "onSuccess", "()V", ""},
    {NB "RedeemVoucherCallback", "onFailure", "(Ljava/lang/String;Ljava/lang/String;)V", "SS"},
    {NB "RedeemVoucherCallback", "onAbort", "()V", ""},
    {NB "RefreshContactCallback", "onContactRefreshed", "(Ljava/lang/Integer;)V", "N"},
    {NB "BaseCallback", "onProtocolIncompatible", "(Ljava/lang/String;Ljava/lang/String;)V", "SS"},
};

/* ---- the queue ---- */

struct Event {
    Event *next;
    jobject target;         /* the handler, or a callback's global ref */
    int last;               /* delete target after the call */
    jmethodID mid;
    const char *kinds;      /* I int, Z boolean, J long, S string, N Integer (0 is null) */
    long long n[2];
    char *s[2];
};

static pthread_mutex_t qlock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t qcond = PTHREAD_COND_INITIALIZER;
static Batch queue;

static void push(Batch *b, Event *e) {
    if (b->tail) b->tail->next = e; else b->head = e;
    b->tail = e;
}

void batch_flush(Batch *b) {
    if (!b->head) return;
    pthread_mutex_lock(&qlock);
    if (queue.tail) queue.tail->next = b->head; else queue.head = b->head;
    queue.tail = b->tail;
    pthread_cond_signal(&qcond);
    pthread_mutex_unlock(&qlock);
    b->head = b->tail = NULL;
}

static void post(Batch *b, jobject target, int last, jmethodID mid, const char *kinds, va_list ap) {
    Event *e = calloc(1, sizeof *e);
    e->target = target;
    e->last = last;
    e->mid = mid;
    e->kinds = kinds;
    for (int i = 0; kinds[i]; i++) {
        if (kinds[i] == 'S') {
            const char *s = va_arg(ap, const char *);
            e->s[i] = s ? strdup(s) : NULL;
        } else if (kinds[i] == 'J') {
            e->n[i] = va_arg(ap, long long);
        } else {
            e->n[i] = va_arg(ap, int);
        }
    }
    Batch one = {e, e};
    if (b) push(b, e); else batch_flush(&one);
}

void event(Batch *b, enum Ev ev, ...) {
    va_list ap;
    va_start(ap, ev);
    post(b, handler, 0, ev_mid[ev], ev_def[ev][2], ap);
    va_end(ap);
}

void callbackv(jobject cb, int last, enum Cb c, va_list ap) {
    post(NULL, cb, last, cb_mid[c], cb_def[c][3], ap);
}

void callback(jobject cb, int last, enum Cb c, ...) {
    va_list ap;
    va_start(ap, c);
    callbackv(cb, last, c, ap);
    va_end(ap);
}

void events_purge(void) {
    pthread_mutex_lock(&qlock);
    Batch keep = {NULL, NULL};
    for (Event *e = queue.head, *next; e; e = next) {
        next = e->next;
        e->next = NULL;
        if (e->target == handler) {
            free(e->s[0]);
            free(e->s[1]);
            free(e);
        } else {
            push(&keep, e);
        }
    }
    queue = keep;
    pthread_mutex_unlock(&qlock);
}

static void deliver(JNIEnv *env, Event *e) {
    jvalue a[2];
    for (int i = 0; e->kinds[i]; i++) {
        switch (e->kinds[i]) {
        case 'Z': a[i].z = e->n[i] != 0; break;
        case 'J': a[i].j = e->n[i]; break;
        case 'S': a[i].l = jnew_str(env, e->s[i]); break;
        case 'N': a[i].l = e->n[i] ? jbox(env, (int) e->n[i]) : NULL; break;
        default: a[i].i = (jint) e->n[i];
        }
    }
    (*env)->CallVoidMethodA(env, e->target, e->mid, a);
    if ((*env)->ExceptionCheck(env)) {
        LOGE("exception in an event or callback");
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
    for (int i = 0; e->kinds[i]; i++)
        if (e->kinds[i] == 'S' || e->kinds[i] == 'N') {
            if (a[i].l) (*env)->DeleteLocalRef(env, a[i].l);
            free(e->s[i]);
        }
    if (e->last) (*env)->DeleteGlobalRef(env, e->target);
    free(e);
}

/* ---- Java helpers ---- */

/* Java strings to and from standard UTF-8, which the store and the server carry
 * (JNI's own UTF functions use a modified form that breaks characters beyond U+FFFF). */
char *jstr(JNIEnv *env, jstring s) {
    if (!s) return NULL;
    jsize n = (*env)->GetStringLength(env, s);
    const jchar *c = (*env)->GetStringChars(env, s, NULL);
    if (!c) return NULL;
    char *r = malloc(n * 3 + 1), *p = r;
    for (jsize i = 0; i < n; i++) {
        unsigned u = c[i];
        if (u >= 0xD800 && u < 0xDC00 && i + 1 < n && c[i + 1] >= 0xDC00 && c[i + 1] < 0xE000)
            u = 0x10000 + ((u - 0xD800) << 10) + (c[++i] - 0xDC00);
        if (u < 0x80) *p++ = u;
        else if (u < 0x800) { *p++ = 0xC0 | u >> 6; *p++ = 0x80 | (u & 0x3F); }
        else if (u < 0x10000) { *p++ = 0xE0 | u >> 12; *p++ = 0x80 | (u >> 6 & 0x3F); *p++ = 0x80 | (u & 0x3F); }
        else { *p++ = 0xF0 | u >> 18; *p++ = 0x80 | (u >> 12 & 0x3F); *p++ = 0x80 | (u >> 6 & 0x3F); *p++ = 0x80 | (u & 0x3F); }
    }
    *p = 0;
    (*env)->ReleaseStringChars(env, s, c);
    return r;
}

jstring jnew_str(JNIEnv *env, const char *s) {
    if (!s) return NULL;
    const unsigned char *b = (const unsigned char *) s;
    jchar *c = malloc((strlen(s) + 1) * sizeof(jchar));
    jsize n = 0;
    while (*b) {
        unsigned u = *b++, more = u >= 0xF0 ? 3 : u >= 0xE0 ? 2 : u >= 0xC0 ? 1 : 0;
        int bad = (u & 0xC0) == 0x80;
        if (more) u &= 0x3F >> more;
        for (; more && (*b & 0xC0) == 0x80; more--) u = u << 6 | (*b++ & 0x3F);
        if (more || bad) u = 0xFFFD;
        if (u >= 0x10000) { c[n++] = 0xD800 + ((u - 0x10000) >> 10); u = 0xDC00 + (u & 0x3FF); }
        c[n++] = u;
    }
    jstring r = (*env)->NewString(env, c, n);
    free(c);
    return r;
}

jobject jphone(JNIEnv *env, const char *normalized) {
    if (!normalized || !*normalized) return NULL;
    jstring s = jnew_str(env, normalized);
    jobject p = (*env)->NewObject(env, J.PhoneNumber, J.phone_init, s, JNI_TRUE);
    (*env)->DeleteLocalRef(env, s);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        return NULL;
    }
    return p;
}

/* Integer.valueOf and Long.valueOf; the JNI check wants each call's exception looked at. */
jobject jbox(JNIEnv *env, int v) {
    jobject o = (*env)->CallStaticObjectMethod(env, J.Integer, J.integer_valueOf, v);
    return (*env)->ExceptionCheck(env) ? NULL : o;
}

jobject jbox_long(JNIEnv *env, long long v) {
    jobject o = (*env)->CallStaticObjectMethod(env, J.Long, J.long_valueOf, (jlong) v);
    return (*env)->ExceptionCheck(env) ? NULL : o;
}

jobject jinteger(JNIEnv *env, sqlite3_stmt *st, int col) {
    return sqlite3_column_type(st, col) == SQLITE_NULL ? NULL : jbox(env, sqlite3_column_int(st, col));
}

jobjectArray jint_list(JNIEnv *env, sqlite3_stmt *st) {
    int n = 0, cap = 16;
    int *v = malloc(cap * sizeof *v);
    while (sqlite3_step(st) == SQLITE_ROW) {
        if (n == cap) v = realloc(v, (cap *= 2) * sizeof *v);
        v[n++] = sqlite3_column_int(st, 0);
    }
    sqlite3_finalize(st);
    jobjectArray a = (*env)->NewObjectArray(env, n, J.Integer, NULL);
    for (int i = 0; a && i < n; i++) {
        jobject o = jbox(env, v[i]);
        (*env)->SetObjectArrayElement(env, a, i, o);
        (*env)->DeleteLocalRef(env, o);
    }
    free(v);
    return a;
}

int jlist_size(JNIEnv *env, jobject list) {
    int n = list ? (*env)->CallIntMethod(env, list, J.list_size) : 0;
    return (*env)->ExceptionCheck(env) ? 0 : n;
}

int jlist_int(JNIEnv *env, jobject list, int i) {
    jobject o = (*env)->CallObjectMethod(env, list, J.list_get, i);
    if ((*env)->ExceptionCheck(env) || !o) return 0;
    int v = (*env)->CallIntMethod(env, o, J.integer_intValue);
    (*env)->DeleteLocalRef(env, o);
    return (*env)->ExceptionCheck(env) ? 0 : v;
}

/* ---- startup ---- */

static jclass global_class(JNIEnv *env, const char *name) {
    jclass c = (*env)->FindClass(env, name);
    return c ? (*env)->NewGlobalRef(env, c) : NULL;
}

#define D "Lcom/valtenia/ssms/domain/"
static int cache(JNIEnv *env) {
    jclass list = (*env)->FindClass(env, "java/util/List");
    if (!list) return 0;
    J.list_size = (*env)->GetMethodID(env, list, "size", "()I");
    J.list_get = (*env)->GetMethodID(env, list, "get", "(I)Ljava/lang/Object;");
#define CLASS(f, name) if (!(J.f = global_class(env, name))) return 0
#define CTOR(f, c, sig) if (!(J.f = (*env)->GetMethodID(env, J.c, "<init>", sig))) return 0
    CLASS(Integer, "java/lang/Integer");
    CLASS(Long, "java/lang/Long");
    CLASS(String, "java/lang/String");
    CLASS(PhoneNumber, "com/valtenia/ssms/domain/PhoneNumber");
    CLASS(Contact, "com/valtenia/ssms/domain/Contact");
    CLASS(Message, "com/valtenia/ssms/domain/Message");
    CLASS(ImageAttachment, "com/valtenia/ssms/domain/ImageAttachment");
    CLASS(LocationAttachment, "com/valtenia/ssms/domain/LocationAttachment");
    CLASS(ChatContactGroup, "com/valtenia/ssms/domain/ChatContactGroup");
    CLASS(MessageLength, "com/valtenia/ssms/domain/MessageLength");
    CLASS(News, "com/valtenia/ssms/domain/News");
    CLASS(UnreadData, "com/valtenia/ssms/backend/UnreadData");
    CLASS(SingleContactRef, "com/valtenia/ssms/domain/SingleContactRef");
    CLASS(ChatContactRef, "com/valtenia/ssms/domain/ChatContactRef");
    CLASS(ContactRef, "com/valtenia/ssms/domain/ContactRef");
    J.integer_valueOf = (*env)->GetStaticMethodID(env, J.Integer, "valueOf", "(I)Ljava/lang/Integer;");
    J.integer_intValue = (*env)->GetMethodID(env, J.Integer, "intValue", "()I");
    J.long_valueOf = (*env)->GetStaticMethodID(env, J.Long, "valueOf", "(J)Ljava/lang/Long;");
    CTOR(phone_init, PhoneNumber, "(Ljava/lang/String;Z)V");
    CTOR(contact_init, Contact, "(IZZZLjava/lang/Integer;Ljava/lang/String;Ljava/lang/String;"
         D "PhoneNumber;Ljava/lang/String;Ljava/lang/Integer;ZZ)V");
    CTOR(image_init, ImageAttachment, "(Ljava/lang/String;Z)V");
    CTOR(location_init, LocationAttachment, "(DD)V");
    CTOR(group_init, ChatContactGroup, "(ILjava/lang/String;ZZZZ[Ljava/lang/Integer;)V");
    CTOR(length_init, MessageLength, "(ZIII)V");
    CTOR(news_init, News, "(ILjava/lang/String;)V");
    CTOR(unread_init, UnreadData, "(I" D "Message;[" D "ContactRef;)V");
    CTOR(single_init, SingleContactRef, "(I" D "PhoneNumber;)V");
    CTOR(chat_init, ChatContactRef, "(I)V");
    /* Message's time is a double of seconds; a float is taken too. */
    const char *msg_sig = "(Ljava/lang/String;Ljava/lang/String;%cZZLjava/lang/String;" D
        "PhoneNumber;Ljava/lang/Integer;Ljava/lang/Integer;ILjava/lang/String;" D
        "MessageAttachment;Ljava/lang/Long;ZLjava/lang/String;Ljava/lang/String;Ljava/lang/Integer;)V";
    char sig[400];
    for (int i = 0; i < 2 && !J.message_init; i++) {
        (*env)->ExceptionClear(env);
        snprintf(sig, sizeof sig, msg_sig, i ? 'D' : 'F');
        J.message_init = (*env)->GetMethodID(env, J.Message, "<init>", sig);
        J.message_time_double = i;
    }
    if (!J.message_init) return 0;

    jclass h = (*env)->GetObjectClass(env, handler);
    for (int i = 0; i < EV_COUNT; i++)
        if (!(ev_mid[i] = (*env)->GetMethodID(env, h, ev_def[i][0], ev_def[i][1]))) return 0;
    for (int i = 0; i < CB_COUNT; i++) {
        jclass c = (*env)->FindClass(env, cb_def[i][0]);
        if (!c || !(cb_mid[i] = (*env)->GetMethodID(env, c, cb_def[i][1], cb_def[i][2]))) return 0;
        (*env)->DeleteLocalRef(env, c);
    }
    return 1;
}

/* Runs on the thread NativeBackend.run() started: set up, open the latch, then deliver events. */
JNIEXPORT void JNICALL Java_com_valtenia_ssms_backend_NativeBackend_main(JNIEnv *env, jobject self) {
    jclass nb = (*env)->GetObjectClass(env, self);
    jfieldID f = (*env)->GetStaticFieldID(env, nb, "eventHandler",
            "Lcom/valtenia/ssms/backend/NativeBackend$EventHandler;");
    handler = (*env)->NewGlobalRef(env, (*env)->GetStaticObjectField(env, nb, f));
    f = (*env)->GetStaticFieldID(env, nb, "dataDir", "Ljava/lang/String;");
    char *dir = jstr(env, (*env)->GetStaticObjectField(env, nb, f));
    if (!handler || !dir || !cache(env)) {
        LOGE("startup failed: no event handler, data dir or Java class");
        return;   /* a pending exception ends the thread with its trace */
    }
    if (!store_open(dir)) {
        LOGE("cannot open the store in %s", dir);
        return;
    }
    free(dir);
    /* The server's address: the Java system property ssms.server. */
    jclass sys = (*env)->FindClass(env, "java/lang/System");
    jstring key = (*env)->NewStringUTF(env, "ssms.server");
    char *server = jstr(env, (*env)->CallStaticObjectMethod(env, sys, (*env)->GetStaticMethodID(env,
            sys, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;"), key));
    remote_start(server);
    free(server);

    f = (*env)->GetStaticFieldID(env, nb, "chickenReady", "Ljava/util/concurrent/CountDownLatch;");
    jobject latch = (*env)->GetStaticObjectField(env, nb, f);
    jclass lc = (*env)->GetObjectClass(env, latch);
    (*env)->CallVoidMethod(env, latch, (*env)->GetMethodID(env, lc, "countDown", "()V"));
    if ((*env)->ExceptionCheck(env)) return;
    LOGI("engine started");
    event(NULL, EV_OBLITERATE_COMPLETE);   /* the startup signal, once */

    for (;;) {
        pthread_mutex_lock(&qlock);
        while (!queue.head) pthread_cond_wait(&qcond, &qlock);
        Event *e = queue.head;
        queue.head = e->next;
        if (!queue.head) queue.tail = NULL;
        pthread_mutex_unlock(&qlock);
        deliver(env, e);
    }
}
