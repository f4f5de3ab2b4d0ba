/*
 * Stand-in for the screen of the maker's notice library (not served by any registry): a plain
 * activity that shows a header and the notices or board entries it is given (title, date, body);
 * tapping an entry that has a link hands the link to the notice listener.
 */
package jp.quatenex.common.android.notice.notification;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import jp.quatenex.common.android.notice.LineNotice;
import jp.quatenex.common.android.notice.commons.LogObject;

public class NoticeNotificationActivity extends Activity {

    public static final String EXTRA_HEADER = "header";
    public static final String EXTRA_ENTRIES = "entries";

    private static final LogObject LOG = new LogObject("LineNotice");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setPadding(padding, padding, padding, padding);

        String header = getIntent().getStringExtra(EXTRA_HEADER);
        if (!TextUtils.isEmpty(header)) {
            TextView headerView = new TextView(this);
            headerView.setText(header);
            headerView.setTextSize(22);
            headerView.setTypeface(Typeface.DEFAULT_BOLD);
            list.addView(headerView);
        }

        try {
            String entriesJson = getIntent().getStringExtra(EXTRA_ENTRIES);
            JSONArray entries = new JSONArray(entriesJson == null ? "[]" : entriesJson);
            for (int i = 0; i < entries.length(); i++) {
                list.addView(entryView(entries.getJSONObject(i), padding));
            }
        } catch (JSONException e) {
            LOG.warn(e);
        }

        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(list);
        setContentView(scrollView);
    }

    private View entryView(JSONObject entry, int padding) {
        LinearLayout item = new LinearLayout(this);
        item.setOrientation(LinearLayout.VERTICAL);
        item.setPadding(0, padding, 0, 0);

        TextView title = new TextView(this);
        title.setText(entry.optString("title"));
        title.setTextSize(18);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        item.addView(title);

        String date = entry.optString("date");
        if (!TextUtils.isEmpty(date)) {
            TextView dateView = new TextView(this);
            dateView.setText(date);
            item.addView(dateView);
        }

        TextView body = new TextView(this);
        body.setText(entry.optString("body"));
        item.addView(body);

        final String link = entry.optString("link");
        if (!TextUtils.isEmpty(link)) {
            TextView linkView = new TextView(this);
            linkView.setText(link);
            linkView.setTextColor(0xFF1A73E8);
            item.addView(linkView);
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LineNotice.receiveAppLink(link);
                }
            });
        }
        return item;
    }
}
