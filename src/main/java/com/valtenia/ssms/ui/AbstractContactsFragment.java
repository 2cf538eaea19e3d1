/*
 * Base fragment that shows contacts in an expandable list with a search box, while subclasses
 * decide click handling, selection mode and the starting filter. Nothing is built until
 * onCacheReady, which finds the list view, creates the ContactsAdapter from the subclass hooks,
 * attaches the group, long-click and child listeners, and sets up search. Until then
 * contactsAdapter is null: refresh and getCurrentFilter check for that, but setFilter, selectAll,
 * selectNone and getSelectedContacts need the adapter to exist. Typed text goes to
 * refresh(searchStr), and status changes and onResume refresh the list again.
 */
package com.valtenia.ssms.ui;

import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.valtenia.ssms.R;
import com.valtenia.ssms.backend.SystemMessageHandler;
import com.valtenia.ssms.domain.ChatContactGroup;
import com.valtenia.ssms.domain.Contact;
import com.valtenia.ssms.domain.Contact.ContactGroupFilter;
import com.valtenia.ssms.ui.base.ConnectionMixin;
import com.valtenia.ssms.ui.base.SSMSFragment;
import com.valtenia.ssms.ui.dialog.ContactsMenuDialog;
import com.valtenia.ssms.utils.Log;
import com.valtenia.ssms.utils.Notificator;
import com.valtenia.ssms.utils.UIUtils;
import com.valtenia.ssms.utils.Utils;

import java.util.List;
import java.util.Set;

import static com.valtenia.ssms.domain.Contact.ContactGroupFilter.GROUP;
import static com.valtenia.ssms.ui.base.ConnectionMixin.CacheDependency.ALL;

public abstract class AbstractContactsFragment extends SSMSFragment implements SystemMessageHandler.StatusListener, ContactsAdapter.ContactSelectionListener
{
    private static final String TAG                        = AbstractContactsFragment.class.getName();
    private              ExpandableListView expandableListView;
    private              ContactsAdapter    contactsAdapter;
    /**
     * True while a non-empty search is applied, so the close button and the field reset change
     * only once per search.
     */
    private              boolean            onSearch       = false;

    @Override
    public ConnectionMixin.CacheDependency requireCache()
    {
        return ALL;
    }

    @Override
    public synchronized void onCacheReady()
    {
        Log.d(TAG, "onCacheReady");
        expandableListView = (ExpandableListView)getActivity().findViewById(R.id.my_expandable_list_view);

        // Rows cannot take focus, so taps reach the list's group and child listeners instead of
        // views inside a row.
        expandableListView.setItemsCanFocus(false);
        expandableListView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

        // The list view has to be assigned above before the adapter is attached to it here.
        setupExpandableListView();
        setupSearchField();
    }

    /**
     * Called only under the GROUP filter; it does nothing unless a subclass overrides it.
     */
    protected void onGroupClicked(ChatContactGroup g)
    {
    }

    protected abstract void onContactClicked(Contact r);

    protected abstract boolean enableSelection();

    protected abstract ContactGroupFilter getDefaultFilter();

    /**
     * Passed to the adapter as the starting selection; null unless overridden.
     */
    protected List<Contact> getDefaultSelection()
    {
        return null;
    }

    /**
     * Requires onCacheReady to have run, because the adapter is dereferenced directly.
     */
    public Set<Contact> getSelectedContacts()
    {
        return contactsAdapter.getSelectedContacts();
    }

    @Override
    public boolean onContactSelected(Contact c)
    {
        return true;
    }

    @Override
    public boolean onContactUnselected(Contact c)
    {
        return true;
    }

    @Override
    public void onSelectionChange()
    {
    }

    @Override
    public void onStatusChanged(boolean isOnline)
    {
        // Rebuilds the list whenever the online status changes.
        refresh();
    }

    @Override
    public void onDestroy()
    {
        // The adapter is null if the cache never became ready, so there is nothing to release.
        if (contactsAdapter != null)
        {
            contactsAdapter.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onResume()
    {
        // Skipped until the backend is ready; setupExpandableListView ends with its own refresh
        // once the adapter exists.
        if (isBackendReady()) {
            refresh();
        }
        super.onResume();
    }

    /**
     * Requires the adapter, so call it only after onCacheReady.
     */
    protected void setFilter(ContactGroupFilter filter)
    {
        contactsAdapter.setFilter(filter);
    }

    protected ContactGroupFilter getCurrentFilter()
    {
        // Null before onCacheReady has created the adapter.
        return contactsAdapter == null ? null : contactsAdapter.getCurrentFilter();
    }

    protected void selectAll()
    {
        contactsAdapter.selectAll();
    }

    protected void selectNone()
    {
        contactsAdapter.selectNone();
    }

    //----------------------------------------------------
    // Private and protected
    //----------------------------------------------------

    protected void refresh(String searchStr)
    {
        if (contactsAdapter != null)
        {
            contactsAdapter.refresh(searchStr);
        }
    }

    protected void refresh()
    {
        if (contactsAdapter != null)
        {
            contactsAdapter.refresh();
        }
    }

    @Override
    protected ConnectionMixin createConnectionMixin()
    {
        return new ConnectionMixin(this, getActivity(), this, false);
    }

    protected void setupExpandableListView()
    {
        // The subclass hooks are read only here, so values they return later do not affect this
        // adapter.
        contactsAdapter = new ContactsAdapter(getActivity(), getDefaultFilter(), enableSelection(), getDefaultSelection());
        // Routes the adapter's selection callbacks to onContactSelected, onContactUnselected and
        // onSelectionChange.
        contactsAdapter.setContactSelectionListener(this);
        expandableListView.setAdapter(contactsAdapter);

        expandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener()
        {
            @Override
            public boolean onGroupClick(ExpandableListView expandableListView, View view,
                                        int groupPosition, long id)
            {
                // Under the GROUP filter each top-level row holds a chat group, so its object is
                // cast to ChatContactGroup; otherwise a row with one child opens that contact
                // directly, calling onContactClicked with get(0).
                if (GROUP == getCurrentFilter())
                {
                    onGroupClicked((ChatContactGroup)contactsAdapter.getGroup(groupPosition).getObject());
                }
                else if(contactsAdapter.getChildrenCount(groupPosition) <= 1 )
                {
                    onContactClicked(contactsAdapter.getGroup(groupPosition).get(0));
                }

                // The adapter's return value decides whether the list still expands or collapses
                // the row.
                return contactsAdapter.onGroupClick(expandableListView, view, groupPosition, id);
            }
        });

        expandableListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
        {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
            {
                if (GROUP == getCurrentFilter()) {
                    // Flat positions count header views, so they are subtracted; with one header
                    // added through addHeaderView, position 3 becomes group 2.
                    int offset = ((ExpandableListView)parent).getHeaderViewsCount();
                    int pos = position - offset;

                    ChatContactGroup g = (ChatContactGroup)contactsAdapter.getGroup(pos).getObject();

                    // Only active groups open the context menu; inactive ones show a toast
                    // instead.
                    if (g.isActive())
                    {
                        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                        ft.add(ContactsMenuDialog.newInstance(g.contactRef), "contextContactGroupMenu" );
                        // Commits even after the activity state has been saved, without throwing,
                        // at the cost of the dialog being lost on restore.
                        ft.commitAllowingStateLoss();
                    }
                    else
                    {
                        Notificator.bigToast(getActivity(), getString(R.string.leave_inactive_group));
                    }
                }

                // The long press is consumed under every filter, so no click follows it.
                return true;
            }
        });

        expandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener()
        {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v,
                                        int groupPosition, int childPosition, long id)
            {
                // The subclass callback runs before the adapter handles the click itself.
                onContactClicked(contactsAdapter.getChild(groupPosition, childPosition));

                return contactsAdapter.onChildClick(parent, v, groupPosition, childPosition, id);
            }
        });

        // Fills the list for the first time, with no search string.
        refresh();
    }

    protected void addHeaderView(View v)
    {
        // Headers added before onCacheReady has found the list view are dropped.
        if (expandableListView != null) {
            expandableListView.addHeaderView(v);
        }
    }

    private void setupSearchField()
    {
        final EditText searchField = (EditText) findViewById(R.id.searchBox);

        searchField.addTextChangedListener(new UIUtils.AfterTextChangedListener()
        {
            @Override
            public void afterTextChanged(Editable s)
            {
                String searchText = s.toString();

                // Clearing the field ends the search; any other text filters the list as it is
                // typed.
                if (Utils.isEmpty(searchText))
                {
                    cancelSearch();
                }
                else
                {
                    onSearch(searchText);
                }
            }
        });

        searchField.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                if (!hasFocus) {
                    // Hides the keyboard as soon as the search field loses focus.
                    UIUtils.closeKeyboard(getActivity(), searchField, InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }
        });

        findViewById(R.id.closeSearch).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                cancelSearch();
            }
        });
    }

    private void onSearch(String searchText)
    {
        // The close button is shown only on the first non-empty text; later keystrokes just
        // refresh.
        if (!onSearch)
        {
            onSearch = true;
            findViewById(R.id.closeSearch).setVisibility(View.VISIBLE);
        }

        refresh(searchText);
    }

    private void cancelSearch()
    {
        if (onSearch)
        {
            onSearch = false;
            findViewById(R.id.closeSearch).setVisibility(View.INVISIBLE);
            // Refreshes with no search string, so the list is no longer filtered.
            refresh(null);

            ((EditText)findViewById(R.id.searchBox)).setText("", TextView.BufferType.NORMAL);
        }
    }
}
