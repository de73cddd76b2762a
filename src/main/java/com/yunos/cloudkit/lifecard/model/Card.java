/*
 * Plain data holder for one card, with public fields and no behaviour besides toString. status and
 * type are Integer, and the four time fields are Long, so any of them can be null.
 */
package com.yunos.cloudkit.lifecard.model;

/**
 * 卡片信息
 *
 */
public class Card {

    public String appkey;

    public String timestamp;

    public String token;

    // 卡片ID
    public String card_id;
    // 标题
    public String title;
    // 卡片内容
    public String content;
    // 业务ID
    public String biz_id;
    // 卡片状态
    public Integer status;

    // 卡片类型
    public Integer type;

    // 对应服务ID
    public String service_id;

    // 提醒时间
    public Long occur_time;

    // 卡片失效时间
    public Long gmt_expire;

    // 卡片生成时间
    public Long gmt_create;

    // 该卡片最近一次修改时间
    public Long gmt_modify;

    public String location;

    // 业务自定义字段
    public String biz_ext;

    // LOGOURL
    public String logo_url;

    public String sign;
    // 隐私内容
    public String private_content;

    @Override
    public String toString() {
        // Builds comma-joined name:value pairs in field order. A card with only card_id "a1" set
        // gives "appkey:null,timestamp:null,token:null,card_id:a1,..." with every other value
        // printed as null.
        String ret = "";
        ret += "appkey:" + appkey;
        ret += ",timestamp:" + timestamp;
        ret += ",token:" + token;
        ret += ",card_id:" + card_id;
        ret += ",title:" + title;
        ret += ",content:" + content;
        ret += ",biz_id:" + biz_id;
        ret += ",status:" + status;
        ret += ",type:" + type;
        ret += ",service_id:" + service_id;
        ret += ",occur_time:" + occur_time;
        ret += ",gmt_expire:" + gmt_expire;
        ret += ",gmt_create:" + gmt_create;
        ret += ",gmt_modify:" + gmt_modify;
        ret += ",location:" + location;
        ret += ",biz_ext:" + biz_ext;
        ret += ",logo_url:" + logo_url;
        ret += ",private_content:" + private_content;
        return ret;
    }

}
