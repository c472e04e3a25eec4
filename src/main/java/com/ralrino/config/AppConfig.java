/*
 * Scans the whole com.ralrino package, reads application.properties and supplies the shared
 * scheduled executor that CallDetectorResolver and SkypeCallDetector poll on. A custom scope
 * resolver makes every scanned bean whose class name ends in Controller a prototype.
 */
package com.ralrino.config;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.AnnotationScopeMetadataResolver;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;
import org.springframework.context.annotation.ScopeMetadata;

/**
 * The program's Spring configuration. Controllers are prototypes, so that each view load gets a
 * fresh controller.
 */
@Configuration
@ComponentScan(basePackages = "com.ralrino", scopeResolver = AppConfig.ControllerScopeResolver.class)
@PropertySource("classpath:application.properties")
public class AppConfig {

    @Bean(destroyMethod = "shutdownNow")
    public ScheduledExecutorService taskExecutor() {
        // Eight pool threads, each a daemon, so pending scheduled tasks do not keep the JVM alive;
        // shutdownNow cancels them when the context closes.
        return Executors.newScheduledThreadPool(8, runnable -> {
            Thread thread = new Thread(runnable);
            thread.setDaemon(true);
            return thread;
        });
    }

    public static class ControllerScopeResolver extends AnnotationScopeMetadataResolver {
        @Override
        public ScopeMetadata resolveScopeMetadata(BeanDefinition definition) {
            ScopeMetadata metadata = super.resolveScopeMetadata(definition);
            // Judged by the class name alone, e.g. a class named SettingsController becomes a
            // prototype while StageFactory keeps the default singleton scope.
            if (definition.getBeanClassName().endsWith("Controller")) {
                metadata.setScopeName(BeanDefinition.SCOPE_PROTOTYPE);
            }
            return metadata;
        }
    }
}
