package com.alvenix.fiyta.event;

/**
 * 设置目标修改
 */
public class EventGoalData {

}
