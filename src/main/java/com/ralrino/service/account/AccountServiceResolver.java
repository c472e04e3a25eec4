/*
 * Looks up account services: all of them, those filtered by connectibility, their types, or one by
 * type.
 */
package com.ralrino.service.account;

import java.util.List;

public interface AccountServiceResolver {

    List<AccountService> getServices();

    List<AccountService> getServices(boolean connectible);

    List<AccountType> getTypes();

    AccountService getService(AccountType accountType);
}
