package com.prisavel.app.car.service;

/**
 * History of a chat conversation.
 */
public interface HistoryMessageService {
}
