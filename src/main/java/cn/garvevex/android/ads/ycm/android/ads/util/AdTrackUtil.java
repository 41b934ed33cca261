/*
 * Defines integer event codes for ad tracking, one for each ad format and user action. They cover
 * splash and full-screen video, home-page focus images, interstitials, banners, audio, top and
 * bottom landing-page entries, download completion, landing-page controls, social sharing and
 * browser opening. The values are compile-time constants, so Java copies them into every class
 * that reads them, and a changed number takes effect there only after recompiling. Declaration
 * order does not follow numeric order, so find a code by its name, not its position.
 */
package cn.garvevex.android.ads.ycm.android.ads.util;

/**
 * 广告投放中的事件处理
 */
public class AdTrackUtil {
    // 开屏
    public static final int event_video_openLandingPage = 206;// 点击进入落地页
    /**
     * Splash video and full-screen codes share the range 206 to 217 and interleave: 206, 208, 209
     * and 217 here, and 211, 212, 214 and 216 for full-screen.
     */
    public static final int event_video_end = 208;// Video结束
    public static final int event_video_close = 209;// 关闭
    public static final int event_video_start = 217;// 播放

    public static final int event_fs_openLandingPage = 214;// 点击进入落地页
    public static final int event_fs_end = 212;// Video结束
    public static final int event_fs_close = 211;// 关闭
    public static final int event_fs_show = 216;// 开始展示

    // 首页
    public static final int event_foucus_show = 81;// 轮播焦点图展示出来时，上报事件
    public static final int event_focusImg_openLandingPage = 82;// 焦点图触发跳转（即点击第一组图片）

    /**
     * Interstitial actions run in sequence from 65 to 74. The first seven follow the same order as
     * banner codes 33 to 39; after that, interstitial has close where banner has resize and
     * expand.
     */
    public static final int event_itst_show = 65;// 开始展示
    public static final int event_itst_openLandingPage = 66;// 点击进入落地页
    public static final int event_itst_call = 67;// 拨打电话
    public static final int event_itst_mail = 68;// 发送邮件
    public static final int event_itst_sms = 69;// 发送短信
    public static final int event_itst_openVideo = 70;// 播放视频
    public static final int event_itst_createCalendar = 71;// 创建日历事件
    public static final int event_itst_close = 72;// 关闭插屏
    public static final int event_itst_storePicture = 73;//// 收藏图片
    public static final int event_itst_share = 74;// 点击分享

    public static final int event_banner_show = 33;// 直接展示
    public static final int event_banner_openLandingPage = 34;// 点击进入落地页
    public static final int event_banner_call = 35;// 拨打电话
    public static final int event_banner_mail = 36;// 发送邮件
    public static final int event_banner_sms = 37;// 发送短信
    public static final int event_banner_openVideo = 38;// 播放视频
    public static final int event_banner_createCalendar = 39;// 创建日历事件
    public static final int event_banner_resize = 40;// 调整大小(Resize)
    public static final int event_banner_expand = 41;// 扩大区域
    public static final int event_banner_storePicture = 42;// 收藏图片
    public static final int event_banner_share = 43;// 点击分享
    /**
     * Banner area-click codes jump to 97 to 100 instead of continuing after 43.
     */
    public static final int event_banner_inAreaClick = 97;// 点击区域内
    public static final int event_banner_outAreaClick = 98;// 点击区域外
    public static final int event_banner_areaClickConfirm = 99;// 弹出授权确认
    public static final int event_banner_areaClickCancle = 100;// 点击取消

    /**
     * Audio start, close and end are 49, 50 and 51, and close is declared after end but numbered
     * before it.
     */
    public static final int event_audio_start = 49;// 开屏音效开始播放
    public static final int event_audio_end = 51;// 开屏音效播放结束
    public static final int event_audio_close = 50;// 开屏音效停止播放
    public static final int event_audio_show = 65;// banner广告音效开始播放

    /**
     * Top and bottom landing-page entries take 260 to 262, right after the browser code 259.
     */
    public static final int event_mail = 261;// 顶部mail落地页
    public static final int event_message = 260;// 顶部message落地页
    public static final int event_passbook = 262;// 底部book落地页

    /**
     * Download completion uses 12, below every other code here.
     */
    public static final int event_download_completed = 12;// 安装完成

    // 落地页
    public static final int event_landpage_back = 267;// 点back
    /**
     * Landing-page controls fill 263 to 268, numbered in reverse of declaration from back 267 down
     * to close 263, with share after them at 268.
     */
    public static final int event_landpage_forward = 266;// 点forward
    public static final int event_landpage_unexpand = 265;// 点unexpand
    public static final int event_landpage_expand = 264;// expand
    public static final int event_landpage_close = 263;// close
    public static final int event_landpage_share = 268;// 点击分享

    // Sharing events
    public static final int event_share_wechat_start = 240;
    /**
     * Each share target has consecutive start, success and fail codes, from 240 for WeChat through
     * 258 for Sina Weibo. Only the WeChat follow event, 252, has a single code.
     */
    public static final int event_share_wechat_success = 241;
    public static final int event_share_wechat_fail = 242;

    public static final int event_share_wechatgroup_start = 243;
    public static final int event_share_wechatgroup_success = 244;
    public static final int event_share_wechatgroup_fail = 245;

    public static final int event_share_qqfriend_start = 246;
    public static final int event_share_qqfriend_success = 247;
    public static final int event_share_qqfriend_fail = 248;

    public static final int event_share_qqzone_start = 249;
    public static final int event_share_qqzone_success = 250;
    public static final int event_share_qqzone_fail = 251;

    public static final int event_share_wechat_care_public = 252;

    public static final int event_share_sinaweibo_care_start = 253;
    public static final int event_share_sinaweibo_care_success = 254;
    public static final int event_share_sinaweibo_care_fail = 255;

    public static final int event_share_sinaweibo_start = 256;
    public static final int event_share_sinaweibo_success = 257;
    public static final int event_share_sinaweibo_fail = 258;

    // Browser events
    public static final int event_browser_open = 259;

}
