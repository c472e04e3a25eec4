/*
 * Loads an FXML view whose controller comes from the Spring context instead of being created
 * reflectively. It adds the current theme stylesheet to the root and gives the controller its root
 * before returning the controller. Because controller beans are prototypes, each load gets its own
 * controller.
 */
package com.ralrino.config;

import com.ralrino.ui.AbstractController;
import com.ralrino.ui.ThemeResolver;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

/**
 * Loads a view with controllers taken from Spring, and hands the controller its view.
 */
@Component
public class SpringFXMLLoader {
    @Autowired
    private ApplicationContext context;

    @Autowired
    private ThemeResolver themeResolver;

    @SuppressWarnings("unchecked")
    public <T> T load(URL fxml, ResourceBundle resources) {
        FXMLLoader loader = new FXMLLoader(fxml, resources);
        // Every controller class named in the FXML is fetched with getBean by class, so it has to
        // be a Spring bean.
        loader.setControllerFactory(context::getBean);
        Parent view;
        try {
            view = loader.load();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        view.getStylesheets().add(themeResolver.getStylesheet());
        // Expects the FXML to declare a controller extending AbstractController; the unchecked
        // cast returns it typed as the caller's variable.
        AbstractController controller = loader.getController();
        controller.setView(view);
        return (T) controller;
    }
}
