package com.quanozo.common.activity;

/**
 * 随访计划详情
 */
public class ActivityFollowUpDetail extends ActivityBase {
}
