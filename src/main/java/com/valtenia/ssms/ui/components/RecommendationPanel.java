/*
 * In portrait orientation only, shows a panel for sending a recommendation to a contact who has a
 * phone number but no public key. The panel is rebuilt from its layout on each updateContact().
 * The unsent state offers a send button under a header that collapses and expands it, and the sent
 * state shows a subtitle with the contact's name. The collapsed state is read lazily from the
 * backend settings, cached in a field and written back when the header is clicked.
 */
package com.valtenia.ssms.ui.components;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valtenia.ssms.R;
import com.valtenia.ssms.backend.Backend;
import com.valtenia.ssms.domain.Contact;
import com.valtenia.ssms.utils.UIUtils;

public class RecommendationPanel extends RelativeLayout {
    public static final String TAG = RecommendationPanel.class.getName();

    /**
     * Null until isCollapsed() first reads the setting; after that, toogle() and the header click
     * keep it in step with the settings.
     */
    private Boolean collapsed = null;

    public RecommendationPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void updateContact(final Contact c) {
        // In landscape nothing is changed, so any previously inflated panel stays as it was.
        int orientation = getContext().getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            // Clearing before inflating keeps repeated calls from stacking copies of the layout.
            removeAllViews();

            LayoutInflater.from(getContext()).inflate(R.layout.recommendation_panel, this, true);

            // we can only offer the user to recommend us to the other one if they have a phone number
            // and don't have a public key
            if (!c.hasPublicKey() && c.hasPhoneNumber()) {
                View panel;

                if (!c.isRecommendationAlreadySent()) {
                    panel = findViewById(R.id.recommendationPanelUnsent);

                    panel.findViewById(R.id.sendRecommendation).setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Backend.sendRecommendation(c.contactRef);
                        }
                    });

                    addCollapseListener(panel.findViewById(R.id.unsent_recommendation_header));

                    // Applies the stored collapsed state to the freshly inflated views.
                    toogle(isCollapsed());
                } else {
                    panel = findViewById(R.id.recommendationPanelSent);

                    String name = c.getFirstNameOrPhoneNumber();

                    TextView sentRecommendationSubtitle = (TextView)panel.findViewById(R.id.sent_recommendation_subtitle);

                    String t = getContext().getString(R.string.recommendation_sent_subtitle);
                    // The string resource is used as a format pattern, with the name as its single
                    // argument.
                    t = String.format(t, name);

                    sentRecommendationSubtitle.setText(t);
                }

                panel.setVisibility(VISIBLE);
            }
        }
    }

    public void toogle(boolean collapse) {
        View v = findViewById(R.id.sendRecommendation);
        // Without the send button in the hierarchy the call does nothing and collapsed is left
        // unchanged.
        if (v != null) {
            collapsed = collapse;

            v.setVisibility(collapse ? GONE : VISIBLE);
            findViewById(R.id.unsent_recommendation_subtitle).setVisibility(collapse ? GONE : VISIBLE);
            ((ImageView)findViewById(R.id.toogle)).setImageResource(collapse ? R.drawable.arrow_down : R.drawable.arrow_up);

            // Bottom padding is 0 when collapsed and 10 when expanded; the other sides stay at 10,
            // 0, 10.
            UIUtils.setPadding(getContext(), findViewById(R.id.recommendationPanelUnsent), 10, 0, 10, collapse ? 0 : 10);
        }
    }

    public boolean isRecommendationHintCollapsed() {
        return Backend.getSettings().isRecommendationHintCollapsed();
    }

    private void addCollapseListener(View v) {
        v.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the cached state, persists it, then redraws. For example, an expanded
                // panel becomes collapsed and the setting is saved as true.
                boolean collapse = !isCollapsed();

                Backend.getSettings().setRecommendationHintCollapsed(collapse);

                toogle(collapse);
            }
        });
    }

    private boolean isCollapsed() {
        if (collapsed == null) {
            collapsed = isRecommendationHintCollapsed();
        }

        return collapsed.booleanValue();
    }
}
