/*
 * Identifies account kinds; AbstractAccountService lowercases a constant's name for the service
 * id.
 */
package com.ralrino.service.account;

public enum AccountType {

    EVERNOTE,
    FACEBOOK,
    DROPBOX,
    YOUTUBE,
    DRIVE,
    GMAIL,
    EMAIL,
    ONEDRIVE;

}
