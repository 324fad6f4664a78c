/*
 * Interface over the local news tables: an index entry and its news items are inserted separately,
 * and getNewsList groups them per push.
 */
package com.prisavel.app.car.service;

import com.prisavel.app.car.entity.News;
import com.prisavel.app.car.entity.NewsIndex;

import java.util.List;

/**
 * Official news pushed to the app, kept in the local news tables.
 */
public interface NewsService {

    void insertNewsIndex(NewsIndex index);

    void insertNews(News news);

    /**
     * The stored news, one list per push, newest push first.
     */
    List<List<News>> getNewsList();
}
