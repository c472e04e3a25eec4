/*
 * A Spring Condition that lets the annotated bean be registered only when SystemOS reports macOS,
 * which it judges from the os.name prefix.
 */
package com.ralrino.config.condition;

import com.ralrino.SystemOS;

import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;

/**
 * Matches only on macOS.
 */
public class MacCondition implements Condition {

    @Override
    public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
        return SystemOS.isMac();
    }
}
