/*
 * Holds the app's shared constants: server base URLs, date patterns, preference keys, coded values
 * for statuses and record types with their display labels, and lookup tables that shorten full
 * region names. It has no methods. Every member is static, so there is one copy for the whole
 * process. The String fields are public and not final, so an assignment from any class changes the
 * value everywhere. The two URL fields are built from hostIp only once, when the class is
 * initialised. The maps are filled once by the static block when the class is first used, and
 * callers then read them with get.
 */
package com.ixlevan.qqq.common;

import java.util.HashMap;
import java.util.Map;

/**
 * No constructor is declared, so Java supplies a public no-argument one; because every member is
 * static, an instance carries no state of its own.
 */
public class AppContext {

    public static String TAG = "QQQ";
    /**
     * Inside this class the simple name System refers to this field, not java.lang.System, so code
     * added here must write java.lang.System to reach the platform class.
     */
    public static String System = "QQQ";
    public static String hostIp = "www.host.example";
    /**
     * Built from scheme, host and the "/mobile/" path, ending in a slash so callers can append a
     * relative path without one. Reassigning hostIp later does not rebuild this value or the one
     * below.
     */
    public static String URL_Host   = "http://" + hostIp + "/mobile/";
    public static String URL_Host_Html = "http://" + hostIp + "/";


    /**
     * Date-only and date-time patterns in the letter syntax of java.text.SimpleDateFormat; the
     * first gives 10 characters, the second 19 with a 24-hour clock.
     */
    public static String Date_Format_Date = "yyyy-MM-dd";
    public static String DateTime_Format = "yyyy-MM-dd HH:mm:ss";
    public static String Addr_Separator = "-";
    /**
     * A four-character separator. If it is passed to String.split, neither # nor @ is special in a
     * regular expression, so it matches literally.
     */
    public static String City_Separator = "#@#@";

    /**
     * Numbers kept as text, so a caller needing arithmetic must parse them, for example with
     * Double.parseDouble.
     */
    public static String Map_Sheng_part = "1.5";
    public static String Map_Sheng_all = "2";
    public static String Map_Shi = "3";

    public static String GuidePage_StartApp = "guideApp";
    public static String GuidePage_Plan = "guide1";
    public static String GuidePage_HotInfo = "hotInfo";
    public static String GuidePage_Plan_Detail = "guide2";



    /**
     * Config_ fields are key names under which values are stored; the UserType_ letters below are
     * the values stored under the UserType key.
     */
    public static String Config_UserType = "UserType";
    public static String UserType_Mobile = "M";
    public static String UserType_WeiXin = "W";
    public static String UserType_QQ = "T";
    public static String UserType_SinaWeiBo = "S";

    public static String User_NickName = "nickName";

    /**
     * Key for the account kind, whose stored value is one of the two lowercase letters that
     * follow.
     */
    public static String Config_AcctType = "acctType";
    public static String AcctType_Person = "p";
    public static String AcctType_Organize = "o";

    /**
     * Key names for the parts of a located position: country, up to five administrative levels,
     * and altitude, latitude and longitude.
     */
    public static String GPS_Country = "gpsCountry";
    public static String GPS_AdminLevel1 = "adminLevel1";
    public static String GPS_AdminLevel2 = "adminLevel2";
    public static String GPS_AdminLevel3 = "adminLevel3";
    public static String GPS_AdminLevel4 = "adminLevel4";
    public static String GPS_AdminLevel5 = "adminLevel5";
    public static String GPS_Altitude = "altitude";
    public static String GPS_Latitude = "latitude";
    public static String GPS_Longitude = "longitude";


    /**
     * Key names for the signed-in user's credentials and session token; only the keys live here,
     * not the values.
     */
    public static String Config_UserId     = "userId";
    public static String Config_Password   = "password";
    public static String Config_Token      = "token";
    /**
     * Key under which the token's expiry is kept; its text format is not fixed by this class.
     */
    public static String Config_Token_Valid_To  = "validTo";
    public static String Config_ThirdAppId = "thirdAppId";

    /**
     * Sex is coded as the text "1" or "0", so callers compare with equals rather than as numbers.
     */
    public static String User_Sex_Male     = "1";
    public static String User_Sex_Female   = "0";

    /**
     * These reuse the same "1"/"0" text as the sex codes above, so a raw value alone does not show
     * which setting it came from.
     */
    public static String User_Setting_Open     = "1";
    public static String User_Setting_Close   = "0";

    /**
     * Two-digit, zero-padded status codes compared as strings; "01" and "1" are different values.
     */
    public static String ACTIVITY_STATUS_01  = "01";
    public static String ACTIVITY_STATUS_02 	= "02";
    public static String ACTIVITY_STATUS_03 	= "03";
    public static String ACTIVITY_STATUS_04 	= "04";
    public static String ACTIVITY_STATUS_05 	= "05";

    /**
     * Each label pairs with the status code of the same number by name only. No map links them, so
     * adding a status means adding both fields.
     */
    public static String ACTIVITY_STATUS_01_DESC = "筹备中";
    public static String ACTIVITY_STATUS_02_DESC = "可报名";
    public static String ACTIVITY_STATUS_03_DESC = "进行中";
    public static String ACTIVITY_STATUS_04_DESC = "结束";
    public static String ACTIVITY_STATUS_05_DESC = "取消";

    /**
     * Activity type code with its display label, in the same field-pair style as the statuses.
     */
    public static String ACTIVITY_Type_Normal = "0";
    public static String ACTIVITY_Type_Normal_DESC = "普通任务";
    public static String ACTIVITY_Type_Special = "1";
    public static String ACTIVITY_Type_Special_DESC = "众筹任务";

    /**
     * Two-digit reply kinds: plain text, and two rating replies.
     */
    public static String reply_type_txt = "00";
    public static String reply_type_giveGood = "01";
    public static String reply_type_giveBad = "02";

    public static String Authorize_ID_type_01 = "01";
    public static String Authorize_ID_type_02 = "02";
    public static String Authorize_ID_type_03 = "03";
    public static String Authorize_ID_type_04 = "04";


    /**
     * Plain-word keys for extra actions, compared as text.
     */
    public static String MoreFunc_List = "list";
    public static String MoreFunc_Share = "share";
    public static String MoreFunc_Expose = "expose";

    public static String GPSLocationActionStr="com.ixlevan.qqq.gpsLocation";

    /**
     * Several code groups share letters: Yes and Processed_Yes are both "Y", No and Processed_No
     * are both "N", Fail and Processed_Fail are both "F". Comparing a value with equals cannot
     * tell which group produced it.
     */
    public static String Yes = "Y";
    public static String No = "N";
    public static String Fail = "F";
    public static String Success = "S";
    public static String Expired = "E";
    public static String NO_Data_Found = "NoData";
    public static String Processed_No = "N";
    public static String Processed_Yes = "Y";
    public static String Processed_Fail = "F";
    public static String Processed_Processing = "P";
    /**
     * The two-letter codes cannot collide with the single-letter codes above, because a String's
     * equals compares length as well as characters.
     */
    public static String Processed_Legal = "LE";
    public static String Processed_illegal = "IL";
    public static String Processed_Locked = "LO";

    /**
     * Four labels whose names match the Processed_No, _Yes, _Fail and _Processing codes. Nothing
     * in this class pairs them, so callers choose the pairing.
     */
    public static String User_Accredited_No_Desc = "未认证";
    public static String User_Accredited_Yes_Desc = "已认证";
    public static String User_Accredited_Fail_Desc = "认证失败";
    public static String User_Accredited_Processing_Desc = "待审核";

    public static String Plan_Type_Null = "";
    public static String Plan_Type_SelfDriving = "SD";
    /**
     * Plan statuses use single letters. "S" here is the same text as Success above.
     */
    public static String Plan_Status_NotStart = "N";
    public static String Plan_Status_Started = "S";
    public static String Plan_Status_Completed = "C";

    /**
     * Four-digit record type codes. Each value in this list is distinct, and a new code should
     * keep that, since callers tell types apart only by comparing these strings.
     */
    public static String Type_User_Login 	= "0000";
    public static String Type_User_Person 	= "0001";
    public static String Type_User_Organize = "0002";
    public static String Type_Activity 	    = "0003";
    public static String Type_LocRes 	    = "0004";
    public static String Type_LocRes_Complain 	    = "0041";
    /**
     * These six are category words, not four-digit codes, although they sit among the type codes.
     */
    public static String Type_LocRes_job    = "短期工";
    public static String Type_LocRes_volunteer = "义工";
    public static String Type_LocRes_guide = "伴游";
    public static String Type_LocRes_car = "交通";
    public static String Type_LocRes_food = "美食";
    public static String Type_LocRes_house = "住宿";
    public static String Type_Notice 	    = "0005";
    public static String Type_Scenery 	    = "0006";
    public static String Type_FeedBack 	    = "0007";
    public static String Type_Travel 	    = "0009";
    public static String Type_Travel_page 	= "0019";
    public static String Type_User_IdCard   = "0010";
    public static String Type_User_LicenceCard   = "0011";
    public static String Type_Plan   = "0012";
    public static String Type_Add_Friend = "0020";
    public static String Type_Activity_RealPic = "0030";
    public static String Type_Office_Pic = "0031";
    public static String Type_Advertisment = "0099";
    public static String Type_noteImg_Data  = "0100";
    public static String Type_Add_Member  = "0040";
    public static String Type_Expose  = "0110";
    public static String Type_Equipment  = "0120";
    public static String Type_City_Logo  = "0050";
    /**
     * The largest code here, set apart from the rest of the sequence.
     */
    public static String Type_SOS  = "9999";

    /**
     * Android package identifiers of three external apps. Their order matches the three
     * third-party UserType letters by name.
     */
    public static String QQ_PackageName = "com.tencent.mobileqq";
    public static String WeiXin_PackageName = "com.tencent.mm";
    public static String SinaWeiBo_PackageName = "com.sina.weibo";

    /**
     * A static final int with a constant initializer is a compile-time constant, so classes
     * compiled against it embed the number. Changing it means recompiling those callers too.
     */
    public static final int TIMELINE_SUPPORTED_VERSION = 0x21020001;
    // Full administrative names (country, province, city) mapped to short display names;
    // map_shenghui maps a province's short name to its capital.
    public static final Map<String, String> map_level0 = new HashMap<String, String>();
    /**
     * The final modifier fixes only the reference: any class can still put or remove entries.
     * HashMap does not keep insertion order, so iterating any of these maps gives an unpredictable
     * order.
     */
    public static final Map<String, String> map_level1 = new HashMap<String, String>();
    /**
     * Keys come from every province in one map with no province prefix, so a later put with an
     * equal key would replace the earlier value.
     */
    public static final Map<String, String> map_level2 = new HashMap<String, String>();
    public static final Map<String, String> map_level3 = new HashMap<String, String>();
    /**
     * Keyed by province short names, which are the values of map_level1. The four municipalities,
     * Hong Kong and Macau have no entry, so get returns null for them.
     */
    public static final Map<String, String> map_shenghui = new HashMap<String, String>();
    static {
        // Java runs static field initializers and static blocks in text order, so this block runs
        // after the maps above are created. Moving it above their declarations would not compile.
        map_level0.put("China", "中国");
        map_level0.put("Vietnam", "越南");
        map_level0.put("Laos", "老挝");
        map_level0.put("Cambodia", "柬埔寨");
        map_level0.put("Thailand", "泰国");
        map_level0.put("Burma", "缅甸");
        // Two keys map to the same value, so the map is not one-to-one, and inverting it would
        // keep only one of the two country names.
        map_level0.put("Myanmar", "缅甸");
        map_level0.put("Malaysia", "马来西亚");
        map_level0.put("Singapore", "新加坡");
        map_level0.put("Indonesia", "印度尼西亚");
        map_level0.put("Brunei", "文莱");
        map_level0.put("Philippines", "菲律宾");
        map_level0.put("South Korea", "韩国");
        map_level0.put("Japan", "日本");
        // Keys are full names with their suffix (省, 市, 自治区 or 特别行政区), and lookups must use the
        // exact full name. For example, get("北京市") returns "北京", while get("北京") returns null.
        map_level1.put("北京市", "北京");
        map_level1.put("天津市", "天津");
        map_level1.put("上海市", "上海");
        map_level1.put("重庆市", "重庆");
        map_level1.put("河北省", "河北");
        map_level1.put("河南省", "河南");
        map_level1.put("湖北省", "湖北");
        map_level1.put("湖南省", "湖南");
        map_level1.put("江苏省", "江苏");
        map_level1.put("江西省", "江西");
        map_level1.put("辽宁省", "辽宁");
        map_level1.put("吉林省", "吉林");
        map_level1.put("黑龙江省", "黑龙江");
        map_level1.put("陕西省", "陕西");
        map_level1.put("山西省", "山西");
        map_level1.put("山东省", "山东");
        map_level1.put("四川省", "四川");
        map_level1.put("青海省", "青海");
        map_level1.put("安徽省", "安徽");
        map_level1.put("海南省", "海南");
        map_level1.put("广东省", "广东");
        map_level1.put("贵州省", "贵州");
        map_level1.put("浙江省", "浙江");
        map_level1.put("福建省", "福建");
        map_level1.put("甘肃省", "甘肃");
        map_level1.put("云南省", "云南");
        map_level1.put("西藏自治区", "西藏");
        map_level1.put("宁夏回族自治区", "宁夏");
        map_level1.put("广西壮族自治区", "广西");
        map_level1.put("新疆维吾尔自治区", "新疆");
        map_level1.put("内蒙古自治区", "内蒙古");
        // Taiwan, Hong Kong and Macau are also entered as first-level regions, each shortened by
        // dropping its suffix.
        map_level1.put("台湾省", "台湾");
        map_level1.put("香港特别行政区", "香港");
        map_level1.put("澳门特别行政区", "澳门");


        // Meant to be chained after map_level1. For example, map_level1.get("河北省") gives "河北", and
        // map_shenghui.get("河北") then gives "石家庄".
        map_shenghui.put("河北", "石家庄");
        map_shenghui.put("河南", "郑州");
        map_shenghui.put("湖北", "武汉");
        map_shenghui.put("湖南", "长沙");
        map_shenghui.put("江苏", "南京");
        map_shenghui.put("江西", "南昌");
        map_shenghui.put("辽宁", "沈阳");
        map_shenghui.put("吉林", "长春");
        map_shenghui.put("黑龙江", "哈尔滨");
        map_shenghui.put("陕西", "西安");
        map_shenghui.put("山西", "太原");
        map_shenghui.put("山东", "济南");
        map_shenghui.put("四川", "成都");
        map_shenghui.put("青海", "西宁");
        map_shenghui.put("安徽", "合肥");
        map_shenghui.put("海南", "海口");
        map_shenghui.put("广东", "广州");
        map_shenghui.put("贵州", "贵阳");
        map_shenghui.put("浙江", "杭州");
        map_shenghui.put("福建", "福州");
        map_shenghui.put("台湾", "台北");
        map_shenghui.put("甘肃", "兰州");
        map_shenghui.put("云南", "昆明");
        map_shenghui.put("西藏", "拉萨");
        map_shenghui.put("宁夏", "银川");
        map_shenghui.put("广西", "南宁");
        map_shenghui.put("新疆", "乌鲁木齐");
        map_shenghui.put("内蒙古", "呼和浩特");

        //安徽
        map_level2.put("合肥市", "合肥");
        // Prefecture-level keys drop the trailing 市 in their value. Autonomous prefectures drop
        // the whole ethnic and 自治州 tail; for example, "临夏回族自治州" becomes "临夏".
        map_level2.put("芜湖市", "芜湖");
        map_level2.put("蚌埠市", "蚌埠");
        map_level2.put("淮南市", "淮南");
        map_level2.put("马鞍山市", "马鞍山");
        map_level2.put("淮北市", "淮北");
        map_level2.put("铜陵市", "铜陵");
        map_level2.put("安庆市", "安庆");
        map_level2.put("黄山市", "黄山");
        map_level2.put("滁州市", "滁州");
        map_level2.put("阜阳市", "阜阳");
        map_level2.put("宿州市", "宿州");
        map_level2.put("巢湖市", "巢湖");
        map_level2.put("六安市", "六安");
        map_level2.put("亳州市", "亳州");
        map_level2.put("池州市", "池州");
        map_level2.put("宣城市", "宣城");
        //福建
        map_level2.put("福州市", "福州");
        map_level2.put("厦门市", "厦门");
        map_level2.put("莆田市", "莆田");
        map_level2.put("三明市", "三明");
        map_level2.put("泉州市", "泉州");
        map_level2.put("漳州市", "漳州");
        map_level2.put("南平市", "南平");
        map_level2.put("龙岩市", "龙岩");
        map_level2.put("宁德市", "宁德");
        //甘肃
        map_level2.put("兰州市", "兰州");
        map_level2.put("嘉峪关市", "嘉峪关");
        map_level2.put("金昌市", "金昌");
        map_level2.put("白银市", "白银");
        map_level2.put("天水市", "天水");
        map_level2.put("武威市", "武威");
        map_level2.put("平凉市", "平凉");
        map_level2.put("酒泉市", "酒泉");
        map_level2.put("庆阳市", "庆阳");
        map_level2.put("定西市", "定西");
        map_level2.put("陇南市", "陇南");
        map_level2.put("临夏回族自治州", "临夏");
        map_level2.put("甘南藏族自治州", "甘南");
        map_level2.put("张掖市", "张掖");
        //广东
        map_level2.put("广州市", "广州");
        map_level2.put("韶关市", "韶关");
        map_level2.put("深圳市", "深圳");
        map_level2.put("珠海市", "珠海");
        map_level2.put("汕头市", "汕头");
        map_level2.put("佛山市", "佛山");
        map_level2.put("江门市", "江门");
        map_level2.put("湛江市", "湛江");
        map_level2.put("茂名市", "茂名");
        map_level2.put("肇庆市", "肇庆");
        map_level2.put("惠州市", "惠州");
        map_level2.put("梅州市", "梅州");
        map_level2.put("汕尾市", "汕尾");
        map_level2.put("河源市", "河源");
        map_level2.put("阳江市", "阳江");
        map_level2.put("清远市", "清远");
        map_level2.put("东莞市", "东莞");
        map_level2.put("中山市", "中山");
        map_level2.put("潮州市", "潮州");
        map_level2.put("揭阳市", "揭阳");
        map_level2.put("云浮市", "云浮");
        //广西
        map_level2.put("南宁市", "南宁");
        map_level2.put("柳州市", "柳州");
        map_level2.put("桂林市", "桂林");
        map_level2.put("梧州市", "梧州");
        map_level2.put("北海市", "北海");
        map_level2.put("防城港市", "防城港");
        map_level2.put("钦州市", "钦州");
        map_level2.put("贵港市", "贵港");
        map_level2.put("玉林市", "玉林");
        map_level2.put("百色市", "百色");
        map_level2.put("贺州市", "贺州");
        map_level2.put("河池市", "河池");
        map_level2.put("来宾市", "来宾");
        map_level2.put("崇左市", "崇左");
        //贵州
        map_level2.put("贵阳市", "贵阳");
        map_level2.put("六盘水市", "六盘水");
        map_level2.put("遵义市", "遵义");
        map_level2.put("安顺市", "安顺");
        map_level2.put("铜仁市", "铜仁");
        map_level2.put("黔西南布依族苗族自治州", "黔西南");
        // Entries ending in 地区 are shortened the same way, so "毕节地区" gives "毕节".
        map_level2.put("毕节地区", "毕节");
        map_level2.put("黔东南苗族侗族自治州", "黔东南");
        map_level2.put("黔南布依族苗族自治州", "黔南");
        //海南
        map_level2.put("海口市", "海口");
        map_level2.put("三亚市", "三亚");
        map_level2.put("儋州市", "儋州");
        map_level2.put("三沙市", "三沙");
        //河北
        map_level2.put("石家庄市", "石家庄");
        map_level2.put("唐山市", "唐山");
        map_level2.put("秦皇岛市", "秦皇岛");
        map_level2.put("邯郸市", "邯郸");
        map_level2.put("邢台市", "邢台");
        map_level2.put("保定市", "保定");
        map_level2.put("张家口市", "张家口");
        map_level2.put("承德市", "承德");
        map_level2.put("沧州市", "沧州");
        map_level2.put("廊坊市", "廊坊");
        map_level2.put("衡水市", "衡水");
        //河南
        map_level2.put("郑州市", "郑州");
        map_level2.put("开封市", "开封");
        map_level2.put("洛阳市", "洛阳");
        map_level2.put("平顶山市", "平顶山");
        map_level2.put("安阳市", "安阳");
        map_level2.put("鹤壁市", "鹤壁");
        map_level2.put("新乡市", "新乡");
        map_level2.put("焦作市", "焦作");
        map_level2.put("濮阳市", "濮阳");
        map_level2.put("许昌市", "许昌");
        map_level2.put("三门峡市", "三门峡");
        map_level2.put("南阳市", "南阳");
        map_level2.put("商丘市", "商丘");
        map_level2.put("信阳市", "信阳");
        map_level2.put("周口市", "周口");
        map_level2.put("漯河市", "漯河");
        map_level2.put("驻马店市", "驻马店");
        map_level2.put("济源市", "济源");
        //黑龙江
        map_level2.put("哈尔滨市", "哈尔滨");
        map_level2.put("齐齐哈尔市", "齐齐哈尔");
        map_level2.put("鸡西市", "鸡西");
        map_level2.put("鹤岗市", "鹤岗");
        map_level2.put("双鸭山市", "双鸭山");
        map_level2.put("大庆市", "大庆");
        map_level2.put("伊春市", "伊春");
        map_level2.put("佳木斯市", "佳木斯");
        map_level2.put("七台河市", "七台河");
        map_level2.put("牡丹江市", "牡丹江");
        map_level2.put("黑河市", "黑河");
        map_level2.put("绥化市", "绥化");
        map_level2.put("大兴安岭地区", "大兴安岭");
        //湖北
        map_level2.put("武汉市", "武汉");
        map_level2.put("黄石市", "黄石");
        map_level2.put("十堰市", "十堰");
        map_level2.put("宜昌市", "宜昌");
        map_level2.put("襄樊市", "襄樊");
        map_level2.put("鄂州市", "鄂州");
        map_level2.put("荆门市", "荆门");
        map_level2.put("孝感市", "孝感");
        map_level2.put("荆州市", "荆州");
        map_level2.put("黄冈市", "黄冈");
        map_level2.put("咸宁市", "咸宁");
        map_level2.put("恩施土家族苗族自治州", "恩施");
        map_level2.put("仙桃市", "仙桃");
        map_level2.put("潜江市", "潜江");
        map_level2.put("天门市", "天门");
        map_level2.put("神农架林区", "神农架");
        map_level2.put("随州市", "随州");
        //湖南
        map_level2.put("长沙市", "长沙");
        map_level2.put("株洲市", "株洲");
        map_level2.put("湘潭市", "湘潭");
        map_level2.put("衡阳市", "衡阳");
        map_level2.put("邵阳市", "邵阳");
        map_level2.put("岳阳市", "岳阳");
        map_level2.put("常德市", "常德");
        map_level2.put("张家界市", "张家界");
        map_level2.put("益阳市", "益阳");
        map_level2.put("郴州市", "郴州");
        map_level2.put("永州市", "永州");
        map_level2.put("怀化市", "怀化");
        map_level2.put("娄底市", "娄底");
        map_level2.put("湘西土家族苗族自治州", "湘西");
        //吉林
        map_level2.put("长春市", "长春");
        // The value "吉林" is the same text as the province short name in map_level1. The two live
        // in separate maps, so neither overwrites the other.
        map_level2.put("吉林市", "吉林");
        map_level2.put("四平市", "四平");
        map_level2.put("辽源市", "辽源");
        map_level2.put("通化市", "通化");
        map_level2.put("白山市", "白山");
        map_level2.put("松原市", "松原");
        map_level2.put("白城市", "白城");
        map_level2.put("延边朝鲜族自治州", "延边");
        //江苏
        map_level2.put("南京市", "南京");
        map_level2.put("无锡市", "无锡");
        map_level2.put("徐州市", "徐州");
        map_level2.put("常州市", "常州");
        map_level2.put("苏州市", "苏州");
        map_level2.put("南通市", "南通");
        map_level2.put("连云港市", "连云港");
        map_level2.put("淮安市", "淮安");
        map_level2.put("盐城市", "盐城");
        map_level2.put("扬州市", "扬州");
        map_level2.put("镇江市", "镇江");
        map_level2.put("泰州市", "泰州");
        map_level2.put("宿迁市", "宿迁");
        //江西
        map_level2.put("南昌市", "南昌");
        map_level2.put("景德镇市", "景德镇");
        map_level2.put("萍乡市", "萍乡");
        map_level2.put("九江市", "九江");
        map_level2.put("新余市", "新余");
        map_level2.put("鹰潭市", "鹰潭");
        map_level2.put("赣州市", "赣州");
        map_level2.put("吉安市", "吉安");
        map_level2.put("宜春市", "宜春");
        map_level2.put("抚州市", "抚州");
        map_level2.put("上饶市", "上饶");
        //辽宁
        map_level2.put("沈阳市", "沈阳");
        map_level2.put("大连市", "大连");
        map_level2.put("鞍山市", "鞍山");
        map_level2.put("抚顺市", "抚顺");
        map_level2.put("本溪市", "本溪");
        map_level2.put("丹东市", "丹东");
        map_level2.put("锦州市", "锦州");
        map_level2.put("营口市", "营口");
        map_level2.put("阜新市", "阜新");
        map_level2.put("辽阳市", "辽阳");
        map_level2.put("盘锦市", "盘锦");
        map_level2.put("铁岭市", "铁岭");
        map_level2.put("朝阳市", "朝阳");
        map_level2.put("葫芦岛市", "葫芦岛");
        //内蒙古
        map_level2.put("呼和浩特市", "呼和浩特");
        map_level2.put("包头市", "包头");
        map_level2.put("乌海市", "乌海");
        map_level2.put("赤峰市", "赤峰");
        map_level2.put("通辽市", "通辽");
        map_level2.put("鄂尔多斯市", "鄂尔多斯");
        map_level2.put("呼伦贝尔市", "呼伦贝尔");
        map_level2.put("巴彦淖尔市", "巴彦淖尔");
        map_level2.put("乌兰察布市", "乌兰察布");
        // The three leagues ending in 盟 map to their full name unchanged, unlike the 市 entries
        // above them.
        map_level2.put("兴安盟", "兴安盟");
        map_level2.put("锡林郭勒盟", "锡林郭勒盟");
        map_level2.put("阿拉善盟", "阿拉善盟");
        //宁夏
        map_level2.put("银川市", "银川");
        map_level2.put("石嘴山市", "石嘴山");
        map_level2.put("吴忠市", "吴忠");
        map_level2.put("固原市", "固原");
        map_level2.put("中卫市", "中卫");
        //青海
        map_level2.put("西宁市", "西宁");
        map_level2.put("海东地区", "海东");
        map_level2.put("海北藏族自治州", "海北");
        // This value "海南" is the same text as the short name of 海南省 in map_level1, so a short name
        // alone does not show whether it came from the province or the prefecture map.
        map_level2.put("海南藏族自治州", "海南");
        map_level2.put("黄南藏族自治州", "黄南");
        map_level2.put("果洛藏族自治州", "果洛");
        map_level2.put("玉树藏族自治州", "玉树");
        map_level2.put("海西蒙古族藏族自治州", "海西");
        //山东
        map_level2.put("济南市", "济南");
        map_level2.put("青岛市", "青岛");
        map_level2.put("淄博市", "淄博");
        map_level2.put("枣庄市", "枣庄");
        map_level2.put("东营市", "东营");
        map_level2.put("烟台市", "烟台");
        map_level2.put("潍坊市", "潍坊");
        map_level2.put("济宁市", "济宁");
        map_level2.put("泰安市", "泰安");
        map_level2.put("威海市", "威海");
        map_level2.put("日照市", "日照");
        map_level2.put("莱芜市", "莱芜");
        map_level2.put("德州市", "德州");
        map_level2.put("聊城市", "聊城");
        map_level2.put("滨州市", "滨州");
        map_level2.put("菏泽市", "菏泽");
        map_level2.put("临沂市", "临沂");
        //山西
        map_level2.put("太原市", "太原");
        map_level2.put("大同市", "大同");
        map_level2.put("阳泉市", "阳泉");
        map_level2.put("长治市", "长治");
        map_level2.put("晋城市", "晋城");
        map_level2.put("朔州市", "朔州");
        map_level2.put("晋中市", "晋中");
        map_level2.put("运城市", "运城");
        map_level2.put("忻州市", "忻州");
        map_level2.put("临汾市", "临汾");
        map_level2.put("吕梁市", "吕梁");
        //陕西
        map_level2.put("西安市", "西安");
        map_level2.put("铜川市", "铜川");
        map_level2.put("宝鸡市", "宝鸡");
        map_level2.put("咸阳市", "咸阳");
        map_level2.put("渭南市", "渭南");
        map_level2.put("延安市", "延安");
        map_level2.put("汉中市", "汉中");
        map_level2.put("榆林市", "榆林");
        map_level2.put("安康市", "安康");
        map_level2.put("商洛市", "商洛");
        //四川
        map_level2.put("成都市", "成都");
        map_level2.put("自贡市", "自贡");
        map_level2.put("攀枝花市", "攀枝花");
        map_level2.put("泸州市", "泸州");
        map_level2.put("德阳市", "德阳");
        map_level2.put("绵阳市", "绵阳");
        map_level2.put("广元市", "广元");
        map_level2.put("遂宁市", "遂宁");
        map_level2.put("内江市", "内江");
        map_level2.put("乐山市", "乐山");
        map_level2.put("南充市", "南充");
        map_level2.put("眉山市", "眉山");
        map_level2.put("宜宾市", "宜宾");
        map_level2.put("广安市", "广安");
        map_level2.put("达州市", "达州");
        map_level2.put("雅安市", "雅安");
        map_level2.put("巴中市", "巴中");
        map_level2.put("资阳市", "资阳");
        map_level2.put("阿坝藏族羌族自治州", "阿坝");
        map_level2.put("甘孜藏族自治州", "甘孜");
        map_level2.put("凉山彝族自治州", "凉山");
        //西藏
        map_level2.put("拉萨市", "拉萨");
        map_level2.put("昌都地区", "昌都");
        map_level2.put("山南地区", "山南");
        map_level2.put("日喀则地区", "日喀则");
        map_level2.put("阿里地区", "阿里");
        map_level2.put("林芝地区", "林芝");
        map_level2.put("那曲地区", "那曲");
        //新疆
        map_level2.put("乌鲁木齐市", "乌鲁木齐");
        map_level2.put("克拉玛依市", "克拉玛依");
        map_level2.put("吐鲁番地区", "吐鲁番");
        map_level2.put("哈密地区", "哈密");
        map_level2.put("昌吉自治州", "昌吉");
        map_level2.put("博尔塔拉蒙古自治州", "博尔");
        map_level2.put("巴音郭楞蒙古自治州", "巴音郭楞");
        map_level2.put("阿克苏地区", "阿克苏");
        map_level2.put("克孜勒苏柯尔克孜自治州", "克州");
        map_level2.put("喀什地区", "喀什");
        map_level2.put("和田地区", "和田");
        map_level2.put("伊犁哈萨克自治州", "伊犁");
        map_level2.put("塔城地区", "塔城");
        map_level2.put("阿勒泰地区", "阿勒泰");
        map_level2.put("石河子市", "石河子");
        map_level2.put("阿拉尔市", "阿拉尔");
        map_level2.put("图木舒克市", "图木舒克");
        map_level2.put("五家渠市", "五家渠");
        //云南
        map_level2.put("昆明市", "昆明");
        map_level2.put("曲靖市", "曲靖");
        map_level2.put("玉溪市", "玉溪");
        map_level2.put("保山市", "保山");
        map_level2.put("邵通市", "邵通");
        map_level2.put("丽江市", "丽江");
        map_level2.put("普洱市", "普洱");
        map_level2.put("临沧市", "临沧");
        map_level2.put("楚雄彝族自治州", "楚雄");
        map_level2.put("红河哈尼族彝族自治州", "红河");
        map_level2.put("文山壮族苗族自治州", "文山");
        map_level2.put("西双版纳傣族自治州", "西双版纳");
        map_level2.put("大理白族自治州", "大理");
        map_level2.put("德宏傣族景颇族自治州", "德宏");
        map_level2.put("怒江傈僳族自治州", "怒江");
        map_level2.put("迪庆藏族自治州", "迪庆");
        //浙江
        map_level2.put("杭州市", "杭州");
        map_level2.put("宁波市", "宁波");
        map_level2.put("温州市", "温州");
        map_level2.put("嘉兴市", "嘉兴");
        map_level2.put("湖州市", "湖州");
        map_level2.put("绍兴市", "绍兴");
        map_level2.put("金华市", "金华");
        map_level2.put("衢州市", "衢州");
        map_level2.put("舟山市", "舟山");
        map_level2.put("台州市", "台州");
        map_level2.put("丽水市", "丽水");
        //台湾
        map_level2.put("基隆市", "基隆");
        // These two keys carry no 市 suffix and map to themselves, so a lookup with "台北市" or "高雄市"
        // returns null, while the other Taiwan keys need their 市.
        map_level2.put("台北", "台北");
        map_level2.put("新竹市", "新竹");
        map_level2.put("台中市", "台中");
        map_level2.put("嘉义市", "嘉义");
        map_level2.put("台南市", "台南");
        map_level2.put("高雄", "高雄");

    }

}
