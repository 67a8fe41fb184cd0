/*
 * Declares the game server's HTTP endpoints for Retrofit. Each one is a GET whose arguments travel
 * as URL query parameters, and whose JSON reply becomes a level, user or leaderboard response.
 * Every method returns an unstarted Call, which the caller must execute or enqueue.
 * GameApiServiceUtil builds the one shared implementation. Every request carries a game_id.
 */
package com.alvinor.kakuro.service;

import com.alvinor.kakuro.model.LeaderboardResponse;
import com.alvinor.kakuro.model.LevelDataResponse;
import com.alvinor.kakuro.model.UserResponse;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface GameApiService {

    @GET("getLevelData")
    public Call<LevelDataResponse> getLevelData(@Query("difficulty") String difficulty, @Query("level") int level, @Query("game_id") String game_id);
    /**
     * today_id is a boxed Integer, and Retrofit leaves out a query parameter whose value is null,
     * so the day number can be omitted. Plain int parameters such as level and finishTime are
     * always sent.
     */
    @GET("getDailyLevelData")
    public Call<LevelDataResponse> getDailyLevelData(@Query("game_id") String game_id, @Query("today_id") Integer today_id);
    @GET("getListLevelData")
    public Call<LevelDataResponse> getListLevelData(@Query("user_id") String user_id,@Query("game_id") String game_id, @Query("today_id") Integer today_id);

    @GET("saveSolveRecord")
    public Call<UserResponse> saveSolveRecord(@Query("user_id") String user_id, @Query("difficulty") String difficulty, @Query("level") int level , @Query("finishTime") int finishTime, @Query("game_id") String game_id);

    @GET("create_account")
    public Call<UserResponse> createUser(@Query("game_id") String game_id);

    @GET("loadUserByPassword")
    public Call<UserResponse> loadUserByPassword(@Query("passcode") String passcode, @Query("game_id") String game_id);

    @GET("download_user")
    public Call<UserResponse> downloadUser(@Query("user_id") String user_id, @Query("game_id") String game_id);

    @GET("createPasscode")
    public Call<UserResponse> createPasscode(@Query("user_id") String user_id, @Query("game_id") String game_id);

    @GET("updateUsername")
    public Call<UserResponse> updateUsername(@Query("user_id") String user_id, @Query("username") String username, @Query("game_id") String game_id);

    @GET("getLeaderboard")
    public Call<LeaderboardResponse> getLeaderboard(@Query("game_id") String game_id,@Query("today_id") Integer today_id);

}
