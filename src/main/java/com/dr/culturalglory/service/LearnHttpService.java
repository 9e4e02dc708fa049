/*
 * Declares two Retrofit GET endpoints for video data, both returning raw Maps in a ResultEntity;
 * the listing takes a type id plus beginNum and endNum bounds.
 */
package com.dr.culturalglory.service;

import com.dr.culturalglory.model.ResultEntity;

import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface LearnHttpService {

    //直播、视频
    @GET("learning/getvideolx")
    Call<ResultEntity<List<Map>>> getvideolx();


    //视频列表和直播列表查询
    @GET("learning/queryVideoList")
    Call<ResultEntity<List<Map>>> queryvideo(@Query("lxid") String typeId, @Query("beginNum") int beginNum, @Query("endNum") int endNum);


}
