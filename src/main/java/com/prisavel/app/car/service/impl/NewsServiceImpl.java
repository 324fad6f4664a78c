/*
 * Keeps pushed news in two local tables: one index row per push, and the news items of that push
 * keyed by the same push id. insertNewsIndex and insertNews write them, and getNewsList reads them
 * back grouped by push. Items saved without a matching index row are therefore never returned.
 */
package com.prisavel.app.car.service.impl;

import android.content.ContentValues;
import android.database.Cursor;

import com.prisavel.app.car.api.ApiInvoker;
import com.prisavel.app.car.db.DataBaseHelperUtil;
import com.prisavel.app.car.db.table.NewsIndexTable;
import com.prisavel.app.car.db.table.NewsIndexTable.NewsIndexColumns;
import com.prisavel.app.car.db.table.NewsTable;
import com.prisavel.app.car.db.table.NewsTable.NewsColumns;
import com.prisavel.app.car.entity.News;
import com.prisavel.app.car.entity.NewsIndex;
import com.prisavel.app.car.service.NewsService;

import java.util.ArrayList;
import java.util.List;

public class NewsServiceImpl implements NewsService {

    private final ApiInvoker invoker;

    public NewsServiceImpl(ApiInvoker invoker) {
        this.invoker = invoker;
    }

    @Override
    public void insertNewsIndex(NewsIndex index) {
        ContentValues values = new ContentValues();
        values.put(NewsIndexColumns.PUSH_ID, index.getPushId());
        values.put(NewsIndexColumns.PUSH_TIME, index.getPushTime());
        // The row is written as given, with no check for a push id already in the table.
        DataBaseHelperUtil.getWritableDatabase().insert(NewsIndexTable.TABLE_NAME, null, values);
    }

    @Override
    public void insertNews(News news) {
        ContentValues values = new ContentValues();
        values.put(NewsColumns.PUSH_ID, news.getPushId());
        values.put(NewsColumns.N_TITLE, news.getnTitle());
        values.put(NewsColumns.N_IMG_URL, news.getnImgUrl());
        values.put(NewsColumns.N_URL, news.getnUrl());
        values.put(NewsColumns.T_UPD_TM, news.gettUpdTm());
        DataBaseHelperUtil.getWritableDatabase().insert(NewsTable.TABLE_NAME, null, values);
    }

    @Override
    public List<List<News>> getNewsList() {
        // Groups come out newest push first, since the index is read by _ID descending, and items
        // within a group come in insertion order by _ID ascending.
        List<List<News>> list = new ArrayList<List<News>>();
        Cursor pushes = DataBaseHelperUtil.getReadableDatabase().query(NewsIndexTable.TABLE_NAME,
                new String[]{NewsIndexColumns.PUSH_ID}, null, null, null, null, NewsIndexColumns._ID + " DESC");
        while (pushes.moveToNext()) {
            List<News> group = new ArrayList<News>();
            // One extra query runs per index row, and the push id is bound as an argument rather
            // than written into the SQL.
            Cursor c = DataBaseHelperUtil.getReadableDatabase().query(NewsTable.TABLE_NAME, null,
                    NewsColumns.PUSH_ID + "=?", new String[]{pushes.getString(0)}, null, null, NewsColumns._ID);
            while (c.moveToNext()) {
                News news = new News();
                news.setPushId(c.getString(c.getColumnIndexOrThrow(NewsColumns.PUSH_ID)));
                news.setnTitle(c.getString(c.getColumnIndexOrThrow(NewsColumns.N_TITLE)));
                news.setnImgUrl(c.getString(c.getColumnIndexOrThrow(NewsColumns.N_IMG_URL)));
                news.setnUrl(c.getString(c.getColumnIndexOrThrow(NewsColumns.N_URL)));
                news.settUpdTm(c.getString(c.getColumnIndexOrThrow(NewsColumns.T_UPD_TM)));
                group.add(news);
            }
            // Each item cursor is closed before moving to the next push, so item cursors do not
            // accumulate while the outer cursor is open.
            c.close();
            // A push whose items were never stored leaves no empty group in the result.
            if (!group.isEmpty()) {
                list.add(group);
            }
        }
        pushes.close();
        return list;
    }
}
