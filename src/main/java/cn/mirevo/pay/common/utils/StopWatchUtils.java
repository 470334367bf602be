/*
 * Wraps Spring StopWatch calls so that timing can be switched off: every factory lambda and static
 * helper does nothing when the watch is null or logTime is false. The factories bind the watch and
 * the flag once and return small callables for start, stop and print. Callers must still pair each
 * start with a stop, since StopWatch throws when starting while a task runs or stopping when none
 * does.
 */
package cn.mirevo.pay.common.utils;

import cn.mirevo.pay.common.functions.PrintFunction;
import cn.mirevo.pay.common.functions.StartFunction;
import cn.mirevo.pay.common.functions.StopFunction;

import org.slf4j.Logger;
import org.springframework.util.StopWatch;
import org.springframework.util.StringUtils;

public class StopWatchUtils {

    public static StartFunction<String> getStartConsumer(final StopWatch watch, final boolean logTime) {
        return name -> {
            if (watch == null) {
                return;
            }
            if (!logTime) {
                return;
            }
            // An empty or null name starts an unnamed task instead of one labelled by the caller.
            if (StringUtils.isEmpty(name)) {
                watch.start();
            } else {
                watch.start(name);
            }
        };
    }

    public static StopFunction getStopFunction(final StopWatch watch, final boolean logTime) {
        return () -> {
            if (watch == null) {
                return;
            }
            if (!logTime) {
                return;
            }
            watch.stop();
        };
    }

    public static PrintFunction getPrintFunction(final StopWatch watch, final boolean logTime, Logger log) {
        return () -> {
            if (watch == null) {
                return;
            }
            if (!logTime) {
                return;
            }
            // Without a logger the task summary goes to standard output; with one, it is logged at
            // info level.
            if (log == null) {
                System.out.println(watch.prettyPrint());
            } else {
                log.info(watch.prettyPrint());
            }
        };
    }

    public static void start(StopWatch stopWatch, String name, final boolean logTime) {
        if (stopWatch == null) {
            return;
        }
        if (!logTime) {
            return;
        }
        // Same naming rule as the start lambda, for callers that do not keep a function object.
        if (StringUtils.isEmpty(name)) {
            stopWatch.start();
        } else {
            stopWatch.start(name);
        }
    }

    public static void stop(StopWatch stopWatch, final boolean logTime) {
        if (stopWatch == null) {
            return;
        }
        if (!logTime) {
            return;
        }
        stopWatch.stop();
    }
}
