/*
 * Holds app-wide constants and mutable static settings: preference keys, request codes, database
 * settings, a plate-number regex and server addresses. The shop URLs start out built from an empty
 * IP, so until refreshIpConfig runs they are relative paths such as
 * "/MobileApp/app/index.html#cart", and XMPP_PORT is 0. refreshIpConfig stores the hosts and port,
 * then rebuilds the shop URLs; because IS_NEW_SHOP is true, the "/shop/index.php" forms replace
 * the "/MobileApp" ones. The shop getters then pass their URL through addUrlSession, which reads
 * the current user's session from AccountService. What they return therefore depends on call order
 * and login state.
 */
package com.prisavel.app.car;

import android.text.TextUtils;

import com.prisavel.app.car.app.AndroidApplication;
import com.prisavel.app.car.service.AccountService;

public class Const {
    public static final String PREF_NAME = "link_pref";
    public static final String APP_FILE_FOLDER_NAME = "ynwl";//文件夹名
    public static final String DOWNLOAD_DIR_NAME = "Download";
    public static boolean SHOW_OBD = true;
    public static final Integer[] AUTO_DIAGNUM = {1000, 1000};
    public static final Integer[] AUTO_SAMPNUM = {1000, 3000, 5000};
    public static final Integer[] AUTO_SAMPTTIMES = {5, 15, 30};
    public static final String ENTERPRISE_CODE = "201709270000001";

    public static String API_MAIN;
    public static String WEATHER_HOST = "http://weatherapi.market.xiaomi.com";

    // 以下地址在运行时由 refreshIpConfig 设置
      public static  String  XMPP_HOST = "";
      /**
       * Stays 0 until refreshIpConfig parses the port string passed to it.
       */
      public static int XMPP_PORT = 0 ;
      public static final String XMPP_HOST_NAME = "chat.example";
      public static final int OBD_SERVER_PORT = 8111;
      public static String XMPP_HOST_IM ="";
      public static final String XMPP_IDENTITY = "mobilephone";
      public static final String  XMPP_HANDLE_ADDR = "mucMgr.chat.example";//消息和聊天管理者（群，添加，删除）
      public static String HTML_URL_IP = "";
      public static String MESSAGE_HELPER_CLQ_URL = "";
      public static String YNCRM_URL ="";


      public static final int DATABASE_VERSION = 16;
    public static final String ISSERVICE = "isService";
    public static final String DATABASE_NAME = "link_db";
    public static final String CHAT_LOGGING = "chat_logging";

    public static final String USERNAME = "userName";
    public static final String CITY_CODE = "weather_city_code.txt";
    public static final String RECEIVER = "receiver";
    public static final String RESER_ITEM = "ret_item";
    public static final String TYPE = "type";



    public static final String PIC = "pic";
    public static final String KEYWORD = "keyword";
    public static final String PRED_LAST_LOGIN_TYPE = "pref_lase_login_type";

    public static final String PREF_SPLASH_ICON_ID = "pref_splash_icon_id";
    public static final String PREF_LAST_DIAGNOSE = "pref_last_diagnose";
    public static final String PREF_LAST_QUESTIONS = "pref_last_questions";
    public static final String PREF_LAST_CAR_DETAIL = "pref_last_car_detail";
    public static final String PREF_LAST_CAR_MAINTENANCE = "pref_last_car_maintenance";
    public static final String PREF_LAST_FUEL = "pref_last_fuel";
    public static final String PREF_LAST_NOTIFICATION = "pref_last_notification";
    public static final String PREF_LAST_CAR_STATE = "pref_last_car_state";
    public static final String PREF_LAST_SERVICE_CENTER = "pref_last_service_center";
    public static final String PREF_LAST_MY_BOOK = "pref_last_mybook_";
    public static final String PREF_LAST_UPDATE_VERSION = "pref_last_update_version";
    public static final String PREF_LAST_VEHICLE_MONITOR = "pref_last_vehicle_monitor";
    public static final String PREF_LAST_BIND = "pref_last_bind";
    public static final String PREF_LAST_APPLY = "pref_last_apply";
    public static final String PREF_LAST_DRIVING_REPORT = "pref_last_driving_report";
    public static final String ACTION_REFRESH_CONTACT = "refresh_contact";// 刷新好友事件
    public static final String SEAT_NAME = "售后";

    public static final String PREF_GUIDE_VERSION = "pref_guide_version";
    public static final String PREF_GUIDE_VERSION_NAME = "pref_guide_version_name";

    public static final int PAGE_SIZE = 20;
    // 提交
    public static final int ITEM_RESULT = 20;
    /**
     * Request and result codes come in pairs: 100 with 20 for submitting an item, and 101 with 21
     * for photos.
     */
    public static final int ITEM_REQIEST = 100;
    //照片
    public static final int PIC_RESULT = 21;
    public static final int PIC_REQIEST = 101;


    public static boolean hideCarReportItem = true;
    /**
     * Matches a first character from the listed set or A-Z, then one uppercase letter, then an
     * optional character from the second set, then four uppercase letters or digits, then one
     * final letter, digit or listed character. A match is therefore 7 or 8 characters long.
     */
    public static String PLATE_PATTERN= "^[京津沪渝冀豫云辽黑湘皖鲁新苏浙赣鄂桂甘晋蒙陕吉闽贵粤青藏川宁琼使领A-Z]{1}[A-Z]{1}[警京津沪渝冀豫云辽黑湘皖鲁新苏浙赣鄂桂甘晋蒙陕吉闽贵粤青藏川宁琼]{0,1}[A-Z0-9]{4}[A-Z0-9挂学警港澳]{1}$";

    /**
     * Static fields initialize in source order, so this reads HTML_URL_IP as "" and yields just
     * "/MobileApp". Every URL built from it below stays relative until refreshIpConfig recomputes
     * it.
     */
    private static String HTML_URL_BASE = HTML_URL_IP + "/MobileApp";

    // 点击购物车
    private static String SUICHEGOU = HTML_URL_BASE + "/app/index.html#index";
    /**
     * Copies the current SUICHEGOU string and does not follow later changes to SUICHEGOU, so
     * refreshIpConfig reassigns it each time it sets SUICHEGOU.
     */
    public static String QIANGZIYUAN = SUICHEGOU;
    private static String WO_GOUWUCHE = HTML_URL_BASE + "/app/index.html#cart";

    private static String WO_DIZHI = HTML_URL_BASE + "/app/index.html#address/list";
    private static String WO_ORDER = HTML_URL_BASE + "/app/index.html#myorder";
    private static String MEMBER_CENTER = HTML_URL_BASE + "/app/index.html#member_centre";
    private static String ACCOUNT_HOME = HTML_URL_BASE + "/app/index.html#home";

    private static String SEARCH = HTML_URL_BASE + "/shop/index.php?app=yes&act=search&keyword=";
    private static String FACILITATOR = HTML_URL_BASE + "/manage/index.php?act=login&op=login";

    /**
     * Private and never reassigned in this class, so refreshIpConfig's new-shop block and the
     * session-appending branches of the getters are the paths in effect.
     */
    private static boolean IS_NEW_SHOP = true;

    // 刷新上面路径
    public static void refreshIpConfig(String xmppHost, String xmppPort, String weShopIp, String xmppHostIm, String clqUrl) {
        // The host is stored before the port is parsed. Integer.valueOf throws
        // NumberFormatException for a null or non-numeric port, which leaves XMPP_HOST updated and
        // every later field unchanged.
        XMPP_HOST = xmppHost;
        XMPP_PORT = Integer.valueOf(xmppPort);
        HTML_URL_IP = weShopIp;
        XMPP_HOST_IM = xmppHostIm;
        MESSAGE_HELPER_CLQ_URL = clqUrl;


        // Rebuilt first, because each older-style URL below is derived from it.
        HTML_URL_BASE = HTML_URL_IP + "/MobileApp";


        // 点击购物车
        SUICHEGOU = HTML_URL_BASE + "/app/index.html#index";
        QIANGZIYUAN = SUICHEGOU;
        WO_GOUWUCHE = HTML_URL_BASE + "/app/index.html#cart";

        WO_DIZHI = HTML_URL_BASE + "/app/index.html#address/list";
        WO_ORDER = HTML_URL_BASE + "/app/index.html#myorder";
        MEMBER_CENTER = HTML_URL_BASE + "/app/index.html#member_centre";
        ACCOUNT_HOME = HTML_URL_BASE + "/app/index.html#home";

        SEARCH = HTML_URL_BASE + "/shop/index.php?app=yes&act=search&keyword=";
        FACILITATOR = HTML_URL_BASE + "/manage/index.php?act=login&op=login";

        // Overwrites the older-style values just computed. The new forms use HTML_URL_IP directly,
        // so an IP value X gives a cart URL of X + "/shop/index.php?act=cart&app=yes".
        if (IS_NEW_SHOP) {
            //新版本的路径
            SUICHEGOU = HTML_URL_IP + "/shop/index.php?app=yes";
            QIANGZIYUAN = SUICHEGOU;
            WO_GOUWUCHE = HTML_URL_IP + "/shop/index.php?act=cart&app=yes";
            WO_DIZHI = HTML_URL_IP + "/shop/index.php?act=member&op=address&app=yes";
            WO_ORDER = HTML_URL_IP + "/shop/index.php?act=member_order&app=yes";
            MEMBER_CENTER = HTML_URL_IP + "/shop/index.php?act=member_centre&app=yes";
            ACCOUNT_HOME = HTML_URL_IP + "/shop/index.php?act=home&app=yes";

            SEARCH = HTML_URL_IP + "/shop/index.php?app=yes&act=search&keyword=";
            FACILITATOR = HTML_URL_IP + "/manage/index.php?act=login&op=login";
        }
    }


    /**
     * Each shop getter appends the session only in new-shop mode; otherwise the stored URL is
     * returned as is.
     */
    public static String getShopUrl() {
        return IS_NEW_SHOP ? addUrlSession(SUICHEGOU) : SUICHEGOU;
    }

    public static String getMyShoppingCarUrl() {
        return IS_NEW_SHOP ? addUrlSession(WO_GOUWUCHE) : WO_GOUWUCHE;
    }

    public static String getMyAddressUrl() {
        return IS_NEW_SHOP ? addUrlSession(WO_DIZHI) : WO_DIZHI;
    }

    public static String getMyOrderUrl() {
        return IS_NEW_SHOP ? addUrlSession(WO_ORDER) : WO_ORDER;
    }

    public static String getMemberCenterUrl() {
        return IS_NEW_SHOP ? addUrlSession(MEMBER_CENTER) : MEMBER_CENTER;
    }

    public static String getAccountHomeUrl() {
        return IS_NEW_SHOP ? addUrlSession(ACCOUNT_HOME) : ACCOUNT_HOME;
    }

    /**
     * The term is appended exactly as given, with no encoding. A null term returns the URL ending
     * in "keyword=", which is an empty search.
     */
    public static String getSearchUrl(String search) {
        return search != null ? (SEARCH + search) : SEARCH;
    }

    /**
     * Unlike the shop getters, this one appends no session.
     */
    public static String getFacilitatorUrl() {
        return FACILITATOR;
    }

    public static String addUrlSession(String url) {
        // Runs on every getter call, so the session belongs to whoever is logged in at that
        // moment, not at the time the URL was built.
        AccountService accountService = AndroidApplication.getApplication().getService(AccountService.class);
        String sessionIdOfCurrentUser = accountService.getSessionIdOfCurrentUser();
        // The "&" separator relies on the URL already having a query string, which every new-shop
        // URL has because each contains "?". With session "abc", "...index.php?app=yes" becomes
        // "...index.php?app=yes&sessionID=abc". A null or empty session, or old-shop mode, leaves
        // the URL untouched.
        if (!TextUtils.isEmpty(sessionIdOfCurrentUser) && IS_NEW_SHOP) {
            url += "&sessionID=" + sessionIdOfCurrentUser;
        }
        return url;
    }


}
