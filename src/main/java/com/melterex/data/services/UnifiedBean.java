/*
 * Holds the Spring application context in a static field, so code outside Spring beans can reach
 * it.
 */
package com.melterex.data.services;

import jakarta.servlet.annotation.WebListener;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

@Component
@WebListener
public class UnifiedBean implements ApplicationContextAware {
    public static ApplicationContext context;
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        // Spring calls this once the bean is set up; until then, context is null.
        context = applicationContext;
    }
}
