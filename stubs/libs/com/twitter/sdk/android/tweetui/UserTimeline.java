// Stand-in for the Twitter kit's UserTimeline (the kit is not served by any registry here): the
// tweets of one user, by screen name. Like the kit's, it asks statuses/user_timeline.json (newest
// first; since_id for next) in the background and answers on the main thread.
// The timeline server is the app's stub server: the system properties eurotaxi.server.host/port
// that point the app at it (see ServerConnector); without them a fetch fails.
package com.twitter.sdk.android.tweetui;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.models.Tweet;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class UserTimeline implements Timeline<Tweet> {
    final String screenName;

    UserTimeline(String screenName) {
        this.screenName = screenName;
    }

    @Override
    public void next(Long minPosition, Callback<TimelineResult<Tweet>> cb) {
        fetch(minPosition, cb);
    }

    private void fetch(final Long sinceId, final Callback<TimelineResult<Tweet>> cb) {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final List<Tweet> tweets = request(sinceId);
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            cb.success(new Result<>(new TimelineResult<>(tweets)));
                        }
                    });
                } catch (final Exception e) {
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            cb.failure(e instanceof TwitterException ? (TwitterException) e
                                    : new TwitterException("User timeline request failed: " + e, e));
                        }
                    });
                }
            }
        }, "UserTimeline").start();
    }

    private List<Tweet> request(Long sinceId) throws Exception {
        String host = System.getProperty("eurotaxi.server.host");
        if (host == null) {
            throw new TwitterException("No timeline server: set eurotaxi.server.host/port");
        }
        int port = Integer.getInteger("eurotaxi.server.port", 443);
        // No count, exclude_replies or include_rts parameter is sent here, so the server's
        // defaults apply, while the kit's timeline sends them and asks for 30 tweets a page by
        // default.
        List<String> query = new ArrayList<>();
        if (screenName != null) {
            query.add("screen_name=" + URLEncoder.encode(screenName, "UTF-8"));
        }
        if (sinceId != null) {
            query.add("since_id=" + sinceId);
        }
        String url = (port == 443 ? "https://" : "http://") + host + ":" + port
                + "/1.1/statuses/user_timeline.json" + (query.isEmpty() ? "" : "?" + TextUtils.join("&", query));
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            int status = connection.getResponseCode();
            String body = read(status == 200 ? connection.getInputStream() : connection.getErrorStream());
            if (status != 200) {
                throw new TwitterException("HTTP " + status + ": " + body);
            }
            JSONArray array = new JSONArray(body);
            List<Tweet> tweets = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject tweet = array.getJSONObject(i);
                tweets.add(new Tweet(tweet.getLong("id"), tweet.optString("text")));
            }
            return tweets;
        } finally {
            connection.disconnect();
        }
    }

    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (in != null) {
            try (InputStream stream = in) {
                byte[] buffer = new byte[8192];
                for (int n; (n = stream.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }
        }
        return out.toString("UTF-8");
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
