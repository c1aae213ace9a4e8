/*
 * Main screen of the app. It builds a five-page tab pager, fills the local unit table on first
 * use, and fetches a chain of server settings and lists that the rest of the app reads back from
 * preferences and DataSaver. onCreate chooses the server URL and user id, starts the fetch chain,
 * then builds the tabs and seeds the units. The fetches run one after another: each request's
 * onFinish starts the next one only when it reports success, so one failure stops every step after
 * it. Any failure or error sets the static sCommonDataPending flag, and onResume then restarts the
 * chain from its first step. One back press shows a toast, and a second press within two seconds
 * logs out and ends the process.
 */
package com.valnevik.yifa.ui.activity;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.raizlabs.android.dbflow.sql.language.Select;
import com.umeng.analytics.AnalyticsConfig;
import com.umeng.analytics.MobclickAgent;
import com.valnevik.yifa.R;
import com.valnevik.yifa.database.model.UnitModel;
import com.valnevik.yifa.net.core.listener.RequestListener;
import com.valnevik.yifa.net.core.request.Requester;
import com.valnevik.yifa.net.custom.entity.AgentListEntity;
import com.valnevik.yifa.net.custom.entity.LoginEntity;
import com.valnevik.yifa.net.custom.entity.MMemorySalesPriceEntity;
import com.valnevik.yifa.net.custom.entity.NotifyUseMemoryPriceEntity;
import com.valnevik.yifa.net.custom.entity.ReceiveMethodListEntity;
import com.valnevik.yifa.net.custom.entity.RepositoryListEntity;
import com.valnevik.yifa.net.custom.entity.UserParamEntity;
import com.valnevik.yifa.ui.adapter.MyFragmentPagerAdapter;
import com.valnevik.yifa.ui.fragment.TabBaseFragment;
import com.valnevik.yifa.ui.fragment.TabInventoryFragment;
import com.valnevik.yifa.ui.fragment.TabMainFragment;
import com.valnevik.yifa.ui.fragment.TabSellFragment;
import com.valnevik.yifa.ui.fragment.TabStatisticsFragment;
import com.valnevik.yifa.util.AppInfoUtil;
import com.valnevik.yifa.util.Constants;
import com.valnevik.yifa.util.DataSaver;
import com.valnevik.yifa.util.LocalUnitGenerator;
import com.valnevik.yifa.util.LogUtil;
import com.valnevik.yifa.util.PreferencesUtil;
import com.valnevik.yifa.util.ToastUtil;
import com.valnevik.yifa.vo.LocalUnit;

import java.util.ArrayList;
import java.util.List;

/**
 * @description 首页
 */
public class MainActivity extends BaseActivity {

    /**
     * Pager that hosts the five tab fragments. It is assigned in initView, so it is null until
     * initView has run.
     */
    ViewPager mViewPager;
    /**
     * Tab strip bound to mViewPager in initView. Its tabs are created from the pager adapter, and
     * each one then gets a custom view from that adapter.
     */
    TabLayout mTabLayout;

    /**
     * The position of a fragment in this list is its page index, and the drawable array passed to
     * the adapter in initView must follow the same order.
     */
    private List<Fragment> mFragmentList;
    private MyFragmentPagerAdapter mMyFragmentPagerAdapter;

    /**
     * Tab label string ids, in the same order as the fragments added in initView. getIndicatorView
     * reads it by index, so any index outside 0 to 4 throws ArrayIndexOutOfBoundsException.
     */
    private static final int TAB_BUTTON_NAME_RES[] = new int[]{
            R.string.tab_main, R.string.tab_sell, R.string.tab_inventory, R.string.tab_statistics, R.string.tab_base
    };

    /**
     * Server root shared by every request in the fetch chain, chosen once in onCreate. Each
     * request appends "/Fetch" or "/FetchList" to it.
     */
    private String mainUrl;
    /**
     * Id of the current user. It is passed down the chain and built into the filters of the
     * per-user UserParam queries.
     */
    private int userId;

    // 公共数据加载失败后，待界面恢复时重新加载
    private static boolean sCommonDataPending;

    /**
     * mainUrl and userId must be set before getAppCommonData runs, because the first request of
     * the chain reads both as soon as it is built.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        // When DataSaver reports the current account flag as true, every request goes to the
        // experience URL. Otherwise they go to the regular base URL.
        if (DataSaver.getCurrentAccount()) {
            mainUrl = Constants.CUrl.EXPERIENCE_URL;
        } else {
            mainUrl = Constants.CUrl.BASE_URL;
        }
        userId = DataSaver.getCurrentUserId();

        // Turns on encryption for the data the Umeng analytics SDK sends.
        AnalyticsConfig.enableEncrypt(true);

        // 初始化公共数据
        getAppCommonData();

        // Must come after setContentView, because initView looks up the pager and tab views in the
        // activity_main layout.
        initView();

        initLocalUnitModel();
    }

    /**
     * Seeds the UnitModel table from LocalUnitGenerator only when the table has no rows, so later
     * launches add no duplicates. Once any row exists, nothing more is copied from the generator,
     * even if its list gains entries.
     */
    private void initLocalUnitModel() {
        // 根据本地的单位生成器生成存储单位对象
        List<UnitModel> queryList = new Select().from(UnitModel.class).queryList();

        if (queryList.size() == 0) {
            List<LocalUnit.LocalUnitEntity> localUnitList = LocalUnitGenerator.getInstance().LocalUnitList;
            for (LocalUnit.LocalUnitEntity localUnit : localUnitList) {
                UnitModel unitModel = new UnitModel();
                unitModel.Name = localUnit.Name;
                unitModel.Ordinal = localUnit.Ordinal;
                // Each generator entry becomes its own row. Only Name and Ordinal are copied into
                // it.
                unitModel.save();
            }
        }
    }

    /**
     * Creates the five fragments, wraps them in the adapter, binds the tab strip to the pager, and
     * replaces each tab's default view with the adapter's custom view.
     */
    private void initView() {
        mViewPager = (ViewPager) findViewById(R.id.viewPager);
        mTabLayout = (TabLayout) findViewById(R.id.tabLayout);

        mFragmentList = new ArrayList<>();
        mFragmentList.add(new TabMainFragment());
        mFragmentList.add(new TabSellFragment());
        mFragmentList.add(new TabInventoryFragment());
        mFragmentList.add(new TabStatisticsFragment());
        mFragmentList.add(new TabBaseFragment());

        // The adapter receives the fragment list and one selector drawable per page. The fifth
        // drawable pairs with TabBaseFragment, so a new page also needs a matching drawable at the
        // same position.
        mMyFragmentPagerAdapter = new MyFragmentPagerAdapter(getSupportFragmentManager(), mFragmentList, new int[]{
                R.drawable.selector_tab_main, R.drawable.selector_tab_sell, R.drawable.selector_tab_inventory, R.drawable.selector_tab_statistics, R.drawable.selector_tab_base
        }, this);
        mViewPager.setAdapter(mMyFragmentPagerAdapter);

        // setupWithViewPager rebuilds the tabs from the adapter. It therefore has to run after
        // setAdapter and before the loop below, or the custom views set in the loop would be lost.
        mTabLayout.setupWithViewPager(mViewPager);
        for (int i = 0; i < mTabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = mTabLayout.getTabAt(i);
            // The number of tabs equals the adapter's page count, so every index used here has a
            // custom view from getTabView.
            tab.setCustomView(mMyFragmentPagerAdapter.getTabView(i));
        }
    }

    /**
     * 获取公共数据 - 需要后期加载的数据
     */
    private void getAppCommonData() {
        // The flag is cleared first so that only failures from this run can set it again. A run in
        // which every step succeeds leaves it false, and onResume stops retrying.
        sCommonDataPending = false;
        // 优先判断是否可低于保底价
        getProtectivePrice(mainUrl, userId);
    }

    /**
     * 仓库
     */
    private static void getRepositoryList(final String url) {
        // Ninth step of the chain. It is reached from getReceiveMethodList and leads on to
        // getAgentList.
        LogUtil.e("获取仓库列表 url", url);

        RequestParams params = new RequestParams();
        // DataTypeName selects which server list is returned. The other list fetches send the same
        // set of fields with a different name.
        params.put("DataTypeName", "WarehouseInfoList");
        params.put("Body", "");
        params.put("PageInfo", "");
        params.put("Param", "");
        params.put("Token", AppInfoUtil.getToken());
        Requester.post(url + "/FetchList", params, RepositoryListEntity.class, new RequestListener<RepositoryListEntity>() {
            @Override
            public void onSuccess(RepositoryListEntity entity) {
                super.onSuccess(entity);
                // The list is stored only when HasError is false. Otherwise the list DataSaver
                // already holds is left as it was.
                if (!entity.HasError) {
                    DataSaver.setRepositoryList(entity);
                }
            }

            @Override
            public void onFailure(int errorCode, String errorMsg, Throwable throwable) {
                super.onFailure(errorCode, errorMsg, throwable);
                // Marks the shared data as incomplete, so the next onResume starts the whole chain
                // again.
                sCommonDataPending = true;
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                super.onError(errorCode, errorMsg);
                sCommonDataPending = true;
            }

            @Override
            public void onFinish(boolean success) {
                super.onFinish(success);
                // The chain goes on to the agent list only when this request reports success.
                // After a failure it stops here until the next resume.
                if (success) {
                    // 获取经办人列表
                    getAgentList(url);
                }
            }
        });
    }

    /**
     * 获取开单是否可低于保底价字段
     */
    public static void getProtectivePrice(final String mainUrl, final int userId) {
        // First step of the chain. It reads a single system parameter and then hands off to
        // getNotifyUseMemoryPrice with the same URL and user id.
        RequestParams params = new RequestParams();
        params.put("DataTypeName", "SysParam");
        // Body holds a filter expression that picks the system parameter by name. The reply is
        // parsed into NotifyUseMemoryPriceEntity, the same entity two later steps use.
        params.put("Body", "Name = 'Core.NotifyProtectivePrice'");
        params.put("Token", AppInfoUtil.getToken());
        params.put("Param", "");
        Requester.post(mainUrl + "/Fetch", params, NotifyUseMemoryPriceEntity.class, new RequestListener<NotifyUseMemoryPriceEntity>() {

            @Override
            public void onSuccess(NotifyUseMemoryPriceEntity entity) {
                super.onSuccess(entity);
                if (!entity.HasError) {
                    // Only the exact string "False" stores false. Any other value, such as "True"
                    // or lowercase "false", stores true, because equals compares case-sensitively.
                    if (entity.Value.Value.equals("False")) {
                        PreferencesUtil.putBoolean("notify_protective_price", false);
                        LogUtil.e("开单不可低于保底价", "false");
                    } else {
                        PreferencesUtil.putBoolean("notify_protective_price", true);
                        LogUtil.e("开单可低于保底价", "true");
                    }
                }
            }

            @Override
            public void onFailure(int errorCode, String errorMsg, Throwable throwable) {
                super.onFailure(errorCode, errorMsg, throwable);
                // Failures here stop the chain before any later setting is fetched. The flag makes
                // onResume try again from this step.
                sCommonDataPending = true;
                LogUtil.e("判断开单是否可低于保底价", "onFailure");
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                super.onError(errorCode, errorMsg);
                sCommonDataPending = true;
                LogUtil.e("判断开单是否可低于保底价", "onError");
            }

            @Override
            public void onFinish(boolean success) {
                super.onFinish(success);
                // Second step: the memory-price status fetch starts only after this request
                // reports success.
                if (success) {
                    // 获取判断产品单位记忆价格状态
                    getNotifyUseMemoryPrice(mainUrl, userId);
                }
            }
        });
    }

    /**
     * 收款方式
     */
    public static void getReceiveMethodList(final String url) {

        // Eighth step. It fetches the list of receipt methods and then hands off to
        // getRepositoryList.
        RequestParams params = new RequestParams();
        params.put("DataTypeName", "SettleMethodList");
        // This is the only list fetch in the chain that filters, and it keeps only settle methods
        // whose Type is 1.
        params.put("Body", "Type = 1");
        params.put("PageInfo", "");
        params.put("Param", "");
        params.put("Token", AppInfoUtil.getToken());
        Requester.post(url + "/FetchList", params, ReceiveMethodListEntity.class, new RequestListener<ReceiveMethodListEntity>() {
            @Override
            public void onSuccess(ReceiveMethodListEntity entity) {
                super.onSuccess(entity);
                // Besides HasError, a null Value also skips storing. The earlier list then stays
                // in DataSaver and only "Failure" is logged.
                if (!entity.HasError && entity.Value != null) {
                    DataSaver.setReceiveMethodList(entity);
                    LogUtil.e("获取收款方式列表", "Success");
                } else {
                    LogUtil.e("获取收款方式列表", "Failure");
                }
            }

            @Override
            public void onFailure(int errorCode, String errorMsg, Throwable throwable) {
                super.onFailure(errorCode, errorMsg, throwable);
                LogUtil.e("获取收款方式列表", "onFailure");
                // Setting the flag here means a resume re-runs all seven settings fetches before
                // this list is requested again.
                sCommonDataPending = true;
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                super.onError(errorCode, errorMsg);
                LogUtil.e("获取收款方式列表", "onError");
                sCommonDataPending = true;
            }

            @Override
            public void onFinish(boolean success) {
                super.onFinish(success);
                // The chain goes on to the repository list only after a successful receipt-method
                // fetch.
                if (success) {
                    // 获取仓库列表
                    getRepositoryList(url);
                }
            }
        });
    }

    /**
     * 获取经办人列表
     */
    public static void getAgentList(final String url) {
        // Tenth step, reached from getRepositoryList.
        LogUtil.e("getAgentList", "获取经办人列表");

        RequestParams params = new RequestParams();
        params.put("DataTypeName", "EmployeeInfoList");
        params.put("Body", "");
        params.put("PageInfo", "");
        params.put("Param", "");
        params.put("Token", AppInfoUtil.getToken());
        Requester.post(url + "/FetchList", params, AgentListEntity.class, new RequestListener<AgentListEntity>() {
            @Override
            public void onSuccess(AgentListEntity entity) {
                super.onSuccess(entity);
                // The agent list is saved only when the reply has no error and carries a non-null
                // Value.
                if (!entity.HasError && entity.Value != null) {
                    DataSaver.setAgentListData(entity);
                    LogUtil.e("获取经办人列表", "Success");
                }
            }

            @Override
            public void onFailure(int errorCode, String errorMsg, Throwable throwable) {
                super.onFailure(errorCode, errorMsg, throwable);
                LogUtil.e("获取经办人列表", "onFailure");
                sCommonDataPending = true;
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                super.onError(errorCode, errorMsg);
                LogUtil.e("获取经办人列表", "onError");
                sCommonDataPending = true;
            }

            @Override
            public void onFinish(boolean success) {
                super.onFinish(success);
                // Last link of the chain. It hands the same URL to
                // AppInfoUtil.getPhonePayTypeList, and nothing in this method sees that call's
                // result.
                if (success) {
                    //获取结算方式列表
                    AppInfoUtil.getPhonePayTypeList(url);
                }
            }
        });
    }

    /**
     * 判断产品单位记忆价格状态
     */
    public static void getNotifyUseMemoryPrice(final String mainUrl, final int userId) {
        // Second step. It reads the unit memory-price system parameter and then hands off to
        // getNotifySalesProductStatus.
        LogUtil.e("getNotifyUseMemoryPrice", "判断记忆价格状态");

        RequestParams params = new RequestParams();
        params.put("DataTypeName", "SysParam");
        params.put("Body", "name = 'Core.MNotifyUseUnitMemoryPrice'");
        params.put("Token", AppInfoUtil.getToken());
        params.put("Param", "");
        Requester.post(mainUrl + "/Fetch", params, NotifyUseMemoryPriceEntity.class, new RequestListener<NotifyUseMemoryPriceEntity>() {

            @Override
            public void onSuccess(NotifyUseMemoryPriceEntity entity) {
                super.onSuccess(entity);
                if (!entity.HasError) {
                    // Same rule as the protective-price step: only the exact "False" stores false
                    // under notify_usr_memory_price_status, and anything else stores true.
                    if (entity.Value.Value.equals("False")) {
                        PreferencesUtil.putBoolean("notify_usr_memory_price_status", false);
                        // entity.Value is concatenated with an empty string, so the log shows that
                        // object's toString() and not its inner Value string.
                        LogUtil.e("产品单位记忆价格状态", entity.Value + "");
                    } else {
                        PreferencesUtil.putBoolean("notify_usr_memory_price_status", true);
                        LogUtil.e("产品单位记忆价格状态", entity.Value + "");
                    }
                }
            }

            @Override
            public void onFailure(int errorCode, String errorMsg, Throwable throwable) {
                super.onFailure(errorCode, errorMsg, throwable);
                LogUtil.e("获取产品单位记忆价格状态", "onFailure");
                sCommonDataPending = true;
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                super.onError(errorCode, errorMsg);
                LogUtil.e("获取产品单位记忆价格状态", "onError");
                sCommonDataPending = true;
            }

            @Override
            public void onFinish(boolean success) {
                super.onFinish(success);
                // The discount status fetch runs only after this request reports success.
                if (success) {
                    // 获取判断记忆折扣状态
                    getNotifySalesProductStatus(mainUrl, userId);
                }
            }
        });
    }

    /**
     * 判断记忆折扣状态
     */
    public static void getNotifySalesProductStatus(final String mainUrl, final int userId) {
        // Third step. It reads the memory-discount system parameter and then hands off to
        // getMMemorySalesPrice.
        LogUtil.e("getNotifySalesProductStatus", "判断记忆折扣状态");

        RequestParams params = new RequestParams();
        params.put("DataTypeName", "SysParam");
        params.put("Body", "name = 'Core.NotifySalesProductStatus'");
        params.put("Token", AppInfoUtil.getToken());
        params.put("Param", "");
        Requester.post(mainUrl + "/Fetch", params, NotifyUseMemoryPriceEntity.class, new RequestListener<NotifyUseMemoryPriceEntity>() {

            @Override
            public void onSuccess(NotifyUseMemoryPriceEntity entity) {
                super.onSuccess(entity);
                if (!entity.HasError) {
                    // Stored under notify_sales_product_status. The exact "False" gives false, and
                    // any other text gives true.
                    if (entity.Value.Value.equals("False")) {
                        PreferencesUtil.putBoolean("notify_sales_product_status", false);
                        LogUtil.e("产品单位记忆折扣状态", "false");
                    } else {
                        PreferencesUtil.putBoolean("notify_sales_product_status", true);
                        LogUtil.e("产品单位记忆折扣状态", "true");
                    }
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                super.onError(errorCode, errorMsg);
                LogUtil.e("onError", "获取产品单位记忆折扣状态失败");
                sCommonDataPending = true;
            }

            @Override
            public void onFailure(int errorCode, String errorMsg, Throwable throwable) {
                super.onFailure(errorCode, errorMsg, throwable);
                LogUtil.e("onFailure", "获取产品单位记忆折扣状态失败");
                sCommonDataPending = true;
            }

            @Override
            public void onFinish(boolean success) {
                super.onFinish(success);
                // The customer memory-price fetch starts only when this request reports success.
                if (success) {
                    // 获取自动带出客户记忆价
                    getMMemorySalesPrice(mainUrl, userId);
                }
            }
        });
    }

    /**
     * 自动带出客户记忆价
     */
    public static void getMMemorySalesPrice(final String mainUrl, final int userId) {
        // Fourth step. It reads the system parameter for filling in customer memory prices and
        // then hands off to getModifySalesPriceStatus.
        LogUtil.e("getNotifyUseMemoryPrice", "自动带出客户记忆价格");

        RequestParams params = new RequestParams();
        params.put("DataTypeName", "SysParam");
        params.put("Body", "Name = 'Core.MMemorySalesPrice'");
        params.put("Token", AppInfoUtil.getToken());
        params.put("Param", "");
        // Same request shape as the other SysParam steps, but the reply is parsed into
        // MMemorySalesPriceEntity.
        Requester.post(mainUrl + "/Fetch", params, MMemorySalesPriceEntity.class, new RequestListener<MMemorySalesPriceEntity>() {

            @Override
            public void onSuccess(MMemorySalesPriceEntity entity) {
                super.onSuccess(entity);
                if (!entity.HasError) {
                    // The result is kept under memory_sales_price. The exact "False" gives false,
                    // and any other value gives true.
                    if (entity.Value.Value.equals("False")) {
                        PreferencesUtil.putBoolean("memory_sales_price", false);
                        LogUtil.e("自动带出客户记忆价格", "false");
                    } else {
                        PreferencesUtil.putBoolean("memory_sales_price", true);
                        LogUtil.e("自动带出客户记忆价格", "true");
                    }
                }
            }

            @Override
            public void onFailure(int errorCode, String errorMsg, Throwable throwable) {
                super.onFailure(errorCode, errorMsg, throwable);
                sCommonDataPending = true;
                LogUtil.e("自动带出客户记忆价格", "onFailure");
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                super.onError(errorCode, errorMsg);
                sCommonDataPending = true;
                LogUtil.e("自动带出客户记忆价格", "onError");
            }

            @Override
            public void onFinish(boolean success) {
                super.onFinish(success);
                // The per-user permission checks begin only after this system-wide setting has
                // been fetched successfully.
                if (success) {
                    // 获取判断是否可以修改销售单价
                    getModifySalesPriceStatus(mainUrl, userId);
                }
            }
        });
    }

    /**
     * 判断是否可以修改销售单价
     */
    public static void getModifySalesPriceStatus(final String mainUrl, final int userId) {
        // Fifth step and the first per-user parameter. It asks whether this user may change the
        // sales unit price.
        RequestParams params = new RequestParams();
        params.put("DataTypeName", "UserParam");
        // The filter joins the parameter name with the current userId, so each user gets their own
        // answer from the server.
        params.put("Body", "SysParamName = 'Core.SalesPrice'" + "and UserId =" + userId);
        params.put("Token", AppInfoUtil.getToken());
        params.put("Param", "");
        Requester.post(mainUrl + "/Fetch", params, UserParamEntity.class, new RequestListener<UserParamEntity>() {

            @Override
            public void onSuccess(UserParamEntity entity) {
                super.onSuccess(entity);
                // Value must be non-null and non-empty before it is compared. When the server
                // returns no row or an empty value, nothing is written, and the preference keeps
                // whatever an earlier run stored.
                if (entity.Value != null && !entity.HasError && !TextUtils.isEmpty(entity.Value.Value)) {
                    if (entity.Value.Value.equals("False")) {
                        PreferencesUtil.putBoolean("modify_sales_price_status", false);
                        LogUtil.e("判断是否可以修改销售单价", "false");
                    } else {
                        PreferencesUtil.putBoolean("modify_sales_price_status", true);
                        LogUtil.e("判断是否可以修改销售单价", "true");
                    }
                }
            }

            @Override
            public void onFailure(int errorCode, String errorMsg, Throwable throwable) {
                super.onFailure(errorCode, errorMsg, throwable);
                sCommonDataPending = true;
                LogUtil.e("判断是否可以修改销售单价", "onFailure");
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                super.onError(errorCode, errorMsg);
                sCommonDataPending = true;
                LogUtil.e("判断是否可以修改销售单价", "onError");
            }

            @Override
            public void onFinish(boolean success) {
                super.onFinish(success);
                // The price-system permission check runs only after this request reports success.
                if (success) {
                    // 获取判断是否可以修改价格体系
                    getModifySalesPriceSystemStatus(mainUrl, userId);
                }
            }
        });
    }

    /**
     * 判断是否可以修改价格体系
     */
    public static void getModifySalesPriceSystemStatus(final String mainUrl, final int userId) {
        // Sixth step. It asks whether this user may change the price system and uses the same
        // per-user filter shape.
        RequestParams params = new RequestParams();
        params.put("DataTypeName", "UserParam");
        params.put("Body", "SysParamName = 'Core.SalesPriceSystem'" + "and UserId =" + userId);
        params.put("Token", AppInfoUtil.getToken());
        params.put("Param", "");
        Requester.post(mainUrl + "/Fetch", params, UserParamEntity.class, new RequestListener<UserParamEntity>() {

            @Override
            public void onSuccess(UserParamEntity entity) {
                super.onSuccess(entity);
                // Same guard as the unit-price step: an empty or missing value leaves
                // modify_sales_price_system_status unchanged.
                if (entity.Value != null && !entity.HasError && !TextUtils.isEmpty(entity.Value.Value)) {
                    if (entity.Value.Value.equals("False")) {
                        PreferencesUtil.putBoolean("modify_sales_price_system_status", false);
                        LogUtil.e("判断是否可以修改价格体系", "false");
                    } else {
                        PreferencesUtil.putBoolean("modify_sales_price_system_status", true);
                        LogUtil.e("判断是否可以修改价格体系", "true");
                    }
                }
            }

            @Override
            public void onFailure(int errorCode, String errorMsg, Throwable throwable) {
                super.onFailure(errorCode, errorMsg, throwable);
                sCommonDataPending = true;
                LogUtil.e("判断是否可以修改价格体系", "onFailure");
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                super.onError(errorCode, errorMsg);
                sCommonDataPending = true;
                LogUtil.e("判断是否可以修改价格体系", "onError");
            }

            @Override
            public void onFinish(boolean success) {
                super.onFinish(success);
                // The discount permission check runs only after this request reports success.
                if (success) {
                    // 获取判断是否可以修改销售折扣
                    getModifySalesDiscountStatus(mainUrl, userId);
                }
            }
        });
    }

    /**
     * 判断是否可以修改销售折扣
     */
    public static void getModifySalesDiscountStatus(final String mainUrl, final int userId) {
        // Seventh step. It asks whether this user may change the sales discount.
        RequestParams params = new RequestParams();
        params.put("DataTypeName", "UserParam");
        // For userId 42 the filter sent is "SysParamName = 'Core.SalesDiscount' and UserId =42".
        params.put("Body", "SysParamName = 'Core.SalesDiscount'" + " and UserId =" + userId);
        params.put("Token", AppInfoUtil.getToken());
        params.put("Param", "");
        Requester.post(mainUrl + "/Fetch", params, UserParamEntity.class, new RequestListener<UserParamEntity>() {

            @Override
            public void onSuccess(UserParamEntity entity) {
                super.onSuccess(entity);
                // Only a non-empty value that is exactly "False" stores false. Any other non-empty
                // value stores true.
                if (entity.Value != null && !entity.HasError && !TextUtils.isEmpty(entity.Value.Value)) {
                    if (entity.Value.Value.equals("False")) {
                        PreferencesUtil.putBoolean("modify_sales_discount_status", false);
                        LogUtil.e("判断是否可以修改销售折扣", "false");
                    } else {
                        PreferencesUtil.putBoolean("modify_sales_discount_status", true);
                        LogUtil.e("判断是否可以修改销售折扣", "true");
                    }
                }
            }

            @Override
            public void onFailure(int errorCode, String errorMsg, Throwable throwable) {
                super.onFailure(errorCode, errorMsg, throwable);
                sCommonDataPending = true;
                LogUtil.e("判断是否可以修改销售折扣", "onFailure");
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                super.onError(errorCode, errorMsg);
                sCommonDataPending = true;
                LogUtil.e("判断是否可以修改销售折扣", "onError");
            }

            @Override
            public void onFinish(boolean success) {
                super.onFinish(success);
                // After the last settings fetch, the chain moves on to the list fetches: receipt
                // methods, then repositories, then agents.
                if (success) {
                    // 最后，获取收款方式列表
                    getReceiveMethodList(mainUrl);
                }
            }
        });
    }

    // 获取该Tab的View
    private View getIndicatorView(int index) {
        // Inflates a new tab view with no parent and sets only its text label, taken from
        // TAB_BUTTON_NAME_RES at the given index.
        View indicatorView = View.inflate(this, R.layout.part_tab_indicator_view, null);
        ImageView ivImage = (ImageView) indicatorView.findViewById(R.id.image);
        TextView tvName = (TextView) indicatorView.findViewById(R.id.tvName);
        tvName.setText(TAB_BUTTON_NAME_RES[index]);
        return indicatorView;
    }

    /**
     * The chain restarts from the protective-price step, not from the step that failed, so
     * settings that were already fetched are requested again. getAppCommonData clears the flag
     * first, so another failure only sets it again for the next resume.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // 公共数据之前加载失败，重新加载
        if (sCommonDataPending) {
            getAppCommonData();
        }
    }

    @Override
    protected void onDestroy() {
        // Only passes the call on to the base class.
        super.onDestroy();
    }

    /**
     * 重写onKeyDown,判断是否退出程序
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returns true when the key was handled here. For other keys it returns the base class's
        // answer.
        boolean flag = false;
        switch (keyCode) {
            // The back key is always consumed. Returning true stops the framework from finishing
            // the activity on a single press.
            case KeyEvent.KEYCODE_BACK:
                exitApp();
                flag = true;
                break;
            default:
                // Every other key gets the default handling.
                flag = super.onKeyDown(keyCode, event);
                break;
        }
        return flag;
    }

    /**
     * Time of the last back press that showed the exit toast, in milliseconds from
     * System.currentTimeMillis. It starts at 0, so the first press always shows the toast.
     */
    private long exitTime;

    private void exitApp() {
        // Example: a press at 10,000 ms shows the toast and records 10,000. A press at 11,500
        // gives a difference of 1,500, which is not over 2,000, so the app exits. A gap of exactly
        // 2,000 ms also exits, because the test is strictly greater.
        if ((System.currentTimeMillis() - exitTime) > 2000) {
            // 大于2000ms则认为是误操作，使用Toast进行提示
            // 并记录下本次点击“返回键”的时刻，以便下次进行判断
            exitTime = System.currentTimeMillis();
            ToastUtil.showToastShort(getString(R.string.press_again_to_exit));
        } else {
            // 小于2000ms则认为是用户确实希望退出程序
            killApp();
        }
    }

    /**
     * 请求服务器注消操作
     */
    public void killApp() {
        // Sends the logout request. onFinish below ends the process whether the logout succeeded
        // or failed.
        AppInfoUtil.doLogout(new RequestListener<LoginEntity>() {

            @Override
            public void onSuccess(LoginEntity entity) {
                super.onSuccess(entity);
                // Shows the message the server returned in the logout reply.
                ToastUtil.showToastShort(entity.Information);
            }

            @Override
            public void onFailure(int errorCode, String errorMsg, Throwable throwable) {
                super.onFailure(errorCode, errorMsg, throwable);
                // A failed logout only shows a toast; the process still ends in onFinish.
                ToastUtil.showToastShort(getString(R.string.network_request_failure));
            }

            @Override
            public void onFinish(boolean success) {
                super.onFinish(success);
                // Tells the Umeng SDK that the process is about to end, before the exit calls
                // below.
                MobclickAgent.onKillProcess(mContext);
                System.gc();
                // finish closes this activity, and System.exit(0) then ends the whole process,
                // including any other activities still open.
                finish();
                System.exit(0);
            }
        });
    }

}
