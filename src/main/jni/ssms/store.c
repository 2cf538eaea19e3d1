/* libssms: the SQLite store (dataDir/ssms.db, images in dataDir/attachments), settings, and the
 * wipe. One connection, used under one recursive lock. */
#include <dirent.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <time.h>
#include <unistd.h>
#include "engine.h"

const char *data_dir;
static sqlite3 *db;
static pthread_mutex_t lock;
static volatile int wiping;

static const char schema[] =
    "CREATE TABLE IF NOT EXISTS settings(key TEXT PRIMARY KEY, value TEXT NOT NULL);"
    "CREATE TABLE IF NOT EXISTS contacts(id INTEGER PRIMARY KEY AUTOINCREMENT,"
    " phone TEXT NOT NULL, name TEXT, email TEXT, from_book INTEGER NOT NULL DEFAULT 0,"
    " hidden INTEGER NOT NULL DEFAULT 0, stale INTEGER NOT NULL DEFAULT 0, successor INTEGER,"
    " last_change INTEGER, public_key TEXT, online INTEGER NOT NULL DEFAULT 0,"
    " recommended INTEGER NOT NULL DEFAULT 0, delivery TEXT, draft TEXT);"
    "CREATE UNIQUE INDEX IF NOT EXISTS contacts_phone ON contacts(phone) WHERE stale=0;"
    "CREATE TABLE IF NOT EXISTS chat_groups(id INTEGER PRIMARY KEY AUTOINCREMENT,"
    " name TEXT NOT NULL, active INTEGER NOT NULL DEFAULT 1, can_edit INTEGER NOT NULL DEFAULT 1,"
    " can_add INTEGER NOT NULL DEFAULT 1, can_remove INTEGER NOT NULL DEFAULT 1, draft TEXT,"
    " gid INTEGER UNIQUE);"
    "CREATE TABLE IF NOT EXISTS members(group_id INTEGER NOT NULL, contact_id INTEGER NOT NULL,"
    " PRIMARY KEY(group_id, contact_id));"
    "CREATE TABLE IF NOT EXISTS messages(seq INTEGER PRIMARY KEY AUTOINCREMENT,"
    " id TEXT NOT NULL DEFAULT (lower(hex(randomblob(16)))), body TEXT NOT NULL DEFAULT '',"
    " time REAL NOT NULL, outbound INTEGER NOT NULL, encrypted INTEGER NOT NULL DEFAULT 0,"
    " status TEXT, contact_id INTEGER, group_id INTEGER, delivery TEXT NOT NULL, image TEXT,"
    " imported INTEGER NOT NULL DEFAULT 0, lat REAL, lon REAL, sms_id INTEGER UNIQUE,"
    " sms_deliver INTEGER NOT NULL DEFAULT 0, sms_time TEXT, sms_hash TEXT, action TEXT,"
    " action_contact INTEGER, mid INTEGER, receipt INTEGER NOT NULL DEFAULT 0);"
    "CREATE INDEX IF NOT EXISTS messages_contact ON messages(contact_id, group_id);"
    "CREATE INDEX IF NOT EXISTS messages_group ON messages(group_id);"
    "CREATE INDEX IF NOT EXISTS messages_hash ON messages(sms_hash);"
    "CREATE INDEX IF NOT EXISTS messages_mid ON messages(mid);";

static char *path(const char *name) {
    char *p = malloc(strlen(data_dir) + strlen(name) + 2);
    sprintf(p, "%s/%s", data_dir, name);
    return p;
}

static void unlink_in(const char *name) {
    char *p = path(name);
    unlink(p);
    free(p);
}

/* Deletes the database and the stored images; the wipe mark stays until this is done. */
static void delete_files(void) {
    unlink_in("ssms.db");
    unlink_in("ssms.db-journal");
    char *dir = path("attachments");
    DIR *d = opendir(dir);
    for (struct dirent *e; d && (e = readdir(d));) {
        if (e->d_name[0] == '.') continue;
        char *f = malloc(strlen(dir) + strlen(e->d_name) + 2);
        sprintf(f, "%s/%s", dir, e->d_name);
        unlink(f);
        free(f);
    }
    if (d) closedir(d);
    free(dir);
}

static int open_db(void) {
    char *dir = path("attachments");
    mkdir(dir, 0700);
    free(dir);
    char *file = path("ssms.db");
    int ok = sqlite3_open(file, &db) == SQLITE_OK
             && sqlite3_exec(db, schema, NULL, NULL, NULL) == SQLITE_OK;
    if (!ok) LOGE("store %s: %s", file, sqlite3_errmsg(db));
    sqlite3_busy_timeout(db, 2000);
    free(file);
    return ok;
}

int store_open(const char *dir) {
    pthread_mutexattr_t a;
    pthread_mutexattr_init(&a);
    pthread_mutexattr_settype(&a, PTHREAD_MUTEX_RECURSIVE);
    pthread_mutex_init(&lock, &a);
    data_dir = strdup(dir);
    mkdir(data_dir, 0700);
    char *mark = path("wipe");
    if (access(mark, F_OK) == 0) {   /* a wipe was cut short: finish it */
        LOGW("finishing an interrupted wipe");
        delete_files();
        unlink(mark);
    }
    free(mark);
    return open_db();
}

/* Marks the wipe on disk, deletes everything, starts an empty store, clears the mark. */
void store_wipe(void) {
    store_lock();
    wiping = 1;
    char *mark = path("wipe");
    FILE *f = fopen(mark, "w");
    if (f) fclose(f);
    remote_reset();
    sqlite3_close(db);
    db = NULL;
    delete_files();
    open_db();
    unlink(mark);
    free(mark);
    wiping = 0;
    store_unlock();
}

int store_wiping(void) { return wiping; }
void store_lock(void) { pthread_mutex_lock(&lock); }
void store_unlock(void) { pthread_mutex_unlock(&lock); }

static sqlite3_stmt *vsql(const char *q, const char *kinds, va_list ap) {
    sqlite3_stmt *st = NULL;
    if (sqlite3_prepare_v2(db, q, -1, &st, NULL) != SQLITE_OK) {
        LOGE("sql %s: %s", q, sqlite3_errmsg(db));
        return NULL;
    }
    for (int i = 0; kinds[i]; i++) {
        int k = i + 1, n;
        const char *t;
        switch (kinds[i]) {
        case 'i': sqlite3_bind_int(st, k, va_arg(ap, int)); break;
        case 'n': n = va_arg(ap, int); n ? sqlite3_bind_int(st, k, n) : sqlite3_bind_null(st, k); break;
        case 'l': sqlite3_bind_int64(st, k, va_arg(ap, long long)); break;
        case 'd': sqlite3_bind_double(st, k, va_arg(ap, double)); break;
        default:
            t = va_arg(ap, const char *);
            t ? sqlite3_bind_text(st, k, t, -1, SQLITE_TRANSIENT) : sqlite3_bind_null(st, k);
        }
    }
    return st;
}

sqlite3_stmt *sql(const char *q, const char *kinds, ...) {
    va_list ap;
    va_start(ap, kinds);
    sqlite3_stmt *st = vsql(q, kinds, ap);
    va_end(ap);
    return st;
}

int sql_exec(const char *q, const char *kinds, ...) {
    va_list ap;
    va_start(ap, kinds);
    sqlite3_stmt *st = vsql(q, kinds, ap);
    va_end(ap);
    int rc = sqlite3_step(st);
    sqlite3_finalize(st);
    if (rc != SQLITE_DONE && rc != SQLITE_ROW) {
        if (st) LOGE("sql %s: %s", q, sqlite3_errmsg(db));
        return -1;
    }
    return sqlite3_changes(db);
}

long long sql_int(long long def, const char *q, const char *kinds, ...) {
    va_list ap;
    va_start(ap, kinds);
    sqlite3_stmt *st = vsql(q, kinds, ap);
    va_end(ap);
    if (sqlite3_step(st) == SQLITE_ROW && sqlite3_column_type(st, 0) != SQLITE_NULL)
        def = sqlite3_column_int64(st, 0);
    sqlite3_finalize(st);
    return def;
}

char *sql_text(const char *q, const char *kinds, ...) {
    va_list ap;
    va_start(ap, kinds);
    sqlite3_stmt *st = vsql(q, kinds, ap);
    va_end(ap);
    char *r = NULL;
    if (sqlite3_step(st) == SQLITE_ROW && sqlite3_column_type(st, 0) != SQLITE_NULL)
        r = strdup((const char *) sqlite3_column_text(st, 0));
    sqlite3_finalize(st);
    return r;
}

long long sql_last_id(void) { return sqlite3_last_insert_rowid(db); }

double now(void) {
    struct timespec ts;
    clock_gettime(CLOCK_REALTIME, &ts);
    return ts.tv_sec + ts.tv_nsec / 1e9;
}

/* ---- settings and flags ---- */

char *setting_get(const char *key) {
    store_lock();
    char *v = sql_text("SELECT value FROM settings WHERE key=?", "t", key);
    store_unlock();
    return v;
}

void setting_set(const char *key, const char *value) {
    store_lock();
    if (value)
        sql_exec("INSERT OR REPLACE INTO settings(key, value) VALUES(?, ?)", "tt", key, value);
    else
        sql_exec("DELETE FROM settings WHERE key=?", "t", key);
    store_unlock();
}

NATIVE(jstring, getStringSetting)(JNIEnv *env, jclass c, jstring key) {
    char *k = jstr(env, key), *v = k ? setting_get(k) : NULL;
    jstring r = jnew_str(env, v);
    free(k);
    free(v);
    return r;
}

NATIVE(void, setSetting)(JNIEnv *env, jclass c, jstring key, jstring value) {
    char *k = jstr(env, key), *v = jstr(env, value);
    if (k) setting_set(k, v);
    if (k) remote_setting_changed(k);
    free(k);
    free(v);
}

NATIVE(jint, getIntSetting)(JNIEnv *env, jclass c, jstring key, jint def) {
    char *k = jstr(env, key), *v = k ? setting_get(k) : NULL, *end = NULL;
    long n = v ? strtol(v, &end, 10) : 0;
    jint r = v && *v && !*end ? (jint) n : def;
    free(k);
    free(v);
    return r;
}

static jboolean flag(const char *key) {
    char *v = setting_get(key);
    jboolean r = v && strcmp(v, "1") == 0;
    free(v);
    return r;
}

NATIVE(jboolean, isContinuousContactSyncEnabled)(JNIEnv *env, jclass c) {
    return flag("continuous-contact-sync");
}

NATIVE(void, setContinuousContactSync)(JNIEnv *env, jclass c, jboolean on) {
    setting_set("continuous-contact-sync", on ? "1" : "0");
}

NATIVE(jboolean, isRecommendationHintCollapsed)(JNIEnv *env, jclass c) {
    return flag("recommendation-hint-collapsed");
}

NATIVE(void, setRecommendationHintCollapsed)(JNIEnv *env, jclass c, jboolean on) {
    setting_set("recommendation-hint-collapsed", on ? "1" : "0");
}

/* ---- the wipe ---- */

NATIVE(jboolean, isObliterating)(JNIEnv *env, jclass c) {
    return store_wiping();
}

/* Quick and without waiting for the event thread; obliterateComplete() follows from it. */
NATIVE(void, obliterate)(JNIEnv *env, jclass c) {
    LOGI("obliterate");
    store_wipe();
    events_purge();
    event(NULL, EV_OBLITERATE_COMPLETE);
}
