/*
 * Lists the news held by NewsService and reloads it whenever a new intent arrives. A public static
 * flag tells other code whether this screen is in front, and a static helper opens WebActivity.
 */
package com.prisavel.app.car.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import com.prisavel.app.car.R;
import com.prisavel.app.car.adapter.OfficialAccountAdapter;
import com.prisavel.app.car.service.NewsService;

/**
 * News of the service accounts stored from pushes, one card per push, newest first.
 */
public class OfficialAccountsActivity extends HeaderActivity {

    /**
     * 1 while the screen is in front, so a received news push reopens it.
     */
    public static int FRONT_STATUS = 0;

    private OfficialAccountAdapter adapter;

    /**
     * Opens WebActivity on url. A non-null title string wins over titleRes, and both go under the
     * same TITLE_INTRESID key, so the value's type differs between the two cases. A negative
     * requestCode starts the activity without a result, while zero or more uses
     * startActivityForResult.
     */
    public static void gotoWeb(Activity activity, int titleRes, String title, String url, int requestCode) {
        Intent it = new Intent(activity, WebActivity.class);
        it.putExtra(WebActivity.WEB_URL, url);
        if (title != null) {
            it.putExtra(WebActivity.TITLE_INTRESID, title);
        } else {
            it.putExtra(WebActivity.TITLE_INTRESID, titleRes);
        }
        if (requestCode >= 0) {
            activity.startActivityForResult(it, requestCode);
        } else {
            activity.startActivity(it);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_official_accounts);
        setTitle(R.string.title_official_accounts);
        adapter = new OfficialAccountAdapter(this);
        ((ListView) findViewById(R.id.list)).setAdapter(adapter);
        load();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent current, though load itself reads only from NewsService.
        setIntent(intent);
        load();
    }

    @Override
    protected void onResume() {
        super.onResume();
        FRONT_STATUS = 1;
    }

    @Override
    protected void onPause() {
        // Cleared before super.onPause so the flag reads 0 as soon as the screen starts leaving
        // the front.
        FRONT_STATUS = 0;
        super.onPause();
    }

    private void load() {
        // Rereads the whole list each time, and notifyDataSetChanged then redraws the rows from
        // it.
        adapter.setNewsList(AndroidApplication.getApplication().getService(NewsService.class).getNewsList());
        adapter.notifyDataSetChanged();
    }
}
