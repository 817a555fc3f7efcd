// Stand-in for the Twitter kit's UserTimeline (the kit is not served by any registry here): the
// tweets of one user, by screen name. The fetch is not done yet: it will go to a stub server.
package com.twitter.sdk.android.tweetui;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.models.Tweet;

public class UserTimeline implements Timeline<Tweet> {
    final String screenName;

    UserTimeline(String screenName) {
        this.screenName = screenName;
    }

    @Override
    public void next(Long minPosition, Callback<TimelineResult<Tweet>> cb) {
        throw new UnsupportedOperationException("User timeline fetch is not done yet");
    }

    @Override
    public void previous(Long maxPosition, Callback<TimelineResult<Tweet>> cb) {
        throw new UnsupportedOperationException("User timeline fetch is not done yet");
    }

    public static class Builder {
        private String screenName;

        public Builder() {
        }

        public Builder screenName(String screenName) {
            this.screenName = screenName;
            return this;
        }

        public UserTimeline build() {
            return new UserTimeline(screenName);
        }
    }
}
