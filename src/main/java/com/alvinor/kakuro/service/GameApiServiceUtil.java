package com.alvinor.kakuro.service;

import android.os.Handler;
import android.os.Looper;

import com.alvinor.kakuro.util.GsonUtil;
import com.google.gson.Gson;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Holds one Retrofit client and one service proxy for the whole process. They are built when the
 * class is first loaded.
 */
public class GameApiServiceUtil {

    static Gson gson = GsonUtil.getGson();
    /**
     * Retrofit requires the base URL to end with "/" so that the relative paths in GameApiService
     * are resolved under it. The system property kakuro.server points it at another server.
     * Callbacks run on the main thread, as Retrofit does by itself on a device.
     */
    static Retrofit retrofit = new Retrofit
            .Builder()
            .baseUrl(System.getProperty("kakuro.server", "https://api.puzzle-host.example/api/levelGames/"))
            .callbackExecutor(new Handler(Looper.getMainLooper())::post)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build();
    static GameApiService gameApiService = retrofit.create(GameApiService.class);

    public static GameApiService getGameApiService() {
        return gameApiService;
    }
}
