/*
 * Retrofit interface that posts five form-encoded fields to the FetchList endpoint and emits the
 * response, parsed as GoodsListEntity, through an RxJava Observable.
 */
package com.valnevik.yifa.net;

import com.valnevik.yifa.net.custom.entity.GoodsListEntity;

import io.reactivex.Observable;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface GoodsListService {
    @FormUrlEncoded
    @POST("FetchList")
    Observable<GoodsListEntity> getGoodsList(
            @Field("DataTypeName") String dataTypeName,
            @Field("PageInfo") String pageInfo,
            @Field("Body") String body,
            @Field("Param") String param,
            @Field("Token") String token
    );
}
