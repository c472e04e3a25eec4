/*
 * Gathers the injected account services into one fixed list, then filters it by connectibility or
 * finds a service by account type. The enum supplies the list of types.
 */
package com.ralrino.service.account;

import com.ralrino.service.EmailService;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AccountServiceResolverImpl implements AccountServiceResolver {

    @Autowired
    private EmailService emailService;
    @Autowired
    private EvernoteService evernoteService;
    @Autowired
    private DropboxService dropboxService;
    @Autowired
    private FacebookService facebookService;
    @Autowired
    private YoutubeService youtubeService;
    @Autowired
    private DriveService driveService;
    @Autowired
    private GmailService gmailService;
    @Autowired
    private OneDriveService oneDriveService;

    @Override
    public List<AccountService> getServices() {
        // Builds a new list on each call in a fixed order; that order is the iteration order for
        // the lookups below.
        return Arrays.asList(
                evernoteService,
                dropboxService,
                youtubeService,
                facebookService,
                driveService,
                gmailService,
                emailService,
                oneDriveService
        );
    }

    @Override
    public List<AccountService> getServices(boolean connectible) {
        // true returns the services that can be connected, false returns the rest.
        return this.getServices().stream().filter(s -> s.isConnectible() == connectible).collect(Collectors.toList());
    }

    @Override
    public List<AccountType> getTypes() {
        return Arrays.asList(AccountType.values());
    }

    @Override
    public AccountService getService(AccountType accountType) {
        // Returns the first service whose type matches, or null when none does.
        return this.getServices().stream().filter(service -> service.getType() == accountType).findFirst().orElse(null);
    }
}
