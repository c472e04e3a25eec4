package com.ralrino.service.account;

/**
 * The stored credentials of an account: a key (token), a secret and the name shown to the user.
 */
public class AccountDto {

    public String key;
    public String secret;
    public String name;

    public AccountDto() {
    }

    public AccountDto(String key, String secret, String name) {
        this.key = key;
        this.secret = secret;
        this.name = name;
    }
}
