package com.ralrino.ui;

import org.springframework.stereotype.Component;

/**
 * The upgrade offer shown when an editor of the edit dialog needs a higher licence.
 */
@Component
public class UpgradeDialogEditCallController extends UpgradeDialogController {
}
