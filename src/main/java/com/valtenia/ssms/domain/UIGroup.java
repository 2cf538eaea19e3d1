/*
 * Lets list code treat a name-grouped contact set and a chat group the same way. Each constructor
 * picks one private Adapter implementation, and every public method forwards to it. isGroup tells
 * the two cases apart: true for a chat group, false for a name group. getObject hands back the
 * wrapped object so callers can cast it back to its real type.
 */
package com.valtenia.ssms.domain;

import android.net.Uri;

import java.util.List;

/**
 * Wraps {@link ChatContactGroup} or {@link NameGroupedContacts} and provides
 * access to the same logic without thinking about the
 * real type.
 */
public class UIGroup {

    /**
     * Set once by the constructor and never replaced, so the wrapped kind is fixed for the
     * object's lifetime.
     */
    private Adapter adapter;

    /**
     * Common view of both wrapped types; each method maps one to one onto the wrapped object's
     * method with the same name.
     */
    private interface Adapter {
        public boolean isGroup();
        public List<Contact> getContacts();
        public Contact get(int position);
        public String getName();
        public String getName(Contact.Sort sort);
        public Uri getAvatar();
        public int size();
        public Object getObject();
    }

    public UIGroup(NameGroupedContacts g) {
        this.adapter = new SingleGroupAdapter(g);
    }

    public UIGroup(ChatContactGroup g) {
        this.adapter = new ChatGroupAdapter(g);
    }

    public boolean isGroup() {
        return adapter.isGroup();
    }

    public List<Contact> getContacts() {
        return adapter.getContacts();
    }

    public String getName(Contact.Sort sort) {
        return adapter.getName(sort);
    }

    public String getName() {
        return adapter.getName();
    }

    public Uri getAvatar() {
        return adapter.getAvatar();
    }

    public int size() {
        return adapter.size();
    }

    public Contact get(int position) {
        return adapter.get(position);
    }

    /**
     * Returns the NameGroupedContacts or ChatContactGroup passed to the constructor, typed as
     * Object.
     */
    public Object getObject() {
        return adapter.getObject();
    }

    /**
     * Forwards to NameGroupedContacts, so names, avatar and contacts come from its representative
     * and member list.
     */
    private class SingleGroupAdapter implements Adapter {

        private NameGroupedContacts g;

        public SingleGroupAdapter(NameGroupedContacts g) {
            this.g = g;
        }

        public String getName(Contact.Sort sort) {
            return g.getName(sort);
        }

        public String getName() {
            return g.getName();
        }

        public Uri getAvatar() {
            return g.getAvatar();
        }

        public boolean isGroup() {
            return false;
        }

        public List<Contact> getContacts() {
            return g.getContacts();
        }

        public int size() {
            return g.size();
        }

        public Contact get(int position) {
            return g.get(position);
        }

        public Object getObject() {
            return g;
        }

    }

    /**
     * Forwards to ChatContactGroup and reports itself as a group.
     */
    private class ChatGroupAdapter implements Adapter {

        private ChatContactGroup g;

        public ChatGroupAdapter(ChatContactGroup g) {
            this.g = g;
        }

        public String getName(Contact.Sort sort) {
            return g.getName(sort);
        }

        public String getName() {
            return g.getName();
        }

        public Uri getAvatar() {
            return g.getAvatar();
        }

        public boolean isGroup() {
            return true;
        }

        public List<Contact> getContacts() {
            return g.getContacts();
        }

        public int size() {
            return g.size();
        }

        public Contact get(int position) {
            return g.get(position);
        }

        public Object getObject() {
            return g;
        }

    }
}
