package com.alvitor;

import com.squareup.moshi.Moshi;

import okhttp3.OkHttpClient;

/**
 * Holds the app-wide JSON parser and HTTP client that every request and every JSON read or write
 * uses. It has no screen of its own.
 */
public class MainActivity {
    public static Moshi moshi = new Moshi.Builder().build();
    public static OkHttpClient client = new OkHttpClient();
}
