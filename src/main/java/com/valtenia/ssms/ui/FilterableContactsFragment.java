/*
 * Base for contact lists with a row of filter tabs. Subclasses register one TextView per filter
 * via addFilter, then call setupFilterButtons. That attaches click handlers and selects the
 * default filter. changeFilter keeps exactly the selected tab highlighted and passes the filter on
 * to the list.
 */
package com.valtenia.ssms.ui;

import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.valtenia.ssms.R;
import com.valtenia.ssms.domain.Contact;

public abstract class FilterableContactsFragment extends AbstractContactsFragment {

  private static final String TAG = FilterableContactsFragment.class.getName();

  /**
   * Indexed by filter ordinal; entries stay null for filters a subclass never registers, and those
   * filters get no tab.
   */
  private TextView[] filterViews = new TextView[Contact.ContactGroupFilter.values().length];

  /**
   * The view id must already exist in the inflated layout, so call this after the view is created
   * and before setupFilterButtons.
   */
  protected void addFilter(final Contact.ContactGroupFilter filter, int id) {
    filterViews[filter.ordinal()] = (TextView) findViewById(id);
  }

  protected void setupFilterButtons() {
    for (Contact.ContactGroupFilter filter : Contact.ContactGroupFilter.values()) {
      View filterView = filterViews[filter.ordinal()];
      if (filterView != null) {
        addFilterListener(filterView, filter);
      }
    }
    // Starts on the fragment's default filter, e.g. the tab saved last time.
    changeFilter(getDefaultFilter());
  }

  private void addFilterListener(View view, final Contact.ContactGroupFilter filter) {
    view.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        changeFilter(filter);
      }
    });
  }

  /**
   * Restyles every registered tab, selected one with the tab background and dark text, the rest
   * transparent with light grey, then applies the filter to the list.
   */
  protected void changeFilter(Contact.ContactGroupFilter selectedFilter) {
    for (Contact.ContactGroupFilter filter : Contact.ContactGroupFilter.values()) {
      TextView filterView = filterViews[filter.ordinal()];
      if (filterView != null) {
        if (filter == selectedFilter) {
          filterView.setBackgroundResource(R.drawable.tab_selected);
          filterView.setTextColor(Color.parseColor("#323232"));
        } else {
          filterView.setBackgroundColor(Color.TRANSPARENT);
          filterView.setTextColor(Color.parseColor("#bbbbbb"));
        }
      }
    }
    setFilter(selectedFilter);
  }


}
