package com.ralrino.ui;

import org.springframework.stereotype.Component;

/**
 * Tells where to get help and opens the program's site.
 */
@Component
public class ContactController extends AbstractController {

    public void handleSiteAction() {
        openLink(licenseService.getAppSiteUrl());
    }

    public void handleCloseButtonAction() {
        close();
    }
}
