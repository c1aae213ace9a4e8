/*
 * Builds typed Retrofit service proxies for four APIs through the private create helper. Each call
 * assembles a new Retrofit instance over one shared OkHttpClient.
 */
package com.valnevik.yifa.net;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Retrofit 接口的获取：服务地址为传入的url加 "/"，返回 RxJava2 的 Observable，响应用 Gson 解析。
 */
public class RetrofitHelper {

    /**
     * One client shared by every Retrofit instance built here, so all services reuse its
     * connection pool and settings.
     */
    private static final OkHttpClient okHttpClient = new OkHttpClient();

    private static <T> T create(String url, Class<T> service) {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(url + "/")
                .client(okHttpClient)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        return retrofit.create(service);
    }

    /**
     * Each getter returns a new proxy, so a caller that wants reuse must keep the returned
     * service.
     */
    public static GoodsListService getGoodsListAPI(String url) {
        return create(url, GoodsListService.class);
    }

    public static ProductImageListService getProductImageListApi(String url) {
        return create(url, ProductImageListService.class);
    }

    public static RepositoryInfoListService getRepositoryInfoListApi(String url) {
        return create(url, RepositoryInfoListService.class);
    }

    public static SaveSaleOutBillService saveSaleOutBillApi(String url) {
        return create(url, SaveSaleOutBillService.class);
    }
}
