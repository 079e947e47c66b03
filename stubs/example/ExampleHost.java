/*
 * Runs S3 event handlers outside the host. It follows eventHandler names from
 * gg.handler.filewriter.eventHandler to build an ordered chain, applies each property through a
 * matching setter, inits every handler and exits with 1 if any init fails. For each TABLE=FILE
 * argument it executes the handlers in order, each taking the previous handler's output state as
 * upstream, and stops at the first non-OK status. It then calls only the handlers that ran:
 * success callbacks if all were OK, failure callbacks otherwise. Finally it destroys every handler
 * and exits with 1 if any file failed.
 */
package example;

import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.stream.Stream;

import oracle.goldengate.datasource.DsConfiguration;
import oracle.goldengate.datasource.GGDataSource.Status;
import oracle.goldengate.datasource.eventhandler.EventHandler;
import oracle.goldengate.datasource.eventhandler.EventState;
import oracle.goldengate.datasource.mapping.OperationCountInfo;
import oracle.goldengate.datasource.meta.TableName;
import oracle.goldengate.eventhandler.s3.S3EventHandler;

/**
 * Example host: stands in for the data-replication host, doing its part and no more. It loads the
 * chain of event handlers that a properties file in the host's form names behind the file writer
 * handler, and feeds it finished data files.
 * Arguments: a properties file, then one or more TABLE=FILE pairs (SCHEMA.TABLE and a local file).
 */
public class ExampleHost {
    private static final String PREFIX = "gg.eventhandler.";

    public static void main(String[] args) throws Exception {
        Properties config = new Properties();
        try (Reader reader = Files.newBufferedReader(Path.of(args[0]))) {
            config.load(reader);
        }

        Map<String, EventHandler> chain = new LinkedHashMap<>();
        try {
            String name = config.getProperty("gg.handler.filewriter.eventHandler");
            while (name != null && !name.isEmpty()) {
                chain.put(name, create(config, name));
                name = config.getProperty(PREFIX + name + ".eventHandler");
            }
            for (Map.Entry<String, EventHandler> entry : chain.entrySet()) {
                Status status = entry.getValue().init(new DsConfiguration());
                if (status != Status.OK) {
                    System.out.println("Event handler [" + entry.getKey() + "] init returned " + status + ".");
                    System.exit(1);
                }
            }
        } catch (Exception e) {
            Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
            System.out.println("Loading the event handlers failed: " + cause);
            System.exit(1);
        }

        boolean failed = false;
        for (int i = 1; i < args.length; i++) {
            failed |= !feed(chain, args[i]);
        }
        for (EventHandler handler : chain.values()) {
            handler.destroy();
        }
        System.exit(failed ? 1 : 0);
    }

    /**
     * Only the type s3 is known. Every other property KEY calls the setter set + KEY, ignoring case.
     */
    private static EventHandler create(Properties config, String name) throws Exception {
        String prefix = PREFIX + name + ".";
        String type = config.getProperty(prefix + "type");
        if (!"s3".equals(type)) {
            throw new IllegalArgumentException("The event handler [" + name + "] has the unknown type [" + type + "].");
        }
        EventHandler handler = new S3EventHandler();
        for (String key : config.stringPropertyNames()) {
            if (key.startsWith(prefix) && !key.equals(prefix + "type")) {
                set(handler, key.substring(prefix.length()), config.getProperty(key).trim());
            }
        }
        return handler;
    }

    private static void set(EventHandler handler, String key, String value) throws Exception {
        for (Method method : handler.getClass().getMethods()) {
            if (method.getName().equalsIgnoreCase("set" + key) && method.getParameterCount() == 1) {
                Class<?> type = method.getParameterTypes()[0];
                Object arg = type == int.class ? Integer.valueOf(value)
                        : type == long.class ? Long.valueOf(value)
                        : type == boolean.class ? Boolean.valueOf(value)
                        : value;
                method.invoke(handler, arg);
                return;
            }
        }
        throw new IllegalArgumentException("The event handler has no property [" + key + "].");
    }

    /**
     * Runs one data file through the chain, then the success or failure callbacks.
     */
    private static boolean feed(Map<String, EventHandler> chain, String pair) throws Exception {
        int eq = pair.indexOf('=');
        String table = pair.substring(0, eq);
        Path file = Path.of(pair.substring(eq + 1)).toAbsolutePath();
        Properties properties = new Properties();
        properties.setProperty("fw.datafiledir", file.getParent().toString());
        properties.setProperty("fw.datafilename", file.getFileName().toString());
        long lines;
        try (Stream<String> stream = Files.lines(file)) {
            lines = stream.count();
        }
        List<EventState> states = new ArrayList<>();
        states.add(new EventState(new TableName(table), properties, new OperationCountInfo(lines)));

        List<EventHandler> handlers = new ArrayList<>(chain.values());
        List<String> names = new ArrayList<>(chain.keySet());
        Status status = Status.OK;
        for (int i = 0; i < handlers.size() && status == Status.OK; i++) {
            EventState thisState = new EventState();
            status = handlers.get(i).execute(states.get(i), thisState);
            states.add(thisState);
            System.out.println("[" + file.getFileName() + "] event handler [" + names.get(i) + "] returned "
                    + status + ", output properties: "
                    + (thisState.getProperties() == null ? "none" : new TreeMap<>(thisState.getProperties())));
        }
        for (int i = 0; i < states.size() - 1; i++) {
            if (status == Status.OK) {
                Status callbackStatus = handlers.get(i).successCallback(states.get(i), states.get(i + 1));
                System.out.println("Event handler [" + names.get(i) + "] success callback returned " + callbackStatus + ".");
            } else {
                handlers.get(i).failureCallback(states.get(i), states.get(i + 1));
            }
        }
        if (status != Status.OK) {
            System.out.println("Processing [" + file + "] for table [" + table + "] failed.");
        }
        return status == Status.OK;
    }
}
