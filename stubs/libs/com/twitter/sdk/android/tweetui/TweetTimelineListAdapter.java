// Stand-in for the Twitter kit's TweetTimelineListAdapter (the kit is not served by any registry
// here): a ListAdapter over a timeline's tweets. Like the kit's, it starts loading the newest
// tweets when it is made; the action callback is the kit's for tweet actions (like), which these
// plain text rows (for the kit's tweet views) do not offer.
package com.twitter.sdk.android.tweetui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.BaseAdapter;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.models.Tweet;

import java.util.ArrayList;
import java.util.List;

public class TweetTimelineListAdapter extends BaseAdapter {
    protected final Context context;
    protected final Timeline<Tweet> timeline;
    protected final int styleResId;
    protected final Callback<Tweet> actionCallback;
    private final List<Tweet> items = new ArrayList<>();

    TweetTimelineListAdapter(Context context, Timeline<Tweet> timeline, int styleResId, Callback<Tweet> actionCallback) {
        this.context = context;
        this.timeline = timeline;
        this.styleResId = styleResId;
        this.actionCallback = actionCallback;
        refresh(null);
    }

    public void refresh(final Callback<TimelineResult<Tweet>> cb) {
        timeline.next(null, new Callback<TimelineResult<Tweet>>() {
            @Override
            public void success(Result<TimelineResult<Tweet>> result) {
                items.clear();
                items.addAll(result.data.items);
                notifyDataSetChanged();
                if (cb != null) {
                    cb.success(result);
                }
            }

            @Override
            public void failure(TwitterException exception) {
                if (cb != null) {
                    cb.failure(exception);
                }
            }
        });
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Tweet getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return items.get(position).id;
    }

    /** A row is a TextView with the tweet's text, in the adapter's view style. */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Showing the last rows never loads older tweets here, while the kit's adapter fetches the
        // previous page as the list nears its end.
        TextView row = (TextView) convertView;
        if (row == null) {
            row = new TextView(context, null, 0, styleResId);
            int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
            row.setPadding(padding, padding, padding, padding);
        }
        row.setText(getItem(position).text);
        return row;
    }

    public static class Builder {
        private final Context context;
        private Timeline<Tweet> timeline;
        private int styleResId;
        private Callback<Tweet> actionCallback;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTimeline(Timeline<Tweet> timeline) {
            this.timeline = timeline;
            return this;
        }

        public Builder setViewStyle(int styleResId) {
            this.styleResId = styleResId;
            return this;
        }

        public Builder setOnActionCallback(Callback<Tweet> actionCallback) {
            this.actionCallback = actionCallback;
            return this;
        }

        public TweetTimelineListAdapter build() {
            if (timeline == null) {
                throw new IllegalArgumentException("Timeline must not be null");
            }
            return new TweetTimelineListAdapter(context, timeline, styleResId, actionCallback);
        }
    }
}
