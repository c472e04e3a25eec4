/*
 * Builds one menu item per account service when the cell is created; each item sends the row's
 * call to that service's account type.
 */
package com.ralrino.ui.table.cell;

import com.ralrino.config.LocaleMessageSource;
import com.ralrino.service.account.AccountService;
import com.ralrino.service.account.AccountServiceResolver;
import com.ralrino.ui.listener.ForwardListener;

import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;

/**
 * Menu of the accounts; choosing one sends the row's call to it, asking what to send.
 */
public class ForwardCell extends CallCell {

    public ForwardCell(ForwardListener listener, LocaleMessageSource messageSource, AccountServiceResolver resolver) {
        MenuButton button = new MenuButton(messageSource.getMessage("grid.share"));
        // The services are listed once, at construction; an empty list gives a menu with no items.
        for (AccountService service : resolver.getServices()) {
            MenuItem item = new MenuItem(service.getServiceName());
            // Passes null upload types, so what to send is still to be asked; getCall is read at
            // click time.
            item.setOnAction(event -> listener.forward(service.getType(), getCall(), null));
            button.getItems().add(item);
        }
        setControl(button);
    }
}
