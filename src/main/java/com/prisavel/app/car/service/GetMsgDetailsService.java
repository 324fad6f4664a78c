package com.prisavel.app.car.service;

/**
 * Details of a pushed message, such as a fault alert.
 */
public interface GetMsgDetailsService {
}
