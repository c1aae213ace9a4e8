/*
 * Central constants for the app: feature switches, broadcast action names, server method paths,
 * response and message codes, preference and setting keys, permission resource codes, and payment
 * codes and key names, grouped into nested classes. Nearly every field is a static final primitive
 * or String literal, which the compiler copies into the code that uses it, so changing one of
 * those values means rebuilding every class that reads it. The exceptions are four non-final
 * address fields, three in CUrl and one in CloudPay. Each is filled from PreferencesUtil once,
 * when its nested class is first initialized, and can be reassigned at runtime.
 */
package com.valnevik.yifa.util;

/**
 * 描述:定义应用中常用的常量
 */
public class Constants {

    //定制版开关
    public static final boolean IS_DE_QING_VERSION = false;

    public static final String COMMON_UA_STR = "Sample Android Client (Dev.Sample)";  //标识请求来源的UA

    //集团版开关
    public static final boolean  GROUP_VERSION = false;

    /**
     * Each action string is the app package name followed by the constant's own name, which keeps
     * the actions unique. Android matches intent actions by exact string, so sender and receiver
     * must use the same constant.
     */
    public static final String BROADCAST_ACTION_CREATEORDER = "com.valnevik.yifa.BROADCAST_ACTION_CREATEORDER";
    public static final String BROADCAST_ACTION_SCANPAYSUCCESS = "com.valnevik.yifa.BROADCAST_ACTION_SCANPAYSUCCESS";
    public static final String BROADCAST_ACTION_RETURNEDLIST = "com.valnevik.yifa.BROADCAST_ACTION_RETURNEDLIST";
    public static final String BROADCAST_ACTION_CREATECHECKBILL = "com.valnevik.yifa.BROADCAST_ACTION_CREATECHECKBILL";
    public static final String BROADCAST_ACTION_INSTORAGEDETAIL = "com.valnevik.yifa.BROADCAST_ACTION_INSTORAGEDETAIL";
    public static final String BROADCAST_ACTION_OTHERINSDETAIL = "com.valnevik.yifa.BROADCAST_ACTION_OTHERINSDETAIL";
    public static final String BROADCAST_ACTION_OTHEROUTSDETAIL = "com.valnevik.yifa.BROADCAST_ACTION_OTHEROUTSDETAIL";

    /*
       商品属性面板
     */
    public static final String BROADCAST_ACTION_PRODUCT_PROPERY = "com.valnevik.yifa.BROADCAST_ACTION_PRODUCT_PROPERY";

    /*
        是否为完整版
     */
    public static final boolean COMPLETE_VERSION = true;

    //调试版开关
    public static final boolean DEBUG_VERSION = false;
    // 支持的最高服务器版本
    public static final int MAX_SERVER_VERSION = 3010358;


    //服务器方法路径
    public static class CUrl{

        /**
         * Each path starts with a slash and names one server method. LOGIN and LOGIN_OTHER are
         * separate paths and are not interchangeable.
         */
        public static final String EXIT = "/Exit";
        public static final String LOGIN = "/Login";
        public static final String LOGIN_OTHER = "/Login2";
        public static final String SAVE = "/Save";
        public static final String CREATE = "/Create";
        public static final String EXEC="/Execute";
        public static final String DELETE="/Delete";
        public static final String FETCH="/Fetch";
        public static final String FETCH_LIST="/FetchList";
        public static final String GET_ACCOUNT_LIST = "/GetAccountList";
        public static final String SAVE_LOAD = "/SaveLoad";

        //获取手机用户信息
        public static final String PHONEUSERINFO_DOWNLOAD = "/DownPhoneUserInfo";
        //向服务器发送手机用户信息
        public static final String PHONEUSERINFO_UPLOAD = "/UploadPhoneUserInfo";
        //收集手机用户信息的API
        public static String PHONE_USER_INFO_URL = PreferencesUtil.getString("phone_user_info_url", "http://phoneinfo.example:6666/yifa.asmx");
        //体验账套地址
        public static String EXPERIENCE_URL = PreferencesUtil.getString("experience_url", "http://203.0.113.10:8888/373/yifa.asmx");
        /**
         * Reads the stored value under the CPreference.LOGIN_DOMAIN key when CUrl is initialized.
         * A later change to that preference is not seen here unless this field is assigned again;
         * the same holds for the other two non-final fields above.
         */
        public static String BASE_URL = PreferencesUtil.getString(CPreference.LOGIN_DOMAIN,"");
    }


    //服务器返回码
    public final class CResponseCode{

        /**
         * The request-state codes -101 to -104 are negative and distinct from OK and from each
         * other, so they can be switched on together with OK without clashing.
         */
        public final static int OK = 0;
        //请求开始
        public final static int REQUEST_START = -101;
        //网络请求完成--成功
        public final static int REQUEST_FINISH_SUCCESS = -102;
        //网络请求完成--失败
        public final static int REQUEST_FINISH_UNSUCCESS = -103;
        //请求失败
        public final static int REQUEST_FAILURE = -104;
    }

    //需要使用手机本地记录的参数
    public final class CPreference{

        /**
         * Each constant is only a key name. Two constants with the same text would address one
         * stored value, so new keys must be unique within this class.
         */
        public static final String LOGIN_KEY_CODE = "login_keycode";

        public static final String USER_NAME = "user_name";  //用户登录时的名称

        public static final String PASSWORD = "password";
        public static final String ACCOUNT_ID = "account_id";
        public static final String SERVER_VERSION = "server_version";
        /**
         * This key is also read by CUrl.BASE_URL at class initialization, so renaming it changes
         * which stored value becomes the base address.
         */
        public static final String LOGIN_DOMAIN = "login_domain";  //登录到服务器的地址
        public static final String LOGIN_IP = "login_ip";
        public static final String LOGIN_PORT = "login_port";
        public static final String ACC_SUBJECT = "acc_subject";//上次选用的收款账户科目编码
        public static final String ACC_SET_NAME = "acc_set_name";//账套名称
        /**
         * 收款方式
         */
        public static final String MODE_PAYMENT = "mode_payment";

        //打印机
        public static final String PRINTER_NAME = "printer_name";


    }

    //本地设置
    public final class Settings{

        /**
         * The key text keeps the mixed case "ScanPreview", unlike the lowercase keys below it, so
         * it must be reused exactly as written.
         */
        public static final String SCANPREVIEW = "ScanPreview"; //是否使用扫描预览功能

        //按创建时间排序
        public static final int PRODUCT_SORT_TYPE_CREATE_TIME = 1;
        //按状态排序
        public static final int PRODUCT_SORT_TYPE_STATUS = 2;
        /**
         * The product sort codes reuse 1 and 2, the same numbers as the customer sort codes below.
         * A bare code therefore cannot tell the two lists apart on its own.
         */
        public static final String PRODUCT_SORT_TYPE = "product_sort_type";

        //按创建时间排序
        public static final int CUSTOMER_SORT_TYPE_CREATE_TIME = 1;
        //按余额排序
        public static final int CUSTOMER_SORT_TYPE_BALANCEAMOUNT = 2;
        //按余额降序
        public  static final int CUSTOMER_SORT_TYPE_BALANCEAMOUNT_DESC = 3;

        /**
         * The customer sort codes are 1, 2 and 3. Balance ascending (2) and balance descending (3)
         * are separate codes, not a flag on one code.
         */
        public static final String CUSTOMER_SORT_TYPE = "customer_sort_type";

        //订单明细是否自动合并
        public static final String ORDER_ITEM_AUTOMATIC_MERGE = "order_item_automatic_merge";


    }

    /**
     * The search-mode values are the literal texts "Mnemonic", "Barcode" and "Name", so any
     * comparison against them depends on that exact casing.
     */
    public final class Product{
        /**
         * 搜索方式
         */
        public static final String MNEMONIC = "Mnemonic";
        public static final String BARCODE = "Barcode";
        public static final String NAME = "Name";
    }
    //系统参数
    public final class SysParam{
        /*
            系统预设参数
         */
        public final static String SYSPARAM_CUSTOMER = "Core.客户";
        /**
         * Every SysParam value is the prefix "Core." followed by a Chinese record or document
         * name. The Chinese text is part of the value itself, so editing it changes the key.
         */
        public final static String SYSPARAM_SUPPLIER = "Core.供应商";

        /*
            货品资料
         */
        public final static String SYSPARAM_PRODUCT = "Core.货品资料";
        /*
            采购入库单
         */
        public final static String SYSPARAM_PURCHASEENTERBILL = "Core.采购入库单";
        /*
            库存查询
         */
        public final static String SYSPARAM_STOCKHISTORYSUMMARYINFO = "Core.库存查询";
        /*
            销售退货单
         */
        public final static String SYSPARAM_SALESOUTRETURNBILL = "Core.销售退货单";
        /*
            盘点单
         */
        public final static String SYSPARAM_STOCKCHECKBILL = "Core.盘点单";
        /*
            其他入库单
         */
        public final static String SYSPARAM_STOCKINBILL = "Core.其它入库单";
        /*
           调拨单
        */
        public final static String SYSPARAM_STOCKALLOTBILL = "Core.调拨单";
        /*
           收款单
        */
        public final static String SYSPARAM_MONEYBILL = "Core.收款单";

        /*
          销售单
       */
        public final static String SYSPARAM_SALESOUTBILL = "Core.销售单";
        /*
            配货单
        */
        public final static String SYSPARAM_SALESDISPATCHBILL = "Core.配货单";

        /**
         * The value uses the same "其它" spelling as SYSPARAM_STOCKINBILL, even though the comment
         * above that field writes "其他". The value text, not the comment, is what the key holds.
         */
        public final static String SYSPARAM_STOCKOUTBILL = "Core.其它出库单";

    }

    //用户权限资源ID
    public final class UserPermissionResourceId{

        /*
            移动端
         */
        public final static String RESOURCENAME_MOBILE = "98";

        /*
            基础设置
         */
        public final static String RESOURCENAME_BASICSETTINGS = "98.01";
        /*
            商品管理
         */
        public final static String RESOURCENAME_PRODUCTMANAGEMENT = "98.01.01";
        /*
            查看商品采购价格
         */
        public final static String RESOURCENAME_VIEWPURCHASEPRICE = "98.01.01.01";
        /*
            仓库管理
         */
        public final static String RESOURCENAME_WAREHOUSEMANAGEMENT = "98.01.02";
        /*
            客户管理
         */
        public final static String RESOURCENAME_CUSTOMERMANAGEMENT = "98.01.03";
        /*
            供应商管理
         */
        public final static String RESOURCENAME_SUPPLIERMANAGEMENT = "98.01.04";
        /*
            销售管理
         */
        public final static String RESOURCENAME_SALESMANAGEMENT = "98.02";
        /*
            开单
         */
        public final static String RESOURCENAME_BILLING = "98.02.01";
        /*
            审核
         */
        public final static String RESOURCENAME_AUDIT = "98.02.01.01";

        /*
            反审
         */
        public final static String RESOURCENAME_ANTI_AUDIT = "98.02.01.02";

        public final static String RESOURCENAME_ACCOUNTING = "98.02.01.03";
        /*
            负过账
         */
        public final static String RESOURCENAME_NEGATIVE_POSTING = "98.02.01.04";

        /*
        删除订单
     */
        public final static String RESOURCENAME_DELETE_ORDER = "98.02.01.05";

        /*
            盘点
         */
        public final static String RESOURCENAME_CHECK = "98.02.02";
        /*
            库存管理
         */
        public final static String RESOURCENAME_WAREHOUSEMANAGEMENT_M = "98.03";
        /*
            库存查询
         */
        public final static String RESOURCENAME_INVENTORYQUERY = "98.03.01";
        /*
            库存单据
         */
        public final static String RESOURCENAME_INVENTORYLIST = "98.03.03";
        /*
            退货单
         */
        public final static String RESOURCENAME_RETURNORDER = "98.03.02";
        /*
            采购单
         */
        public final static String RESOURCENAME_PURCHASEORDER = "98.03.04";
        /*
            其他入库
         */
        public final static String RESOURCENAME_OTHERWAREHOUSING = "98.03.05";
        /*
            其他出库
         */
        public final static String RESOURCENAME_OTHEROUTOFORDER = "98.03.06";

        /*
            统计查询
         */
        public final static String RESOURCENAME_STATISTICSQUERY = "98.04";
        /*
            经营状况
         */
        public final static String RESOURCENAME_OPERATINGCONDITIONS = "98.04.01";
        /*
            库存余量表
         */
        public final static String RESOURCENAME_REMAINTABLE = "98.04.02";
        /*
            销售报表
         */
        public final static String RESOURCENAME_SALESREPORT = "98.04.03";
        /*
            统计图表
         */
        public final static String RESOURCENAME_STATISTICALCHART = "98.04.04";

        /*
            收款单
         */
        public final static String RESOURCENAME_MONEYBILL = "98.05";
        /*
            新增收款单
         */
        public final static String RESOURCENAME_MONEYBILL_ADD = "98.05.01";
        /*
            删除收款单
         */
        public final static String RESOURCENAME_MONEYBILL_DELETE =  "98.05.02";
        /*
            审核收款单
         */
        public final static String RESOURCENAME_MONEYBILL_AUDIT = "98.05.03";
        /*
            反审收款单
         */
        public final static String RESOURCENAME_MONEYBILL_UNAUDIT = "98.05.04";

        /*
        扫码盘点商品的权限
     */
        public final static String RESOURCENAME_SCAN_CHECK_PRODUCT =  "98.06";


        /*
            配货单
         */
        public final static String RESOURCENAME_SALESDISPATCHBILL = "98.07";
        /*
            新增配货单
         */
        public final static String RESOURCENAME_SALESDISPATCHBILL_ADD = "98.07.01";
        /*
            删除配货单
         */
        public final static String RESOURCENAME_SALESDISPATCHBILL_DELETE =  "98.07.02";
        /*
            审核配货单
         */
        public final static String RESOURCENAME_SALESDISPATCHBILL_AUDIT = "98.07.03";
        /*
            反审配货单
         */
        public final static String RESOURCENAME_SALESDISPATCHBILL_UNAUDIT = "98.07.04";

    }

    /**
     * 支付相关常量
     */
    public final class Payment{
        /**
         * This is a string key, separate from the int POS trade-type codes declared below it.
         */
        public final static String IS_CLOSEDACCOUNT = "is_closedAccount";
        //POS交易类型
        public final static int Sale = 0x01;//销售
        /**
         * The trade types run from 0x01 to 0x07. Each void code follows the code it cancels: Sale
         * 1 is followed by SaleVoid 2, Preauth 3 by PreauthVoid 4, and PreauthComp 5 by
         * PreauthCompVoid 6.
         */
        public final static int SaleVoid = 0x02;//销售撤销
        public final static int Preauth = 0x03;//预授权
        public final static int PreauthVoid = 0x04;//预授权撤销
        public final static int PreauthComp = 0x05;//预授权完成
        public final static int PreauthCompVoid = 0x06;//预授权完成撤销
        public final static int Refund = 0x07;//退货

        /**
         * 通用POS应用包名
         */
        public static final String ISINSTAllPOSAPP = "com.urovo.commbank";

    }

    /**
     * 在主页缓存需要使用的用户属性
     */
    public final class AccountAttribute{
        /**
         * Like the other keys in this class, this is a lowercase snake_case key name.
         * NOTIFY_PROTECTIVE_PRICE and NOTIFY_PROTECTIVE_PRICE_ID are two separate keys, one for
         * the on/off state and one for the price system ID.
         */
        public final static String DEFAULT_PRICE_SYSTEM_ID = "default_price_system_id";
        //记忆销售价格
         public static final String MEMORY_SALES_PRICE = "memory_sales_price";
        //是否使用记忆价格
        public static final String NOTIFY_USR_MEMORY_PRICE_STATUS = "notify_usr_memory_price_status";
        //是否监视销售商品变化
        public static final String NOTIFY_SALES_PRODUCT_STATUS = "notify_sales_product_status";
        //是否发送保护价通知，及所保护的价格系统Id
        public static final String NOTIFY_PROTECTIVE_PRICE = "notify_protective_price";
        public static final String NOTIFY_PROTECTIVE_PRICE_ID = "notify_protective_price_id";
    }


    /*
                用户参数
             */
    public final class UserParam{
        //修改销售订单价格时是否记录？
        public final static String MODIFY_SALES_PRICE_STATUS = "modify_sales_price_status";
        //修改销售订单价格系统状态时是否记录?
        public final static String MODIFY_SALES_PRICE_SYSTEM_STATUS = "modify_sales_price_system_status";
        //销售时修改折扣是否记录
        public final static String MODIFY_SALES_DISCOUNT_STATUS = "modify_sales_discount_status";
    }


    /*
        收款方式
     */
    public final class PaymentMode{
        //现金
        public final static String XIANJIN_PAY = "现金";
        //支付宝支付
        public final static String ALIPAY_PAY = "支付宝支付";
        //微信支付
        public final static String WECHAT_PAY = "微信支付";
        //扫码支付（同时支持微信支付，支付宝支付）
        public final static String SCAN_PAY = "扫码支付";

        //POS刷卡支付
        public final static String POS_PAY = "POS刷卡支付";

        //扫码方向
        public final static String MERCHANT_SCAN_CUSTOMER = "商户扫客户";
        /**
         * PaymentMode values are the Chinese labels themselves. Any equality check against them
         * relies on this exact text, including the two scan-direction labels.
         */
        public final static String CUSTOMER_SCAN_MERCHANT = "客户扫商户";

    }


    /*
            华益通云支付
         */
    public static final class CloudPay{
        //默认秘钥
        public final static String DES_KEY = "YOUR_DES_KEY";
        //商户号的键
        public final static String MERCHANT_ID = "merchantId";
        //商户密钥的键
        public final static String MERCHANT_KEY = "merchantKey";
        //终端ID的键
        public final static String TERMINAL_ID = "terminalId";
        //云端机构编码
        public final static  String INSTITUTION_CODE = "YOUR_INSTITUTION_CODE";
        /**
         * These are key names like MERCHANT_ID and TERMINAL_ID above them, not the passwords
         * themselves.
         */
        public final static String REFUND_PWD = "refundPwd";
        public final static String AUTHORIZATION_PWD = "authorizationPwd";

        // 华益通云--沙箱环境
        public static String CLOUD_URL = PreferencesUtil.getString("cloud_pay_url", "http://sandbox.showmoney.cn/scanpay/unified");

        //扫码支付请求码
        public final static int REQUEST_GOODS_SCANPAY = 1001;
        //未初始化查询请求码
        public final static int NOT_INIT_QUERY = 1002;
        //启动商户设置
        public final static String START_MERCHANT_SETTING = "not_init_query";



    }

    /**
     * CloudPayState uses the codes 101 to 112 and CloudPayRefund continues with 113 to 117, so all
     * these int codes are distinct from one another. Any new code must avoid that whole range.
     */
    public final class CloudPayState{
        //动画延时
        public final static int ANIMATION_DELAY = 111;
        public final static int PAY_BEING_PROCESSED = 101;//支付中
        public final static int PAY_SUCCESS = 102;//支付成功
        public final static int PAY_FAIL = 103;//支付失败
        public final static int PAY_TIMEOUT = 104;//支付超时


        //开启线程--循环查询
        public final static int CYCLE_QUERY = 105;
        public final static int CYCLE_QUERY_FINISH = 106;  //查询完成
        public final static int CONTINUE_QUERY = 107;  //继续查询


        /**
         * The cancel codes are not numbered in declaration order: CYCLE_CANCEL is 109 while
         * CYCLE_CANCEL_FINISH is 108. Compare them by name, never by numeric order.
         */
        public final static int CYCLE_CANCEL = 109; //循环撤销
        public final static int CYCLE_CANCEL_FINISH = 108;  // 循环撤销结束
        public final static int CANCEL_SUCCESS = 110;  //撤销成功

        //开启撤销线程
        public final static int START_CANCEL_THREAD = 112;

    }

    /*
        退款结果码
     */
    public final class CloudPayRefund{
        /**
         * The refund request and result codes 113 to 117 continue straight after
         * START_CANCEL_THREAD (112), which keeps them distinct from every CloudPayState code.
         */
        public final static int REQUEST_REFUND_SCAN = 113;
        //退款成功
        public final static int REFUND_RESULT_OK = 114;
        //退款失败,对应Y3
        public final static int REFUND_RESULT_Y3 = 115;
        //退款失败,对应Y6
        public final static int REFUND_RESULT_Y6 = 116;
        //退款失败,对应特殊的XX
        public final static int REFUND_RESULT_XX = 117;


        /**
         * This is a string key, unrelated to the int result codes above it.
         */
        public final static String REFUND_RESULT_CODE = "refund_result_code";

    }


}
