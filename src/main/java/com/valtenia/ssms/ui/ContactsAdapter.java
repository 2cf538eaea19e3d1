/*
 * Feeds an ExpandableListView of contacts and chat groups and tracks which contacts the user has
 * selected. Each change of search text or filter becomes a SearchStatus, which refresh hands to
 * the executor as an UpdateContactsTask. Its background step runs contactsUpdater to build UIGroup
 * rows from Backend.search; on the UI thread the result then replaces groups and searchStatus and
 * the list is redrawn. Each group row uses one of three ContactViewType layouts, and only a name
 * group with several numbers gets child rows. Clicks toggle entries in selectedContacts, which the
 * optional ContactSelectionListener may veto.
 */
package com.valtenia.ssms.ui;

import android.graphics.Typeface;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valtenia.ssms.R;
import com.valtenia.ssms.backend.Backend;
import com.valtenia.ssms.backend.Settings;
import com.valtenia.ssms.domain.ChatContactGroup;
import com.valtenia.ssms.domain.Contact;
import com.valtenia.ssms.domain.Contact.ContactGroupFilter;
import com.valtenia.ssms.domain.Contact.ContactStatus;
import com.valtenia.ssms.domain.NameGroupedContacts;
import com.valtenia.ssms.domain.UIGroup;
import com.valtenia.ssms.utils.AnimationUtils;
import com.valtenia.ssms.utils.AsyncTaskRepetibleExecutor;
import com.valtenia.ssms.utils.BulkUpdateHelper;
import com.valtenia.ssms.utils.SSMSServiceAsyncTask;
import com.valtenia.ssms.utils.TimerAsyncTask;
import com.valtenia.ssms.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * List adapter for the contact selection screen
 */
public class ContactsAdapter extends BaseExpandableListAdapter {

	private static final String TAG = ContactsAdapter.class.getName();

	private static final int EXPANDED_ARROW = R.drawable.icon_contact_arrow_up;
	private static final int COLLAPSED_ARROW = R.drawable.icon_dropdown_small;
	private FragmentActivity activity;
	/**
	 * Holds the last row bound at each group position. onGroupCollapsed and onGroupExpanded read
	 * it to swap the arrow icon, so they assume getGroupView has already run for that position.
	 */
	private HashMap<Integer,View> groupViews = new HashMap<Integer, View>();
	private HashMap<Integer,List<View>> childViews = new HashMap<Integer, List<View>>();

	/**
	 * Starts empty and is only ever replaced whole, by UpdateContactsTask. Every position the list
	 * passes in indexes into this list.
	 */
	private List<UIGroup> groups;

	private boolean selectionEnabled;

	private ContactSelectionListener selectionListener;

	private AsyncTaskRepetibleExecutor<Void> repetibleExecutor = new AsyncTaskRepetibleExecutor<Void>();

	private AnimationUtils animationUtils;

	public static final int PHONE_NUMBERS_TAG = R.id.contact_item_row_phone_numbers_tag;

	/**
	 *  Selected contacts are stored here, regardless of which groups
	 *  are visible according to the current filter.
	 *  This is done to avoid loosing some selected phone numbers
	 *  when the current view filters out some of the contacts that belong to
	 *  the same NameGroupedContacts.
	 *  For the same reason we need to check each contact one by one agains this set
	 *  to know if a contact is selected.
	 */
	private Set<Contact> selectedContacts = new HashSet<Contact>();

	/**
	 * isABulkUpdate compares the requested status with the one currently applied. update runs a
	 * chat-group search for the GROUP filter and a contact search for any other filter, and wraps
	 * each hit in a UIGroup.
	 */
	private BulkUpdateHelper<SearchStatus,List<UIGroup>> contactsUpdater =
		new BulkUpdateHelper<SearchStatus,List<UIGroup>>() {

			@Override
			protected boolean isABulkUpdate(SearchStatus param) {
				return ContactsAdapter.this.searchStatus.equals(param);
			}

			@Override
			protected List<UIGroup> update(SearchStatus param) {
				String searchStr = param.searchStr;
				ContactGroupFilter filter = param.filter;
				ArrayList<UIGroup> result = new ArrayList<UIGroup>();

				if (filter == ContactGroupFilter.GROUP) {
					List<ChatContactGroup> chatContactGroups = Backend.search(searchStr);
					result.ensureCapacity(chatContactGroups.size());
					for (ChatContactGroup c : chatContactGroups)
						result.add(new UIGroup(c));
				} else {
					List<NameGroupedContacts> groups	= Backend.search(filter, searchStr);
					result.ensureCapacity(groups.size());
					for (NameGroupedContacts c : groups)
						result.add(new UIGroup(c));
				}

				return result;
			}
		};

	/**
	 * Holds the filter and search text of the groups on screen. It changes only when an
	 * UpdateContactsTask delivers a non-null result, so getCurrentFilter does not report a
	 * requested filter until its reload has finished.
	 */
	private SearchStatus searchStatus;

	public ContactsAdapter(FragmentActivity activity, ContactGroupFilter filter, boolean selectionEnabled
			, List<Contact> selectedContacts) {
		this.activity = activity;
		this.selectionEnabled = selectionEnabled;
		// The search text starts as null, and SearchStatus.equals treats null as matching only
		// another null.
		this.searchStatus = new SearchStatus(null, filter);
		this.groups = Collections.<UIGroup>emptyList();
		this.animationUtils = new AnimationUtils(activity);
		if (selectedContacts != null)
			this.selectedContacts.addAll(selectedContacts);
	}

	public Set<Contact> getSelectedContacts() {
		return this.selectedContacts;
	}

	/**
	 * Only contacts in the currently loaded groups are added, each one only if the listener
	 * accepts it. The listener then gets a single onSelectionChange, even if it vetoed every
	 * contact.
	 */
	public void selectAll() {
		for (UIGroup g : this.groups)
			for (Contact c : g.getContacts())
				if (this.selectionListener == null || this.selectionListener.onContactSelected(c))
					this.selectedContacts.add(c);

		if (this.selectionListener != null)
			this.selectionListener.onSelectionChange();

		// XXX: call only if there is some change?
		notifyDataSetChanged();
	}

	public void selectNone() {
		// Clears the set without asking the listener and without calling onSelectionChange.
		this.selectedContacts.clear();
		// XXX: call only if there is some change?
		notifyDataSetChanged();
	}

	public ContactGroupFilter getCurrentFilter() {
		return this.searchStatus.filter;
	}

	public void setFilter(ContactGroupFilter filter) {
		// A new filter keeps the current search text and starts a reload. Choosing the filter
		// already applied launches nothing and cancels the executor's current task.
		if (this.searchStatus.filter != filter)
			refresh(this.searchStatus.obtain(filter));
		else
			this.repetibleExecutor.cancelCurrentTask();
	}

	public void refresh() {
		refresh(this.searchStatus);
	}

	public void refresh(String searchStr) {
		// Keeps the current filter and replaces only the search text.
		refresh(this.searchStatus.obtain(searchStr));
	}

	public void setContactSelectionListener(ContactSelectionListener l) {
		this.selectionListener = l;
	}

	public void destroy() {
		this.repetibleExecutor.destroy();
	}

	@Override
	public Contact getChild(int groupPosition, int childPosition) {
		return this.groups.get(groupPosition).get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		UIGroup group = getGroup(groupPosition);

		int size = group.size();
		// A name group with one contact, and every chat group, shows no children. A contact with
		// three numbers has three children, one Contact per row.
		if (size == 1 || getContactViewType(groupPosition) == ContactViewType.GROUP)
			size = 0;

		return size;
	}

	@Override
	public UIGroup getGroup(int groupPosition) {
		return groups.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return this.groups.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View row, ViewGroup parent) {

		// values() indexed by the ordinal that getGroupType returns gives back the same enum
		// constant.
		ContactViewType viewType = ContactViewType.values()[getGroupType(groupPosition)];
		UIGroup group = getGroup(groupPosition);
		ContactGroupFilter filter = this.searchStatus.filter;

		// A recycled row is reused only if it was built under the current filter, compared by
		// identity. Otherwise a fresh row of this view type is inflated, and its holder and filter
		// tag are stored on it.
		if (row == null || row.getTag(R.id.contact_item_row_filter_tag) != filter) {
			LayoutInflater inflater = activity.getLayoutInflater();
			row = inflater.inflate(viewType.layout, null);

			ContactHolder holder = new ContactHolder();
			holder.avatar = (ImageView) row.findViewById(R.id.avatar);
			holder.displayName = (TextView) row.findViewById(R.id.display_name);
			holder.arrow = (ImageView) row.findViewById(R.id.arrow);
			holder.phoneNumber = (TextView) row.findViewById(R.id.phonenumber);
			holder.membersDetail = (TextView) row.findViewById(R.id.members_detail);

			row.setTag(R.id.contact_item_row_holder_tag, holder);
			row.setTag(R.id.contact_item_row_filter_tag, filter);
		}

		this.groupViews.put(groupPosition, row);

		final ContactHolder holder = (ContactHolder) row.getTag(R.id.contact_item_row_holder_tag);

		setDisplayName(holder.displayName, group);
		holder.avatar.setImageURI(group.getAvatar());

		if (!group.isGroup()) {
			NameGroupedContacts scg = getNameGroupedContacts(group);

			setupStatus(row, scg.getStatus());

			if (this.selectionEnabled)
				setSelectionMark(row, isGroupSelected(group));
			// The phone numbers of all contacts in the group are stored on the row under
			// PHONE_NUMBERS_TAG, for code that reads the clicked view.
			row.setTag(PHONE_NUMBERS_TAG, scg.collectPhoneNumbers());

			if (viewType == ContactViewType.NORMAL) {
				// With no number, the name is centred vertically. With a number, the centre rule
				// is removed again (addRule with 0) because a recycled row may still carry it, and
				// the number gets a plus sign, e.g. 123 becomes +123.
				if (Utils.isEmpty(scg.getPhoneNumber())){
					holder.phoneNumber.setVisibility(View.GONE);

					RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)holder.displayName.getLayoutParams();
					lp.addRule(RelativeLayout.CENTER_VERTICAL);
					holder.displayName.setLayoutParams(lp);


				} else {
					holder.phoneNumber.setVisibility(View.VISIBLE);
					RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)holder.displayName.getLayoutParams();
					lp.addRule(RelativeLayout.CENTER_VERTICAL, 0);
					holder.displayName.setLayoutParams(lp);
					holder.phoneNumber.setText("+" + scg.getPhoneNumber());
				}
			}
			else if (viewType == ContactViewType.MULTIPLE_PHONES)
				holder.arrow.setImageResource(isExpanded ? EXPANDED_ARROW : COLLAPSED_ARROW);
		} else {
			// Chat-group rows show the member summary in place of status, selection and phone
			// number.
			ChatContactGroup ccg = (ChatContactGroup) group.getObject();
			holder.membersDetail.setText(ccg.getMembersDisplay());
		}

		return row;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
            ViewGroup parent) {
		// A new row is inflated for every bind and remembered in childViews at its position, in
		// place of the row bound there before, so onGroupClick can animate it away.
		LayoutInflater inflater = activity.getLayoutInflater();
		View row = inflater.inflate(R.layout.contact_item_phone_number_row, null);
		TextView phoneNumberView = (TextView) row.findViewById(R.id.phoneNumber);
		Contact contact = getChild(groupPosition, childPosition);

		phoneNumberView.setText("+" + contact.getPhoneNumber());
		setupStatus(row, contact.getStatus());

		List<View> childs = this.childViews.get(groupPosition);
		if (childs == null)
			childs = new ArrayList<View>();
		if (childPosition < childs.size())
			childs.set(childPosition, row);
		else
			childs.add(row);
		this.childViews.put(groupPosition, childs);

		// TODO: If the list is refresh while the childs are expanding
		// then the animation will stay "expanded" because of the table recycling
		// It is necessary to remove the expanded childs on list updates
		this.animationUtils.expand(row, phoneNumberView);

		if (this.selectionEnabled)
			setSelectionMark(row, this.selectedContacts.contains(contact));

		return row;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
		if (this.selectionEnabled)
			setSelection(getChild(groupPosition, childPosition));
		return true;
	}

	public boolean onGroupClick(final ExpandableListView expandableListView,
			View view, final int groupPosition, long id) {
		boolean handled = false;
		UIGroup group = getGroup(groupPosition);

		// Collapse each remembered child row of an expanded group with an animation
		List<View> childRows = this.childViews.get(groupPosition);
		// Only an expanded group with remembered child rows is animated. Returning true then stops
		// the list from collapsing the group at once; the timer collapses it 200 ms later, after
		// the rows have shrunk.
		if (childRows != null && expandableListView.isGroupExpanded(groupPosition)) {
			for (View childRow : childRows) {
				TextView phoneNumber = (TextView)childRow.findViewById(R.id.phoneNumber);
				this.animationUtils.collapse(childRow, phoneNumber);
			}

			// Delay the group collapsing until the childs shrink
			TimerAsyncTask task = new TimerAsyncTask(200) {
				@Override
				protected void onPostExecute(Void result) {
					expandableListView.collapseGroup(groupPosition);
				}
			};
			task.execute();
			handled = true;
		}

		// A single-number contact is toggled from the group row itself. Contacts with several
		// numbers are selected per number row in onChildClick.
		if (this.selectionEnabled && getContactViewType(groupPosition) == ContactViewType.NORMAL &&
				!getNameGroupedContacts(group).hasMultiplePhoneNumbers())
			setSelection(group);

		return handled;
	}

	@Override
	public void onGroupCollapsed(int groupPosition) {
		View row = groupViews.get(groupPosition);
		final ContactHolder holder = (ContactHolder) row.getTag(R.id.contact_item_row_holder_tag);
		// holder.arrow is null for layouts that have no arrow view, since findViewById returns
		// null for a missing id.
		if (holder.arrow != null) holder.arrow.setImageResource(COLLAPSED_ARROW);
	}

	@Override
	public void onGroupExpanded(int groupPosition) {
		View row = groupViews.get(groupPosition);
		final ContactHolder holder = (ContactHolder) row.getTag(R.id.contact_item_row_holder_tag);
		if (holder.arrow != null) holder.arrow.setImageResource(EXPANDED_ARROW);
	}

	@Override
	public boolean areAllItemsEnabled() {
		return true;
	}

	@Override
	public boolean isEmpty() {
		// Reports the adapter as non-empty even with zero groups. The R.id.empty view is shown or
		// hidden in UpdateContactsTask instead.
		return false;
	}

	@Override
	public int getGroupTypeCount() {
		// There is one view type per ContactViewType constant, matching the ordinals that
		// getGroupType returns.
		return ContactViewType.values().length;
	}

	public ContactViewType getContactViewType(int groupPosition) {
		ContactViewType type;

		UIGroup group = getGroup(groupPosition);
		// Chat groups are GROUP. A name group is MULTIPLE_PHONES when hasMultiplePhoneNumbers
		// reports true, and NORMAL otherwise.
		if (group.isGroup())
			type = ContactViewType.GROUP;
		else {
			NameGroupedContacts scg = getNameGroupedContacts(group);
			type = scg.hasMultiplePhoneNumbers() ? ContactViewType.MULTIPLE_PHONES : ContactViewType.NORMAL;
		}
		return type;
	}

	@Override
	public int getGroupType(int groupPosition) {
		return getContactViewType(groupPosition).ordinal();
	}

	private void setupStatus(View row, ContactStatus status) {
		// All six indicators are hidden first, so a recycled row keeps none from its previous
		// contact. Then only the ones for this status are shown; any other status shows none.
		setVisibility(row, R.id.icSayHeyContactRequest, View.GONE);
		setVisibility(row, R.id.txtSayHeyUserRequest, View.GONE);
		setVisibility(row, R.id.icSayHeyUserRequested, View.GONE);
		setVisibility(row, R.id.txtSayHeyUserRequested, View.GONE);
		setVisibility(row, R.id.icSayHeyUserInactive, View.GONE);
		setVisibility(row, R.id.icSayHeyUserActive, View.GONE);

		switch(status) {
		case ANDROID_ONLY:
			setVisibility(row, R.id.icSayHeyContactRequest, View.VISIBLE);
			setVisibility(row, R.id.txtSayHeyUserRequest, View.VISIBLE);
			break;

		case SAYHEY_INACTIVE:
			setVisibility(row, R.id.icSayHeyUserInactive, View.VISIBLE);
			break;

		case SAYHEY_REQUESTED:
			setVisibility(row, R.id.icSayHeyUserRequested, View.VISIBLE);
			setVisibility(row, R.id.txtSayHeyUserRequested, View.VISIBLE);
			break;

		case SAYHEY_ACTIVE:
			setVisibility(row, R.id.icSayHeyUserActive, View.VISIBLE);
			break;

		default:
			break;
		}

	}

	private void setDisplayName(TextView textView, UIGroup group) {
		String menuName = group.getName(getSettings().getContactSort());
		Integer typeface = null;

		// An empty name is replaced by a fixed placeholder in italics. Otherwise the style is set
		// back to normal, so a recycled row that showed the placeholder loses its italics.
		if (Utils.isEmpty(menuName)) {
			menuName = "namenlos";
			typeface = Typeface.ITALIC;
		}
		textView.setText(menuName, TextView.BufferType.SPANNABLE);

		if (typeface != null) textView.setTypeface(textView.getTypeface(), typeface);
		else textView.setTypeface(Typeface.create(textView.getTypeface(), Typeface.NORMAL), Typeface.NORMAL);
	}

	private void setSelection(UIGroup group) {
		// The group counts as selected if any of its contacts is. Toggling then adds or removes
		// only its first contact.
		boolean selected = !isGroupSelected(group);
		Contact c = group.getContacts().get(0);
		makeSelection(c, selected);
	}

	private void setSelection(Contact c) {
		makeSelection(c, !this.selectedContacts.contains(c));
	}

	private void makeSelection(Contact c, boolean selected) {
		ContactSelectionListener cs = this.selectionListener;
		// The listener may veto the change, and then nothing is changed, notified or refreshed. An
		// accepted change reloads the list through refresh, so the check marks are drawn again.
		if (cs == null || (selected ? cs.onContactSelected(c) : cs.onContactUnselected(c))) {
			if (selected)
				this.selectedContacts.add(c);
			else
				this.selectedContacts.remove(c);

			if (this.selectionListener != null)
				this.selectionListener.onSelectionChange();

			refresh();
		}
	}

	private void setSelectionMark(View row, boolean selected) {
		ImageView check = (ImageView) row.findViewById(R.id.check);
		// Selected rows show the checkmark, and unselected rows take the check view out of the
		// layout with GONE.
		if (selected) {
			check.setVisibility(View.VISIBLE);
			check.setImageResource(R.drawable.icon_checkmark);
		} else
			check.setVisibility(View.GONE);

	}

	private void setVisibility(View row, int id, int visibility) {
		View view = row.findViewById(id);
		// Ids missing from this row's layout are skipped, so one status routine serves all three
		// layouts.
		if (view != null) view.setVisibility(visibility);
	}

	private Settings getSettings() {
		return Backend.getSettings();
	}

	private void refresh(SearchStatus newSearchStatus) {
		// Each reload builds a new UpdateContactsTask and passes it to cancelAndLaunch with the
		// application context.
		this.repetibleExecutor.cancelAndLaunch(this.activity.getApplicationContext(),
				new UpdateContactsTask(newSearchStatus));
	}

	private NameGroupedContacts getNameGroupedContacts(UIGroup group) {
		// Valid only for non-chat groups; a chat group holds a ChatContactGroup.
		return (NameGroupedContacts) group.getObject();
	}

	private boolean isGroupSelected(UIGroup group) {
		boolean selected = false;
		for (Contact c : group.getContacts()) {
			if (this.selectedContacts.contains(c)) {
				selected = true;
				break;
			}
		}
		return selected;
	}

	/**
	 * The order of declaration fixes the ordinals that the list uses as group view types.
	 */
	public enum ContactViewType {
		NORMAL(R.layout.contact_item_row),
		MULTIPLE_PHONES(R.layout.contact_item_multiple_numbers_row),
		GROUP(R.layout.contact_group_item_row);

		public int layout;

		ContactViewType(int layout) {
			this.layout = layout;
		}
	}

	static class ContactHolder {
		ImageView arrow;
	    ImageView avatar;
	    TextView displayName;
	    TextView phoneNumber;
	    TextView membersDetail;
	}

	/**
	 * Each obtain method returns a copy with one field replaced, so the status in use is never
	 * edited in place.
	 */
	class SearchStatus {
		public String searchStr = null;
		public ContactGroupFilter filter = null;

		public SearchStatus(String searchStr, ContactGroupFilter filter) {
			this.searchStr = searchStr;
			this.filter = filter;
		}

		public SearchStatus(SearchStatus other) {
			this(other.searchStr, other.filter);
		}

		public SearchStatus obtain(ContactGroupFilter filter) {
			SearchStatus result = new SearchStatus(this);
			result.filter = filter;
			return result;
		}

		public SearchStatus obtain(String searchStr) {
			SearchStatus result = new SearchStatus(this);
			result.searchStr = searchStr;
			return result;
		}

		public boolean equals(SearchStatus other) {
			boolean eq = false;

			// Two statuses are equal when their filters are identical and their search texts are
			// both null or equal by String.equals.
			if (this.filter == other.filter) {
				if (this.searchStr == null)
					eq = other.searchStr == null;
				else
					eq = this.searchStr.equals(other.searchStr);
			}

			return eq;
		}
	}

	public interface ContactSelectionListener {

		/**
		 * Called when a contact is about to be added to the selection.
		 *
		 * @return true if the selection should be accepted, false otherwise (aborts selection)
		 */
		public boolean onContactSelected(Contact c);

		/**
		 * Called when a contact is about to be removed from the selection.
		 *
		 * @return true if the unselection should be accepted, false otherwise (aborts unselection)
		 */
		public boolean onContactUnselected(Contact c);

		/**
		 * Called whenever the selection changes
		 */
		public void onSelectionChange();
	}

	private class UpdateContactsTask extends SSMSServiceAsyncTask<Void,Void,List<UIGroup>> {

		private SearchStatus searchStatus;

		public UpdateContactsTask(SearchStatus searchStatus) {
			this.searchStatus = searchStatus;
		}

		@Override
		protected List<UIGroup> onSafeBackground(Void... params) {
			// Runs the search off the UI thread; a null result means no new groups.
			return contactsUpdater.execute(this.searchStatus, null);
		}

		@Override
		protected void onSafePostExecute(List<UIGroup> result) {
			// A null result keeps the previous groups and status. The empty view appears only for
			// the GROUP filter with no results and no search text, for example when there are no
			// chat groups at all.
			if (result != null) {
				groups = result;
				ContactsAdapter.this.searchStatus = this.searchStatus;

				int visible = View.GONE;
				if (this.searchStatus.filter == ContactGroupFilter.GROUP &&
						result.isEmpty() && Utils.isEmpty(this.searchStatus.searchStr))
					visible = View.VISIBLE;

				View emptyView = activity.findViewById(R.id.empty);
				if (emptyView != null) emptyView.setVisibility(visible);

				notifyDataSetChanged();
			}
		}
	}
}
