package com.ralrino.ui;

import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Component;

/**
 * Offers the upgrade and opens the pay page. Primary, so that this class is the bean of its own
 * type and its subclass the one of the subclass' type.
 */
@Primary
@Component
public class UpgradeDialogController extends AbstractController {

    public void handleUpgradeButtonAction() {
        close();
        openLink(licenseService.getUpgradePayUrl());
    }

    public void handleCloseButtonAction() {
        close();
    }
}
