/*
 * List fragment that shows a Twitter user timeline. It registers with the default EventBus in
 * onCreate and unregisters in onDestroy. Each RefreshEvent, delivered on the main thread, rebuilds
 * the timeline adapter through loadTimeline. The adapter is built for
 * AppConstants.TWITTER_SCREEN_NAME with the dark tweet style; its callback shows the list on
 * success or a short toast on failure.
 */
package com.calbeza.eurotaxi;

import android.app.ListFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.Toast;

import com.calbeza.eurotaxi.events.RefreshEvent;
import com.calbeza.eurotaxi.utils.Logger;
import com.calbeza.taxiLimon.R;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.models.Tweet;
import com.twitter.sdk.android.tweetui.TweetTimelineListAdapter;
import com.twitter.sdk.android.tweetui.UserTimeline;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TweetListFragment extends ListFragment implements OnDataChangedListener {
    static final String TAG = TweetListFragment.class.getCanonicalName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The subscription is sticky, so the last RefreshEvent posted as sticky is delivered right
        // after this registration, as well as any later posts.
        EventBus.getDefault().register(this);
        Logger.debug(TAG + ".lifecycle", "onCreate");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate, so the bus stops calling a destroyed fragment.
        EventBus.getDefault().unregister(this);
        Logger.debug(TAG + ".lifecycle", "onDestroy");
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.debug(TAG + ".lifecycle", "onResume");
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.debug(TAG + ".lifecycle", "onPause");
    }

    void loadTimeline() {
        // Does nothing until the app reports Twitter as ready; loading then needs another
        // RefreshEvent.
        if (!App.isTwitterReady()) {
            return;
        }
        UserTimeline userTimeline = new UserTimeline.Builder()
                .screenName(AppConstants.TWITTER_SCREEN_NAME)
                .build();
        TweetTimelineListAdapter adapter = new TweetTimelineListAdapter.Builder(getActivity())
            .setTimeline(userTimeline)
            .setViewStyle(R.style.tw__TweetDarkStyle)
            .setOnActionCallback(timelineCallback)
            .build();

        // Each call replaces the adapter, so a refresh shows a newly built timeline.
        setAdapter(adapter);
    }

    Callback<Tweet> timelineCallback = new Callback<Tweet>() {
        @Override
        public void success(Result<Tweet> result) {
            TweetListFragment.this.getListView().setVisibility(View.VISIBLE);
        }

        @Override
        public void failure(TwitterException exception) {
            Toast.makeText(App.getContext(), "Fail", Toast.LENGTH_SHORT).show();
        }
    };

    public void setAdapter(ListAdapter adapter) {
        setListAdapter(adapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.twitter_layout, container, false);
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onEvent(RefreshEvent event) {
        this.loadTimeline();
    }

    @Override
    public void onDataChanged() {

    }

    @Override
    public boolean shouldInterceptTouch(MotionEvent event) {
        return true;
    }
}
