package com.prisavel.app.car.service;

/**
 * Official accounts and their news.
 */
public interface OfficialAccountService {
}
