package com.alvenix.fiyta.event;

/**
 * eventbus
 */
public class EventLoginoutData {
}
