/* libssms: contacts, their default delivery and drafts, and groups; what the server says of them
 * (remote.c asks it and hands the answers here). A contact whose user is gone or registered anew
 * turns stale and keeps its number; the number's live contact is then another one. */
#include <stdlib.h>
#include <string.h>
#include "engine.h"

#define CONTACT_COLS "id, hidden, stale, from_book, last_change, public_key, name, phone, email," \
                     " successor, online, recommended"

static jobject contact_obj(JNIEnv *env, sqlite3_stmt *st) {
    jobject lastChange = jinteger(env, st, 4), successor = jinteger(env, st, 9);
    jstring key = jnew_str(env, (const char *) sqlite3_column_text(st, 5));
    jstring name = jnew_str(env, (const char *) sqlite3_column_text(st, 6));
    jobject phone = jphone(env, (const char *) sqlite3_column_text(st, 7));
    jstring email = jnew_str(env, (const char *) sqlite3_column_text(st, 8));
    jobject c = (*env)->NewObject(env, J.Contact, J.contact_init, sqlite3_column_int(st, 0),
            sqlite3_column_int(st, 1) != 0, sqlite3_column_int(st, 2) != 0,
            sqlite3_column_int(st, 3) != 0, lastChange, key, name, phone, email, successor,
            sqlite3_column_int(st, 10) != 0, sqlite3_column_int(st, 11) != 0);
    jobject refs[] = {lastChange, successor, key, name, phone, email};
    for (int i = 0; i < 6; i++)
        if (refs[i]) (*env)->DeleteLocalRef(env, refs[i]);
    return c;
}

/* The live contact with this number, added if new (caller holds the store lock). */
int contact_ensure(const char *phone, const char *name, int from_book, int *created) {
    int id = (int) sql_int(0, "SELECT id FROM contacts WHERE phone=? AND stale=0", "t", phone);
    *created = !id && sql_exec("INSERT INTO contacts(phone, name, from_book) VALUES(?, ?, ?)",
                               "tti", phone, name, from_book) > 0;
    return *created ? (int) sql_last_id() : id;
}

NATIVE(jint, addContact)(JNIEnv *env, jclass c, jboolean local, jstring jname, jstring jnumber) {
    char *name = jstr(env, jname), *number = jstr(env, jnumber);
    int id = 0, created;
    if (number && *number) {
        /* Java passes "+<number>" when the address book has no name: that is no name. */
        if (name && (!*name || (name[0] == '+' && strcmp(name + 1, number) == 0))) {
            free(name);
            name = NULL;
        }
        store_lock();
        id = contact_ensure(number, name, local, &created);
        if (created)
            remote_lookup(id);   /* newContact once the server said whether it is a user */
        else if (local && sql_exec("UPDATE contacts SET from_book=1, name=coalesce(name, ?)"
                                   " WHERE id=? AND from_book=0", "ti", name, id) > 0)
            event(NULL, EV_CONTACT_UPDATED, id);
        store_unlock();
    }
    free(name);
    free(number);
    return id;
}

NATIVE(void, updateContact)(JNIEnv *env, jclass c, jint id, jstring jname) {
    char *name = jstr(env, jname);
    store_lock();
    if (sql_exec("UPDATE contacts SET name=? WHERE id=? AND name IS NOT ?", "tit", name, id, name) > 0)
        event(NULL, EV_CONTACT_UPDATED, id);
    store_unlock();
    free(name);
}

NATIVE(jobjectArray, getContacts)(JNIEnv *env, jclass c, jint afterContactId, jint limit) {
    store_lock();
    int n = (int) sql_int(0, "SELECT count(*) FROM (SELECT id FROM contacts WHERE id>? LIMIT ?)",
                          "ii", afterContactId, limit);
    jobjectArray a = (*env)->NewObjectArray(env, n, J.Contact, NULL);
    sqlite3_stmt *st = sql("SELECT " CONTACT_COLS " FROM contacts WHERE id>? ORDER BY id LIMIT ?",
                           "ii", afterContactId, n);
    for (int i = 0; i < n && sqlite3_step(st) == SQLITE_ROW; i++) {
        jobject o = contact_obj(env, st);
        (*env)->SetObjectArrayElement(env, a, i, o);
        (*env)->DeleteLocalRef(env, o);
    }
    sqlite3_finalize(st);
    store_unlock();
    return a;
}

NATIVE(jint, getContactsCount)(JNIEnv *env, jclass c) {
    store_lock();
    jint n = (jint) sql_int(0, "SELECT count(*) FROM contacts", "");
    store_unlock();
    return n;
}

NATIVE(jobject, getContact)(JNIEnv *env, jclass c, jint id) {
    store_lock();
    sqlite3_stmt *st = sql("SELECT " CONTACT_COLS " FROM contacts WHERE id=?", "i", id);
    jobject r = sqlite3_step(st) == SQLITE_ROW ? contact_obj(env, st) : NULL;
    sqlite3_finalize(st);
    store_unlock();
    return r;
}

NATIVE(jint, getContactId)(JNIEnv *env, jclass c, jstring jphone) {
    char *phone = jstr(env, jphone);
    store_lock();
    jint id = (jint) sql_int(0, "SELECT id FROM contacts WHERE phone=? AND stale=0", "t", phone);
    store_unlock();
    free(phone);
    return id;
}

NATIVE(jboolean, isContactOnline)(JNIEnv *env, jclass c, jint id) {
    store_lock();
    jboolean r = sql_int(0, "SELECT online FROM contacts WHERE id=?", "i", id) != 0;
    store_unlock();
    return r;
}

/* ---- what the server says of contacts ---- */

static void set_presence(int id, int online) {
    if (sql_exec("UPDATE contacts SET online=? WHERE id=? AND online IS NOT ?", "iii", online, id, online) > 0)
        event(NULL, EV_CONTACT_STATUS_CHANGED, id);
}

/* The number's user (key and lastChange NULL: none; online -1: not said). The live contact takes
 * it, or turns stale when the user it had is gone or registered anew. */
void contact_user(const char *phone, const char *key, const char *change, int online) {
    long long last = change ? atoll(change) : 0;   /* looked up: synced, user or not */
    store_lock();
    int id = (int) sql_int(0, "SELECT id FROM contacts WHERE phone=? AND stale=0", "t", phone);
    char *had = id ? sql_text("SELECT public_key FROM contacts WHERE id=?", "i", id) : NULL;
    if (had && (!key || strcmp(had, key) != 0)) {
        sql_exec("UPDATE contacts SET stale=1 WHERE id=?", "i", id);
        event(NULL, EV_CONTACT_UPDATED, id);
        set_presence(id, 0);
    } else if (id) {
        if (sql_exec("UPDATE contacts SET public_key=?, last_change=? WHERE id=?"
                     " AND (public_key IS NOT ? OR last_change IS NOT ?)", "tlitl", key, last, id, key, last) > 0)
            event(NULL, EV_CONTACT_UPDATED, id);
        if (online >= 0) set_presence(id, online);
    }
    store_unlock();
    free(had);
}

void contact_presence(const char *phone, int online) {
    store_lock();
    int id = (int) sql_int(0, "SELECT id FROM contacts WHERE phone=? AND stale=0", "t", phone);
    if (id) set_presence(id, online);
    store_unlock();
}

/* The server sent the number an invitation. */
void contact_recommended(const char *phone) {
    store_lock();
    int id = (int) sql_int(0, "SELECT id FROM contacts WHERE phone=? AND stale=0 AND recommended=0", "t", phone);
    if (id && sql_exec("UPDATE contacts SET recommended=1 WHERE id=?", "i", id) > 0)
        event(NULL, EV_CONTACT_UPDATED, id);
    store_unlock();
}

/* Column 0 of every row, NULL-terminated; caller frees each and the array (list_free). */
static char **text_list(sqlite3_stmt *st) {
    int n = 0, cap = 16;
    char **v = malloc(cap * sizeof *v);
    while (sqlite3_step(st) == SQLITE_ROW) {
        if (n + 1 == cap) v = realloc(v, (cap *= 2) * sizeof *v);
        v[n++] = strdup((const char *) sqlite3_column_text(st, 0));
    }
    sqlite3_finalize(st);
    v[n] = NULL;
    return v;
}

void list_free(char **list) {
    for (int i = 0; list && list[i]; i++) free(list[i]);
    free(list);
}

char **contact_phones(int contact) {
    store_lock();
    char **v = text_list(sql("SELECT phone FROM contacts WHERE stale=0 AND (?=0 OR id=?)", "ii", contact, contact));
    store_unlock();
    return v;
}

/* The stale contact's successor has this number: its live contact (added if new, with the old
 * one's name) becomes the successor. */
int contact_successor(int stale, const char *number) {
    int created;
    store_lock();
    char *name = sql_text("SELECT name FROM contacts WHERE id=?", "i", stale);
    int id = contact_ensure(number, name, 0, &created);
    if (created) event(NULL, EV_NEW_CONTACT, id);
    if (sql_exec("UPDATE contacts SET successor=? WHERE id=? AND stale=1", "ii", id, stale) > 0)
        event(NULL, EV_CONTACT_UPDATED, stale);
    store_unlock();
    free(name);
    return id;
}

/* A text column of one row by id, as a Java string (table and column are literals). */
static jstring get_text(JNIEnv *env, const char *q, int id) {
    store_lock();
    char *v = sql_text(q, "i", id);
    store_unlock();
    jstring r = jnew_str(env, v);
    free(v);
    return r;
}

static void set_text(JNIEnv *env, const char *q, int id, jstring value) {
    char *v = jstr(env, value);
    store_lock();
    sql_exec(q, "ti", v, id);
    store_unlock();
    free(v);
}

NATIVE(jstring, getDefaultDeliveryMethod)(JNIEnv *env, jclass c, jint id) {
    return get_text(env, "SELECT delivery FROM contacts WHERE id=?", id);
}

NATIVE(void, setDefaultDeliveryMethod)(JNIEnv *env, jclass c, jint id, jstring key) {
    set_text(env, "UPDATE contacts SET delivery=? WHERE id=?", id, key);
}

NATIVE(jstring, getDraft)(JNIEnv *env, jclass c, jint contactId) {
    return get_text(env, "SELECT draft FROM contacts WHERE id=?", contactId);
}

NATIVE(void, saveDraft)(JNIEnv *env, jclass c, jint contactId, jstring text) {
    set_text(env, "UPDATE contacts SET draft=? WHERE id=?", contactId, text);
}

NATIVE(jstring, getGroupDraft)(JNIEnv *env, jclass c, jint groupId) {
    return get_text(env, "SELECT draft FROM chat_groups WHERE id=?", groupId);
}

NATIVE(void, saveGroupDraft)(JNIEnv *env, jclass c, jint groupId, jstring text) {
    set_text(env, "UPDATE chat_groups SET draft=? WHERE id=?", groupId, text);
}

/* ---- groups ---- */

static jobject group_obj(JNIEnv *env, int id) {
    sqlite3_stmt *st = sql("SELECT name, active, can_edit, can_add, can_remove FROM chat_groups"
                           " WHERE id=?", "i", id);
    jobject g = NULL;
    if (sqlite3_step(st) == SQLITE_ROW) {
        jstring name = jnew_str(env, (const char *) sqlite3_column_text(st, 0));
        jobjectArray members = jint_list(env, sql("SELECT contact_id FROM members WHERE group_id=?"
                                                  " ORDER BY contact_id", "i", id));
        g = (*env)->NewObject(env, J.ChatContactGroup, J.group_init, id, name,
                sqlite3_column_int(st, 1) != 0, sqlite3_column_int(st, 2) != 0,
                sqlite3_column_int(st, 3) != 0, sqlite3_column_int(st, 4) != 0, members);
        (*env)->DeleteLocalRef(env, name);
        (*env)->DeleteLocalRef(env, members);
    }
    sqlite3_finalize(st);
    return g;
}

NATIVE(jobject, getChatContactGroup)(JNIEnv *env, jclass c, jint groupId) {
    store_lock();
    jobject g = group_obj(env, groupId);
    store_unlock();
    return g;
}

NATIVE(jobjectArray, getChatContactGroups)(JNIEnv *env, jclass c) {
    store_lock();
    sqlite3_stmt *st = sql("SELECT id FROM chat_groups ORDER BY id", "");
    int n = 0, cap = 16, *ids = malloc(cap * sizeof *ids);
    while (sqlite3_step(st) == SQLITE_ROW) {
        if (n == cap) ids = realloc(ids, (cap *= 2) * sizeof *ids);
        ids[n++] = sqlite3_column_int(st, 0);
    }
    sqlite3_finalize(st);
    jobjectArray a = (*env)->NewObjectArray(env, n, J.ChatContactGroup, NULL);
    for (int i = 0; i < n; i++) {
        jobject g = group_obj(env, ids[i]);
        (*env)->SetObjectArrayElement(env, a, i, g);
        (*env)->DeleteLocalRef(env, g);
    }
    store_unlock();
    free(ids);
    return a;
}

/* An outbound action row ("create", "add", "remove", "leave") in the group's conversation. */
static void group_action(Batch *b, int group, const char *action, int member) {
    NewMessage m = {.action = action, .delivery = "ip", .outbound = 1, .group = group,
                    .action_contact = member, .time = now()};
    message_add(b, &m);
}

/* Adds a member that exists as a contact; 1 if it was not one yet. */
static int add_member(int group, int contact) {
    return sql_exec("INSERT OR IGNORE INTO members(group_id, contact_id)"
                    " SELECT ?, id FROM contacts WHERE id=?", "ii", group, contact) > 0;
}

NATIVE(jint, createGroup)(JNIEnv *env, jclass c, jstring jname, jobject contactIds) {
    char *name = jstr(env, jname);
    Batch b = {NULL, NULL};
    store_lock();
    sql_exec("INSERT INTO chat_groups(name) VALUES(coalesce(?, ''))", "t", name);
    int id = (int) sql_last_id(), n = jlist_size(env, contactIds);
    for (int i = 0; i < n; i++)
        add_member(id, jlist_int(env, contactIds, i));
    event(&b, EV_NEW_GROUP, id);
    group_action(&b, id, "create", 0);
    store_unlock();
    batch_flush(&b);
    remote_group(id, "gcreate", NULL);
    free(name);
    return id;
}

/* A member change for the server, which names the member by number. */
static void member_request(int group, const char *verb, int contact) {
    char *phone = sql_text("SELECT phone FROM contacts WHERE id=?", "i", contact);
    remote_group(group, verb, phone);
    free(phone);
}

/* Changes the store at once: Java posts its own groupUpdated right after, which reloads the group,
 * so no member events (they would add the members to the reloaded group once more). */
NATIVE(void, updateGroup)(JNIEnv *env, jclass c, jint id, jstring jname, jobject added, jobject removed) {
    char *name = jstr(env, jname);
    Batch b = {NULL, NULL};
    int nadd = jlist_size(env, added), nremove = jlist_size(env, removed);
    store_lock();
    if (sql_int(0, "SELECT count(*) FROM chat_groups WHERE id=?", "i", id)) {
        if (name && sql_exec("UPDATE chat_groups SET name=? WHERE id=? AND name IS NOT ?", "tit", name, id, name) > 0)
            remote_group(id, "gname", name);
        for (int i = 0; i < nadd; i++) {
            int cid = jlist_int(env, added, i);
            if (add_member(id, cid)) {
                group_action(&b, id, "add", cid);
                member_request(id, "gadd", cid);
            }
        }
        for (int i = 0; i < nremove; i++) {
            int cid = jlist_int(env, removed, i);
            if (sql_exec("DELETE FROM members WHERE group_id=? AND contact_id=?", "ii", id, cid) > 0) {
                group_action(&b, id, "remove", cid);
                member_request(id, "gremove", cid);
            }
        }
    }
    store_unlock();
    batch_flush(&b);
    free(name);
}

NATIVE(void, leaveGroup)(JNIEnv *env, jclass c, jint id) {
    Batch b = {NULL, NULL};
    store_lock();
    if (sql_exec("UPDATE chat_groups SET active=0, can_edit=0, can_add=0, can_remove=0"
                 " WHERE id=? AND active=1", "i", id) > 0) {
        event(&b, EV_GROUP_UPDATED, id);
        group_action(&b, id, "leave", 0);
        remote_group(id, "gleave", NULL);
    }
    store_unlock();
    batch_flush(&b);
}

/* ---- what the server says of groups ---- */

char **group_phones(int group) {
    store_lock();
    char **v = text_list(sql("SELECT c.phone FROM members m JOIN contacts c ON c.id=m.contact_id"
                             " WHERE m.group_id=? ORDER BY c.id", "i", group));
    store_unlock();
    return v;
}

/* A member's or an author's contact; a new one is looked up, and announced after. */
static int member_contact(const char *phone) {
    int created, id = contact_ensure(phone, NULL, 0, &created);
    if (created) remote_lookup(id);
    return id;
}

static int is(const char *a, const char *b) { return a && b && strcmp(a, b) == 0; }

/* The group's members become these numbers but self; 1 if they changed. The caller announces a
 * change as groupUpdated, a reload, since member events would add to a group reloaded before. */
static int set_members(int group, char **numbers, int n, const char *self) {
    int *ids = malloc((n + 1) * sizeof *ids), k = 0, changed = 0;
    for (int i = 0; i < n; i++) {
        if (!numbers[i] || is(numbers[i], self)) continue;
        ids[k] = member_contact(numbers[i]);
        changed |= add_member(group, ids[k]);
        k++;
    }
    int m = 0, *gone = malloc((sql_int(0, "SELECT count(*) FROM members WHERE group_id=?", "i", group) + 1) * sizeof *gone);
    sqlite3_stmt *st = sql("SELECT contact_id FROM members WHERE group_id=?", "i", group);
    while (sqlite3_step(st) == SQLITE_ROW) {
        int cid = sqlite3_column_int(st, 0), i = 0;
        while (i < k && ids[i] != cid) i++;
        if (i == k) gone[m++] = cid;
    }
    sqlite3_finalize(st);
    for (int i = 0; i < m; i++)
        sql_exec("DELETE FROM members WHERE group_id=? AND contact_id=?", "ii", group, gone[i]);
    free(ids);
    free(gone);
    return changed || m;
}

/* The server made the group that this device created, with these members (numbers of no user
 * left out). */
void group_created(int group, int gid, char **members, int n) {
    char *self = setting_get("account-phoneno");
    Batch b = {NULL, NULL};
    store_lock();
    sql_exec("UPDATE chat_groups SET gid=? WHERE id=?", "ii", gid, group);
    if (set_members(group, members, n, self)) event(&b, EV_GROUP_UPDATED, group);
    store_unlock();
    batch_flush(&b);
    free(self);
}

/* A change by someone else (or by this account on another device): the group as it is now, and
 * for create, add, remove and leave the action row (action: also rename, or state for a group a
 * new device joins). The actor and subject are numbers; the members include self while a member. */
void group_event(int gid, const char *name, const char *action, const char *actor, const char *subject,
                 char **members, int n) {
    char *self = setting_get("account-phoneno");
    int in = 0;
    for (int i = 0; i < n; i++) in |= is(members[i], self);
    Batch b = {NULL, NULL};
    store_lock();
    int id = (int) sql_int(0, "SELECT id FROM chat_groups WHERE gid=?", "i", gid), fresh = !id, changed = 0;
    if (fresh && in) {
        sql_exec("INSERT INTO chat_groups(name, gid) VALUES(coalesce(?, ''), ?)", "ti", name, gid);
        id = (int) sql_last_id();
        event(&b, EV_NEW_GROUP, id);
    }
    if (id) {
        if (name) changed = sql_exec("UPDATE chat_groups SET name=? WHERE id=? AND name IS NOT ?", "tit", name, id, name) > 0;
        changed |= set_members(id, members, n, self);
        changed |= sql_exec("UPDATE chat_groups SET active=?, can_edit=?, can_add=?, can_remove=?"
                            " WHERE id=? AND active IS NOT ?", "iiiiii", in, in, in, in, id, in) > 0;
        if (changed && !fresh) event(&b, EV_GROUP_UPDATED, id);
        if (is(action, "create") || is(action, "add") || is(action, "remove") || is(action, "leave")) {
            int out = is(actor, self);
            NewMessage m = {.action = action, .delivery = "ip", .outbound = out, .group = id,
                            .contact = out || !actor ? 0 : member_contact(actor), .time = now(),
                            .action_contact = (is(action, "add") || is(action, "remove")) && subject
                                              && !is(subject, self) ? member_contact(subject) : 0};
            message_add(&b, &m);
        }
    }
    store_unlock();
    batch_flush(&b);
    free(self);
}
