package com.prisavel.app.car.service;

import com.prisavel.app.car.entity.Feedback;

import java.util.List;

/**
 * Messages left for customer service, with the service's replies.
 */
public interface LeaveMsgService {

    /**
     * One page (from 1) of the user's messages, newest first.
     */
    List<Feedback> getFeedbackList(String userId, int page, int pageSize);
}
