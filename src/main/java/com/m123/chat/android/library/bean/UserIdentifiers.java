package com.m123.chat.android.library.bean;

/**
 * Nickname and password of an account. The password may be null.
 */
public class UserIdentifiers {
    private final String nickname;
    private final String password;

    public UserIdentifiers(String nickname, String password) {
        this.nickname = nickname;
        this.password = password;
    }

    public String getNickname() {
        return this.nickname;
    }

    public String getPassword() {
        return this.password;
    }
}
