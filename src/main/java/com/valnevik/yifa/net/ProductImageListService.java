/*
 * Posts the same five form fields as the other list services to FetchList, and the RxJava
 * Observable emits the reply converted into a ProductPictureListEntity.
 */
package com.valnevik.yifa.net;

import com.valnevik.yifa.net.custom.entity.ProductPictureListEntity;

import io.reactivex.Observable;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface ProductImageListService {
    @FormUrlEncoded
    @POST("FetchList")
    Observable<ProductPictureListEntity> getProductImageList(
            @Field("DataTypeName") String dataTypeName,
            @Field("PageInfo") String pageInfo,
            @Field("Body") String body,
            @Field("Param") String param,
            @Field("Token") String token
    );
}
