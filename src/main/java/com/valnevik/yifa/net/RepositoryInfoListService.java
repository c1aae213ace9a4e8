/*
 * Retrofit interface sending a form-encoded FetchList request with type name, paging, body,
 * parameter and token fields, returning the response as a RepositoryInfoListEntity through an
 * Observable.
 */
package com.valnevik.yifa.net;

import com.valnevik.yifa.net.custom.entity.RepositoryInfoListEntity;

import io.reactivex.Observable;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface RepositoryInfoListService {
    @FormUrlEncoded
    @POST("FetchList")
    Observable<RepositoryInfoListEntity> getRepositoryInfoList(
            @Field("DataTypeName") String dataTypeName,
            @Field("PageInfo") String pageInfo,
            @Field("Body") String body,
            @Field("Param") String param,
            @Field("Token") String token
    );
}
