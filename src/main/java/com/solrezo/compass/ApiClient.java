/*
 * Retrofit service with two GET calls resolved against the Retrofit base URL, each returning the
 * raw JSON body as a Gson JsonObject.
 */
package com.solrezo.compass;

import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface ApiClient {
    @GET("get_articles.php")
    Call<JsonObject> getArticles(@Query("lang") String lang);

    @GET("weather")
    Call<JsonObject> getWeather(@Query("lat") double lat, @Query("lon") double lon, @Query("units") String units, @Query("appid") String appid);
}
