/*
 * Holds the current thread's module permission in a static inheritable thread-local, which threads
 * started after it is set also see.
 */
package cn.mirevo.pay.common.utils;

import cn.mirevo.pay.common.dto.ModulePermissionDto;

import org.springframework.stereotype.Component;

@Component
public class RequestUtils {

    public static final ThreadLocal<ModulePermissionDto> currentModule = new InheritableThreadLocal<>();

    public static void setModule(ModulePermissionDto module) {
        currentModule.set(module);
    }

    public static ModulePermissionDto getModule() {
        return currentModule.get();
    }

    /**
     * Call at the end of work so a pooled thread does not carry the value into its next task.
     */
    public static void remove() {
        currentModule.remove();
    }
}
