package com.milevia.aisc.configs;

import com.milevia.aisc.interfaces.CookieStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

/**
 * Cookies kept in memory per host for the life of the process. A cookie replaces an earlier one
 * of the same name, domain and path; expired cookies are not sent.
 */
public class MemoryCookieStore implements CookieStore {

    private final Map<String, List<Cookie>> cookies = new HashMap<>();

    @Override
    public synchronized void saveCookie(HttpUrl url, List<Cookie> urlCookies) {
        for (Cookie cookie : urlCookies) {
            saveCookie(url, cookie);
        }
    }

    @Override
    public synchronized void saveCookie(HttpUrl url, Cookie cookie) {
        List<Cookie> hostCookies = cookies.get(url.host());
        if (hostCookies == null) {
            hostCookies = new ArrayList<>();
            cookies.put(url.host(), hostCookies);
        }
        for (int i = hostCookies.size() - 1; i >= 0; i--) {
            Cookie old = hostCookies.get(i);
            if (old.name().equals(cookie.name()) && old.domain().equals(cookie.domain()) && old.path().equals(cookie.path())) {
                hostCookies.remove(i);
            }
        }
        hostCookies.add(cookie);
    }

    @Override
    public synchronized List<Cookie> loadCookie(HttpUrl url) {
        List<Cookie> result = new ArrayList<>();
        for (Cookie cookie : getAllCookie()) {
            if (cookie.matches(url) && cookie.expiresAt() > System.currentTimeMillis()) {
                result.add(cookie);
            }
        }
        return result;
    }

    @Override
    public synchronized List<Cookie> getCookie(HttpUrl url) {
        List<Cookie> hostCookies = cookies.get(url.host());
        return hostCookies == null ? new ArrayList<>() : new ArrayList<>(hostCookies);
    }

    @Override
    public synchronized List<Cookie> getAllCookie() {
        List<Cookie> result = new ArrayList<>();
        for (List<Cookie> hostCookies : cookies.values()) {
            result.addAll(hostCookies);
        }
        return result;
    }

    @Override
    public synchronized boolean removeCookie(HttpUrl url) {
        return cookies.remove(url.host()) != null;
    }

    @Override
    public synchronized boolean removeCookie(HttpUrl url, Cookie cookie) {
        List<Cookie> hostCookies = cookies.get(url.host());
        return hostCookies != null && hostCookies.remove(cookie);
    }

    @Override
    public synchronized boolean removeAllCookie() {
        cookies.clear();
        return true;
    }
}
