/*
 * Runs contact synchronisation on its own thread and folds overlapping requests into at most one
 * rerun. update starts a thread unless one is alive, in which case it only sets
 * requestWhileRunning. When a run ends, it starts one fresh thread for all requests made in the
 * meantime. Each sync refreshes the names of known contacts and, if continuous sync is on, adds
 * new contacts with their external ids. It then posts MSG_CONTACT_SYNC_FINISHED.
 */
package com.valtenia.ssms.backend;

import android.content.Context;

import com.valtenia.ssms.domain.Contact;
import com.valtenia.ssms.domain.PhoneNumber;

import java.util.List;
import java.util.Map;

class SyncContactsTask implements Runnable {
    private static final String TAG = SyncContactsTask.class.getName();

    private Context mContext;

    public SyncContactsTask(Context context) {
        this.mContext = context;
    }
    private Thread updateContactsThread = null;
    private boolean requestWhileRunning = false;

    public synchronized void update() {
        if(updateContactsThread != null && updateContactsThread.isAlive()) {
            requestWhileRunning = true;
        }
        else {
            start();
        }
    }

    @Override
    public void run() {
        new AddressBook.UpdateContactsQuery() {
            @Override
            protected void update(Contact c, String name) {
                NativeBackend.updateContact(c.getContactId(), name);
            }
        }.query(mContext, getContacts());

        if (Backend.getSettings().isContinuousContactSyncEnabled()) {
            Map<PhoneNumber, Long> externalIds = AddressBook.queryExternalIds(mContext);
            for (Contact c : getContacts())
                if (c.hasPhoneNumber()) {
                    // The normalized number is the key for looking up the external id map.
                    PhoneNumber phone = PhoneNumber.fromNormalized(c.getPhoneNumber());

                    // Only contacts without a contact id are added, each with the external id
                    // found for its number, which may be null.
                    if (c.hasContactId()) {
                        /* contact has already been added to archive */
                        /* TODO: remove contact if no external id is found? */
                        if (!externalIds.containsKey(phone))
                            ;
                    } else {
                        /* a new contact */
                        Backend.addContact(phone, externalIds.get(phone));
                    }
                }
        }

        Backend.onEvent(Backend.SystemMessage.MSG_CONTACT_SYNC_FINISHED.obtain());
        // Locking on this makes the check and reset atomic with update, so a request that arrives
        // just before the thread ends is not lost.
        synchronized(this) {
            if (requestWhileRunning)
                start();
            else
                updateContactsThread = null;
        }
    }

    private List<Contact> getContacts() {
        return Backend.getAllContacts();
    }

    private synchronized void start() {
        // The flag is cleared before starting, so requests made during the new run are recorded
        // afresh.
        requestWhileRunning = false;
        updateContactsThread = new Thread(this);
        updateContactsThread.start();
    }
}
