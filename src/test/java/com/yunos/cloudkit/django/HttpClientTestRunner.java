package com.yunos.cloudkit.django;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Robolectric, with Apache HttpClient's classes taken from the class path: the sandbox would
 * take the few old org.apache.http classes that android-all holds first, which HttpClient 4.5
 * does not fit. They are named class by class, since Robolectric tells sandboxes apart by the
 * classes not acquired, not by the packages.
 */
public class HttpClientTestRunner extends RobolectricTestRunner {

    public HttpClientTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        InstrumentationConfiguration.Builder builder =
                new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method));
        for (String path : System.getProperty("java.class.path").split(File.pathSeparator)) {
            if (!path.contains("android-all")) {
                continue;
            }
            try (JarFile jar = new JarFile(path)) {
                for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements(); ) {
                    String name = e.nextElement().getName();
                    if (name.startsWith("org/apache/http/") && name.endsWith(".class")) {
                        builder.doNotAcquireClass(name.substring(0, name.length() - 6).replace('/', '.'));
                    }
                }
            } catch (IOException ignored) {
                // not a jar: nothing of android-all to keep out
            }
        }
        return builder.doNotAcquirePackage("org.apache.http").build();
    }
}
