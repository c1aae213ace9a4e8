/*
 * Posts data type, parameter, body and token as form fields to the Save endpoint, with no paging
 * field, and emits the reply as a CreateOrderEntity.
 */
package com.valnevik.yifa.net;

import com.valnevik.yifa.net.custom.entity.CreateOrderEntity;

import io.reactivex.Observable;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface SaveSaleOutBillService {
  @FormUrlEncoded
  @POST("Save")
  Observable<CreateOrderEntity> saveOrderInfo(
      @Field("DataTypeName") String dataTypeName,
      @Field("Param") String param,
      @Field("Body") String body,
      @Field("Token") String token);

}
